package com.calvatro.architecture.trace.dto.swicth;

/**
 * One log type's switch: whether calls are recorded, whether their parameters are, and how long a
 * recorded parameter may be (null for no limit of its own). It is read from a ZooKeeper node's
 * JSON, so it keeps bean accessors.
 */
public class LogSwitch {

    private boolean recordSwitch = true;
    private boolean recordParam = true;
    private Integer maxParamLength;

    /**
     * Everything on, with no length limit of its own.
     */
    public LogSwitch() {
    }

    public LogSwitch(boolean recordSwitch, boolean recordParam, Integer maxParamLength) {
        this.recordSwitch = recordSwitch;
        this.recordParam = recordParam;
        this.maxParamLength = maxParamLength;
    }

    public void enableAll() {
        recordSwitch = true;
        recordParam = true;
        maxParamLength = Integer.MAX_VALUE;
    }

    public void disableRecordLog() {
        recordSwitch = false;
    }

    public boolean recordLog() {
        return recordSwitch;
    }

    public boolean recordParam() {
        return recordParam;
    }

    public boolean isRecordSwitch() {
        return recordSwitch;
    }

    public void setRecordSwitch(boolean recordSwitch) {
        this.recordSwitch = recordSwitch;
    }

    public boolean isRecordParam() {
        return recordParam;
    }

    public void setRecordParam(boolean recordParam) {
        this.recordParam = recordParam;
    }

    public Integer getMaxParamLength() {
        return maxParamLength;
    }

    public void setMaxParamLength(Integer maxParamLength) {
        this.maxParamLength = maxParamLength;
    }

    @Override
    public String toString() {
        return "LogSwitch{recordSwitch=" + recordSwitch + ", recordParam=" + recordParam
                + ", maxParamLength=" + maxParamLength + "}";
    }
}
