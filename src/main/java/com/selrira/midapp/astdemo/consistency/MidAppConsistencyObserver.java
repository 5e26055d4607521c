/*
 * Keeps one watcher per registered text field and enables the registered views only while every
 * watcher reports its field valid, disabling them otherwise. Registering a field also attaches its
 * watcher to that field, and the watcher's text changes call back into consistencyChanged.
 */
package com.selrira.midapp.astdemo.consistency;

import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class MidAppConsistencyObserver implements ConsistencyObserver {
	private List<MidAppTextWatcher> textWatchers = new ArrayList<MidAppTextWatcher>();
	private List<View> viewsToDisable = new ArrayList<View>();
	
	@Override
	public void consistencyChanged() {
		// Every field is re-checked, not just the one that changed, so one invalid field keeps all
		// views disabled. With no fields registered, the views are enabled.
		boolean allConsistent = true;
		for (MidAppTextWatcher w: textWatchers){
			w.checkConsistency(w.getEditText().getText());
			if (! w.isConsistent()) {
				allConsistent = false;
			}
		}
		if (allConsistent) {
			for (View v: viewsToDisable) {
		    	v.setEnabled(true);
			}
		} else {
			for (View v: viewsToDisable) {
		    	v.setEnabled(false);
			}
		}
	}

	@Override
	public void addViewToDisable(View v) {
		// A view that is already registered is not added again, so each view is toggled once per
		// check.
		if (!viewsToDisable.contains(v))
			viewsToDisable.add(v);
	}

	@Override
	public void addTextField(EditText editText, String regex, int maxLength, boolean showHints) {
		MidAppTextWatcher watcher = new MidAppTextWatcher(editText, regex, maxLength, showHints);
		watcher.setConsistencyObserver(this);
		textWatchers.add(watcher);
		editText.addTextChangedListener(watcher);
	}

}
