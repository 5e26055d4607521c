/*
 * Base for tasks that keep the callback passed to setCallback for subclasses to use. stop does
 * nothing, and toString gives the class's simple name.
 */
package com.selrira.midapp.ast.sdk.comm;

import unnamed.CommonUtils;

public abstract class BaseTask implements Task {
	protected Callback callback;

	public BaseTask() {
		CommonUtils.objectSimpleName(this);
	}

	public final Task setCallback(Callback callback) {
		this.callback = callback;
		return this;
	}

	public final void stop() {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
