/*
 * The single decision point for whether logs of a given LogType are recorded.
 */
package com.calvatro.architecture.trace.switchs;

import com.calvatro.architecture.trace.constant.LogType;

public interface TraceSwitch {

    boolean recordLog(LogType logType);
}
