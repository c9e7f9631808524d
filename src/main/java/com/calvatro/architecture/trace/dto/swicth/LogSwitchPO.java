/*
 * Parses a switch node's bytes with fastjson into three levels: a root switch, a default switch
 * and a map of switches by pool name. A section absent from the JSON leaves its field null, so
 * each getter may return null.
 */
package com.calvatro.architecture.trace.dto.swicth;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JSON of one log type's switch node, for example
 * {"rootSwitch":{"recordSwitch":true},"defaultSwitch":{...},"poolSwitch":{"my-pool":{...}}}.
 */
public class LogSwitchPO {

    private static final Logger logger = LoggerFactory.getLogger(LogSwitchPO.class);

    private LogSwitch rootSwitch;
    private LogSwitch defaultSwitch;
    private Map<String, LogSwitch> poolSwitch;

    /**
     * Null for empty data or data that is not such JSON.
     */
    public static LogSwitchPO getInstance(byte[] data) {
        // Null and zero-length data both end here, before any parsing.
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            // Decoded as UTF-8 whatever the platform charset is.
            return JSON.parseObject(new String(data, StandardCharsets.UTF_8), LogSwitchPO.class);
        } catch (Exception e) {
            // A parse failure is logged and turned into null, never thrown.
            logger.warn(" can not parse switch data ", e);
            return null;
        }
    }

    public boolean contain(String pool) {
        // A null map means no pool has an entry; a key mapped to null still counts as present.
        return poolSwitch != null && poolSwitch.containsKey(pool);
    }

    public LogSwitch getRootSwitch() {
        return rootSwitch;
    }

    public void setRootSwitch(LogSwitch rootSwitch) {
        this.rootSwitch = rootSwitch;
    }

    public LogSwitch getDefaultSwitch() {
        return defaultSwitch;
    }

    public void setDefaultSwitch(LogSwitch defaultSwitch) {
        this.defaultSwitch = defaultSwitch;
    }

    public Map<String, LogSwitch> getPoolSwitch() {
        return poolSwitch;
    }

    public void setPoolSwitch(Map<String, LogSwitch> poolSwitch) {
        this.poolSwitch = poolSwitch;
    }

    @Override
    public String toString() {
        return "LogSwitchPO{rootSwitch=" + rootSwitch + ", defaultSwitch=" + defaultSwitch
                + ", poolSwitch=" + poolSwitch + "}";
    }
}
