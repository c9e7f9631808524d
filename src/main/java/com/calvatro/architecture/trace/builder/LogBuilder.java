/*
 * The steps for building one trace record. SpanLogBuilder needs prepare to run before the other
 * steps, and ignore tells callers the record should be skipped.
 */
package com.calvatro.architecture.trace.builder;

import com.calvatro.architecture.trace.constant.LogType;
import com.calvatro.architecture.trace.dto.log.Endpoint;

public interface LogBuilder {

	void prepare(int logType,boolean isAsClient);
	void start();
	void remote(Endpoint remoteEndpoint);
	void exception(Throwable e,boolean endpointThisSide);
	void sql(String sqlId, String sql);
	void tag(String key,String value);
	void finish();
	Object build();
	boolean ignore();
	void result(Object o);
	void recordCommonInfo(LogType type);

}
