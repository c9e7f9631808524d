/*
 * A log builder whose every step does nothing and whose build returns null, so using it records
 * nothing. Its ignore flag stays false because no method here sets it, so callers that check
 * ignore will still run every step on it.
 */
package com.calvatro.architecture.trace.builder;

import com.calvatro.architecture.trace.constant.LogType;
import com.calvatro.architecture.trace.dto.log.Endpoint;

@Deprecated
public class ClientBizLogBuilder extends AbstractLogBuilder{

	@Override
	public void prepare(int logType, boolean isAsClient) {
	}

	@Override
	public void start() {
	}

	@Override
	public void remote(Endpoint remoteEndpoint) {
	}

	@Override
	public void exception(Throwable e,boolean onClient) {
	}

	@Override
	public void sql(String sqlId, String sql) {
	}

	@Override
	public void finish() {
	}

	@Override
	public Object build() {
		return null;
	}

	@Override
	public void result(Object o) {
	}

	@Override
	public void tag(String key, String value) {
	}


	@Override
	public void recordCommonInfo(LogType type) {
	}


}
