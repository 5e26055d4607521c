package com.soltatec.vakifbankandroid.plugin;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;

/**
 * Form element with a title and an on/off switch; its value is "1" when on and "0" when off.
 */
public class SwitchElement extends Element {

	/** LinearLayout orientation of the title and the switch. */
	public int orientation;

	private Switch switchView;

	public SwitchElement(String k, String t) {
		super(k, t);
		// Starts off, so the value is "0" until the user or setValue changes it.
		value = "0";
	}

	@Override
	public void setView(Context context, ViewGroup root) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myView = inflater.inflate(R.layout.activity_login_form, root, false);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(orientation);

		TextView label = new TextView(context);
		label.setText(title);
		label.setTextColor(Color.BLACK);
		APPMethods.setDoxBoldStyle(label);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 gives the title the leftover width, so in a horizontal row the switch sits at
		// the end.
		labelParams.weight = 1.0f;
		ll.addView(label, labelParams);

		switchView = new Switch(context);
		// Only "1" shows as on; any other value, such as "true", shows off, and value keeps that
		// string until toggled.
		switchView.setChecked("1".equals(value));
		switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Keeps value in step with the switch on every toggle.
				setValue(isChecked ? "1" : "0");
			}
		});
		ll.addView(switchView);

		((ViewGroup) myView).addView(ll);
	}

	public void setValue(String v) {
		value = v;
	}
}
