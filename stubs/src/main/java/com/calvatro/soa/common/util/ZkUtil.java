package com.calvatro.soa.common.util;

import com.calvatro.zk.client.ZkClient;

/**
 * Stand-in for the maker's SOA jar: one shared ZooKeeper client, connected to the address in the
 * system property zk.address (loopback by default).
 */
public class ZkUtil {

    private static volatile ZkClient zkClient;

    public static ZkClient getZkClientInstance() {
        if (zkClient == null) {
            synchronized (ZkUtil.class) {
                if (zkClient == null) {
                    zkClient = new ZkClient(System.getProperty("zk.address", "127.0.0.1:2181"), 10000);
                }
            }
        }
        return zkClient;
    }

    public static String getZkNamespace() {
        return System.getProperty("zk.namespace");
    }
}
