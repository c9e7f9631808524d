package com.calvatro.architecture.trace.constant;

/**
 * The kinds of traced calls. Each has a numeric type, its switch node in ZooKeeper and whether it
 * is recorded in prod when no switch entry says otherwise.
 */
public enum LogType {
    DB(1, false),
    SOA(2, true),
    MVC(3, true),
    OCACHE(4, false),
    CLOUD(5, true),
    TOMCAT(6, true),
    MQ(7, true),
    SHARDINGJDBC(8, false),
    ASPECT(9, false);

    private static final String ZK_SWITCH_ROOT = "/otrace/switch/";

    private final int type;
    private final boolean defaultProdStatus;

    LogType(int type, boolean defaultProdStatus) {
        this.type = type;
        this.defaultProdStatus = defaultProdStatus;
    }

    public int getType() {
        return type;
    }

    /**
     * For example /otrace/switch/db for DB.
     */
    public String getZkSwitchPath() {
        return ZK_SWITCH_ROOT + name().toLowerCase();
    }

    public boolean isDefaultProdStatus() {
        return defaultProdStatus;
    }
}
