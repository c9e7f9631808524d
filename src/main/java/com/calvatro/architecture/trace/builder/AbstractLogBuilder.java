/*
 * Base for log builders that adds an ignore flag, false until a subclass sets it, to the inherited
 * tracer holder.
 */
package com.calvatro.architecture.trace.builder;

import com.calvatro.architecture.trace.container.TracerContainer;

public abstract class AbstractLogBuilder extends TracerContainer implements LogBuilder {
	protected boolean ignore=false;
	@Override
	public boolean ignore() {
		return ignore;
	}
}
