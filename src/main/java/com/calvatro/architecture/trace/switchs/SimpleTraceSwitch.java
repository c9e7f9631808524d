/*
 * A TraceSwitch that allows logging for every log type without reading any config.
 */
package com.calvatro.architecture.trace.switchs;

import com.calvatro.architecture.trace.constant.LogType;

public class SimpleTraceSwitch implements TraceSwitch {
    @Override
    public boolean recordLog(LogType logType) {
        return true;
    }
}
