package com.calvatro.zk.client;

import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;

/**
 * Stand-in for the maker's ZooKeeper client jar: zkclient's client with raw byte data.
 * exists, createPersistent and subscribeDataChanges come from zkclient as they are.
 */
public class ZkClient extends org.I0Itec.zkclient.ZkClient {

    public ZkClient(String zkServers, int connectionTimeout) {
        super(zkServers, 30000, connectionTimeout, new BytesPushThroughSerializer());
    }

    public byte[] readRawData(String path, boolean returnNullIfPathNotExists) {
        return readData(path, returnNullIfPathNotExists);
    }

    public void writeRawData(String path, byte[] data) {
        writeData(path, data);
    }
}
