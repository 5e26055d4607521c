/*
 * Shows a block of text in a TextViewEx inside the inflated container, with color, size and weight
 * taken from public fields that must be set before setView. After layout, a posted task sets the
 * view's height from its line count.
 */
package com.soltatec.vakifbankandroid.plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;

public class LabelElement extends Element {

	public LabelElement(String k, String t) {
		super(k, t);
	}

	public String text;
	
	private TextViewEx txt;
	
	public int colorText 	= Color.BLACK;
	
	public Boolean bTextBold = false;

	public float TextSize = 14;

	@Override
	public void setView(Context context, ViewGroup root) {

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		myView = mInflater.inflate(R.layout.activity_login_form, root, false);

		txt = new TextViewEx(context);
		txt.setTextColor(colorText);
		txt.setBackgroundColor(0);
		txt.setTextSize(TextSize);
		txt.setText(text,true);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,	LinearLayout.LayoutParams.MATCH_PARENT);

		txt.setLayoutParams(param);
		
		// fit the height to the laid out lines plus one spare line
		txt.post(new Runnable() {
		    public void run() {
		        // Runs after layout, once getLineCount is known: 3 lines of 40 pixels give (3 + 1)
		        // * 40 + 8 = 168 pixels.
		        int lineCount = txt.getLineCount() + 1;
		        int height_in_pixels = lineCount * txt.getLineHeight(); 
		        
		        txt.setHeight(height_in_pixels+8);
		    }
		});

		// The font style is applied after the height task is posted but before it runs, so the
		// height reflects the styled text.
		if (bTextBold) {
			APPMethods.setDoxBoldStyle(txt);
		} else {
			APPMethods.setDoxSystemStyle(txt);
		}
		
		((ViewGroup) myView).addView(txt);
		
	}
}
