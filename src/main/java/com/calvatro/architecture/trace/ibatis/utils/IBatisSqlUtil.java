/*
 * Makes the shared SqlTraceUtil SQL helpers available under the iBatis package, adding nothing.
 */
package com.calvatro.architecture.trace.ibatis.utils;

import com.calvatro.architecture.trace.utils.SqlTraceUtil;

public class IBatisSqlUtil extends SqlTraceUtil {
}
