/*
 * Contract for a receiver that accepts Tasks through addTask and can be reset with clear.
 */
package com.selrira.midapp.ast.sdk.comm;

public interface Listener {
	void addTask(Task task);

	void clear();
}
