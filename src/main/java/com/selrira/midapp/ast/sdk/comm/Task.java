/*
 * Unit of work that gets a callback, runs through execute, and can be stopped.
 */
package com.selrira.midapp.ast.sdk.comm;

public interface Task {
	void execute() throws CommException, InterruptedException;

	Task setCallback(Callback callback);

	void stop();
}
