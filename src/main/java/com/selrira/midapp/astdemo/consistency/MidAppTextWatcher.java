/*
 * Validates one text field after each edit against a regex and, when a positive limit is given, a
 * UTF-8 byte limit. It records the result, can show an ok or warning icon, and then notifies the
 * observer. The observer must be set before the first edit, because afterTextChanged calls it with
 * no null check.
 */
package com.selrira.midapp.astdemo.consistency;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;
import com.soltatec.vakifbankandroid.AppData;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class MidAppTextWatcher implements TextWatcher {
	private EditText editText;
	private String regex;
	private boolean showHints;
	private int maxLength;
	private Drawable exclamationDrawable;
	private Drawable okDrawable;
	private boolean isConsistent;
	private ConsistencyObserver consistencyObserver;
	
	public MidAppTextWatcher(EditText editText, String regex, int maxLength, boolean showHints) {
		this.editText = editText;
		this.showHints = showHints;
		
		// A null regex becomes one that matches any text, so only the byte limit can make the
		// field invalid.
		if (regex != null)
			this.regex = regex;
		else
			this.regex = ".*";
		this.maxLength = maxLength;

		exclamationDrawable = editText.getResources().getDrawable(R.drawable.exclamation);
		okDrawable = editText.getResources().getDrawable(R.drawable.greenhook);
	}
	
	public EditText getEditText() {
		return editText;
	}

	public boolean isConsistent() {
		return this.isConsistent;
	}

	public void setConsistencyObserver(ConsistencyObserver cObs) {
		this.consistencyObserver = cObs;
	}
	
	public void setConsistent(boolean flag) {
		this.isConsistent = flag;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable ed) {
		checkConsistency(ed);
		consistencyObserver.consistencyChanged();
	}
	
	public void checkConsistency(Editable ed) {
		String s = ed.toString();
		try {
			// A positive maxLength also limits the UTF-8 byte count. Zero or less means only the
			// regex is checked.
			if (maxLength > 0) {
				if (Pattern.matches(regex, s) && s.getBytes("UTF-8").length <= maxLength) {
					if(showHints) {
						editText.setTextColor(editText.getResources().getColor(R.color.color_black));
						editText.setCompoundDrawablesWithIntrinsicBounds(null, null, okDrawable, null);
						
					}
					if (!isConsistent)
						isConsistent = true;
				} else {
					// For over-long text the last code point is deleted. For example, with
					// maxLength 5, typing a two-byte character after "abcd" gives 6 bytes, and
					// that character is removed. Changing the Editable here fires afterTextChanged
					// again, which re-checks the shortened text.
					if (s.getBytes("UTF-8").length > maxLength) {
						ed.delete(s.offsetByCodePoints(s.length(), -1), s.length());
					}
					if(showHints) {
						editText.setTextColor(editText.getResources().getColor(R.color.color_black));
						editText.setCompoundDrawablesWithIntrinsicBounds(null, null, exclamationDrawable, null);
					}
					if (isConsistent)
						isConsistent = false;
				}
			} else {
				if (! Pattern.matches(regex, s)) {
					if(showHints) {
						editText.setTextColor(editText.getResources().getColor(R.color.color_black));
						editText.setCompoundDrawablesWithIntrinsicBounds(null, null, exclamationDrawable, null);
					}
					
					// The observer is notified only when the state flips. Its own re-check calls
					// this method again, finds the state unchanged and does not recurse.
					if (isConsistent) {
						isConsistent = false;
						consistencyObserver.consistencyChanged();
					}
				} else {
					if (showHints) {
						editText.setTextColor(editText.getResources().getColor(R.color.color_black));
						editText.setCompoundDrawablesWithIntrinsicBounds(null, null, okDrawable, null);
					}
					if (!isConsistent) {
						isConsistent = true;
						consistencyObserver.consistencyChanged();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected.
			// If it is reached, the state stays unchanged.
			D.debug(3, AppData.INSTANCE.ID, e);
		}
	}
}
