package com.soltatec.vakifbankandroid.plugin;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;

/**
 * Form element with a label and a slider over the whole numbers min..max. The label shows the
 * title followed by text; moving the slider sets text to " : " and the number (with thousands
 * grouping when bTypeConverter is set). getValue is always the slider's number as text, min until
 * it is moved or set, even while the label still shows a prompt.
 */
public class SliderElement extends Element {

	/** LinearLayout orientation of the label and the slider. */
	public int orientation;
	public int max;
	public int min;
	/** Height of the slider in pixels; 0 keeps its natural height. */
	public int height;
	public Boolean bTypeConverter = false;
	/** Shown after the title, e.g. " : 12". */
	public String text = "";

	private Integer number = null;
	private TextView label;
	private SeekBar seekBar;

	public SliderElement(String k, String t) {
		super(k, t);
	}

	@Override
	public void setView(Context context, ViewGroup root) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myView = inflater.inflate(R.layout.activity_login_form, root, false);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(orientation);

		label = new TextView(context);
		label.setTextColor(Color.BLACK);
		label.setText(title + text);
		APPMethods.setDoxBoldStyle(label);
		ll.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		seekBar = new SeekBar(context);
		// The bar runs from 0 to max - min, for example min 100 and max 500 give 0..400. If max is
		// below min, the bar has no range.
		seekBar.setMax(Math.max(0, max - min));
		// Offsets by min. If setValue already held a number, the rebuilt bar shows it.
		seekBar.setProgress(current() - min);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user moves update number and label. setProgress from setValue leaves text
				// and the label as they were.
				if (fromUser) {
					// For example, min 100 and progress 250 give 350.
					number = min + progress;
					text = " : " + shown(number);
					label.setText(title + text);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		ll.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				height > 0 ? height : LinearLayout.LayoutParams.WRAP_CONTENT));

		((ViewGroup) myView).addView(ll);
	}

	/**
	 * Keeps v as the element's value text; a whole number also moves the slider there (held
	 * within min..max). Other text, such as a prompt, leaves the number as it was.
	 */
	public void setValue(String v) {
		value = v;
		try {
			// Trims and clamps: "700" with max 500 stores 500. value keeps the raw "700", but
			// getValue returns "500".
			number = Math.max(min, Math.min(max, Integer.parseInt(v.trim())));
			// Before setView the number is only stored; setView later applies it through
			// current().
			if (seekBar != null) {
				seekBar.setProgress(number - min);
			}
		} catch (NumberFormatException e) {
		}
	}

	@Override
	public String getValue() {
		return String.valueOf(current());
	}

	private int current() {
		// number stays null until the user moves the slider or setValue gets a whole number.
		return number == null ? min : number;
	}

	private String shown(int n) {
		return bTypeConverter ? APPMethods.currencyConversionType(String.valueOf(n)) : String.valueOf(n);
	}
}
