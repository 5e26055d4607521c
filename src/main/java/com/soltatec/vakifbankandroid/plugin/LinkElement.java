/*
 * Shows centered text styled as a link whose touches go either to a supplied listener or to a
 * fixed message dialog. setView reads text, colorText, TextSize, bTextBold and listener, so these
 * must be set before it. makeTextViewHyperlink wraps the whole current text in a URL span and a
 * black color span.
 */
package com.soltatec.vakifbankandroid.plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;

public class LinkElement extends Element {

	public LinkElement(String k, String t) {
		super(k, t);
	}

	public String text;

	public int colorText = Color.BLACK;

	public Boolean bTextBold = false;

	public float TextSize = 14;

	/**
	 * When left null, setView installs a default handler that shows a message dialog.
	 */
	public View.OnTouchListener listener = null;

	public LogDialogs log;

	@Override
	public void setView(Context context, ViewGroup root) {

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		myView = mInflater.inflate(R.layout.activity_login_form, root, false);

		TextView txt = new TextView(context);
		txt.setGravity(Gravity.CENTER);
		// Created on each setView call; the default touch handler uses it.
		log = new LogDialogs(context);

		txt.setBackgroundColor(0);
		txt.setTextSize(TextSize);
		txt.setText(text);
		makeTextViewHyperlink(txt);
		txt.setTextColor(colorText);
		
		if (listener == null) {
			
			txt.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// LogDialogs.bOnScreen is a shared static flag, set here before showing, so no
					// second dialog opens while it stays true, even from other elements.
					if( !LogDialogs.bOnScreen ){
				    	LogDialogs.bOnScreen = true;
				    	log.dialogWorkWithMessage(context.getResources().getString(R.string.str_u_a_c_s_b_m_i));
				        }
					
					// Every touch event is consumed, so the link span's own click handling never
					// runs.
					return true;
				}
			}); 
		} else {
			
			txt.setOnTouchListener(listener);
		}

		RelativeLayout outerLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				 									RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		lp.addRule(RelativeLayout.LEFT_OF);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
		param.weight = 1f;
		param.gravity = Gravity.CENTER_HORIZONTAL;
		
		txt.setLayoutParams(lp);
		txt.setGravity(Gravity.CENTER_HORIZONTAL);
		txt.setCursorVisible(false);

		if (bTextBold) {
			APPMethods.setDoxBoldStyle(txt);
		} else {
			APPMethods.setDoxSystemStyle(txt);
		}
		
		
		((ViewGroup) myView).addView(txt);

	}

	/**
	 * Covers only the text already set, so it must be called after setText; exclusive bounds mean
	 * text inserted at either end is not covered, and empty text gives zero-length spans.
	 */
	public static void makeTextViewHyperlink(TextView tv) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(tv.getText());
		ssb.setSpan(new URLSpan("#"), 0, ssb.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(0, 0, 0));
		
		ssb.setSpan(fcs, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		tv.setText(ssb, TextView.BufferType.SPANNABLE);

	}

}
