/*
 * Registers validated text fields and dependent views, and is told when a field's validity
 * changes.
 */
package com.selrira.midapp.astdemo.consistency;

import android.view.View;
import android.widget.EditText;

public interface ConsistencyObserver {
	public void consistencyChanged();
	public void addViewToDisable(View v);
	public void addTextField(EditText editText, String regex, int maxLength, boolean showHints);
}
