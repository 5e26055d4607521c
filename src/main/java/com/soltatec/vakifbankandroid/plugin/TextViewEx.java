package com.soltatec.vakifbankandroid.plugin;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.widget.TextView;

/**
 * A TextView that can lay its text out justified: with justify set, every line but the last is
 * stretched to the full width (on Android 8.0 and later; older versions show it left-aligned).
 */
public class TextViewEx extends TextView {

	public TextViewEx(Context context) {
		super(context);
	}

	public void setText(String text, boolean justify) {
		// setJustificationMode exists only from API 26. Below that the call is skipped and the
		// text stays left-aligned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setJustificationMode(justify ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
		}
		// Calls TextView.setText(CharSequence), not this overload.
		setText(text);
	}
}
