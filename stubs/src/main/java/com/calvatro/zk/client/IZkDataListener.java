package com.calvatro.zk.client;

/**
 * Stand-in for the maker's ZooKeeper client jar: a listener for one node's data, handed on to
 * zkclient's listener of the same shape.
 */
public interface IZkDataListener extends org.I0Itec.zkclient.IZkDataListener {

    void handleDataChange(String dataPath, Object data) throws Exception;

    void handleDataDeleted(String dataPath) throws Exception;
}
