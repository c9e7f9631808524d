/*
 * A ZooKeeper data listener bound to one LogType, which DefaultTraceSwitch registers on that
 * type's switch node.
 */
package com.calvatro.architecture.trace.switchs;

import com.calvatro.architecture.trace.constant.LogType;
import com.calvatro.zk.client.IZkDataListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchListener implements IZkDataListener {
    private static final Logger logger = LoggerFactory.getLogger(SwitchListener.class);

    private LogType logType;

    public static SwitchListener getIntance(LogType logType) {
        return new SwitchListener(logType);
    }

    public SwitchListener(LogType logType) {
        this.logType = logType;
    }

    @Override
    public void handleDataChange(String dataPath, Object data) throws Exception {
        if (logger.isInfoEnabled())
            logger.info(" trace switch listener found data change for path :{}", logType.getZkSwitchPath());
        DefaultTraceSwitch.loadSwitch(logType);
    }

    @Override
    public void handleDataDeleted(String dataPath) throws Exception {

    }

    public LogType getLogType() {
        return logType;
    }

    public void setLogType(LogType logType) {
        this.logType = logType;
    }
}
