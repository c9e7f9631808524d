/*
 * Builds a Brave client span for one outgoing call. prepare takes the tracer current on the
 * thread, or the one from the inherited holder when none is current, and creates the next span. If
 * no span results or it is a noop, it sets ignore. Every other method writes to that span, so
 * prepare must first run with isAsClient true. Otherwise span keeps its old value, null for a new
 * builder, and the calls throw NullPointerException.
 */
package com.calvatro.architecture.trace.builder;

import brave.Span;
import brave.Tracer;
import brave.Tracing;

import com.alibaba.fastjson.JSON;
import com.calvatro.architecture.trace.constant.LogType;
import com.calvatro.architecture.trace.dto.log.Endpoint;
import com.calvatro.architecture.trace.utils.ZipkinSpanUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpanLogBuilder extends AbstractLogBuilder {
	Span span=null;
	private Logger logger= LoggerFactory.getLogger(getClass());
	@Override
	public void prepare(int logType, boolean isAsClient) {
		Tracer t = Tracing.currentTracer();
		if (isAsClient) {
			if (t == null) {
				initTracerIfNeed();
				t = this.tracer;
			}
			if(t!=null){
				span = t.nextSpan();
			}
			if (null == span || span.isNoop()) {
				ignore = true;
			} else {
				span.kind(Span.Kind.CLIENT);
			}
		}
	}

	@Override
	public void start() {
		span.start();
	}

	@Override
	public void remote(Endpoint remoteEndpoint) {
		zipkin2.Endpoint endpoint = zipkin2.Endpoint.newBuilder().serviceName(remoteEndpoint.serviceName()).ip(remoteEndpoint.ipv4()).port(remoteEndpoint.port()).build();
		span.remoteEndpoint(endpoint);
	}

	@Override
	public void exception(Throwable e,boolean ignore) {
		ZipkinSpanUtil.onError(span,e);
	}

	@Override
	public void sql(String sqlId, String sql){
		span.tag("query.sql", sql);
		// Names the span after the first word of the SQL: "select * from t" gives "select(db)",
		// and a statement without a space is used whole, without the suffix.
		int idx=sql.indexOf(' ');
		span.name(idx==-1?sql:sql.substring(0,idx)+"(db)");
		span.tag("query.statement.id", sqlId);
	}

	@Override
	public void finish() {
		span.finish();
	}


	@Override
	public void result(Object o) {
		span.tag("out.param",  JSON.toJSONString(o));
	}

	@Override
	public Object build() {
		return span;
	}

	@Override
	public void tag(String key, String value) {
		span.tag(key,value);
	}

	@Override
	public void recordCommonInfo(LogType type) {
		ZipkinSpanUtil.recordCommonInfo(span,type);
	}
}
