/*
 * Builds a full-width button inside an inflated container in one of three styles: gray, link, or a
 * black drawable background. text, isLink, bGrayStyle and listener are read once by setView, so
 * they must be set before it. The gray style also gets a height tied to screen width, a touch
 * highlight and a shadowed container background. btnColorBack later undoes that highlight and
 * needs setView to have run first.
 */
package com.soltatec.vakifbankandroid.plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;

public class ButtonElement extends Element {

	public ButtonElement(String k, String t) {
		super(k, t);
	}

	public String text;
	private Button btn;
	public Boolean isLink = false;
	public Boolean bGrayStyle = false;
	/**
	 * Not read by setView; the gray style computes its own height.
	 */
	public int btnHeight = 100;
	public View.OnClickListener listener;
	private Context contextm = null;

	@Override
	public void setView(Context context, ViewGroup root) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.contextm = context;

		myView = mInflater.inflate(R.layout.activity_login_form, root, false);

		btn = new Button(context);
		// bGrayStyle takes precedence over isLink when both are true.
		if (bGrayStyle){
			 btn.setTextColor(Color.BLACK);
             btn.setBackgroundColor(Color.TRANSPARENT); 

		} else if (isLink) {
			btn.setTextColor(Color.BLACK);

		} else {
			btn.setBackgroundResource(R.drawable.btn_black_long);
			btn.setTextColor(Color.WHITE);
		}

		btn.setText(text);
		
		btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		if (bGrayStyle) {
			 // button height is a fraction of the screen width
			 int div = 9;
			 // With div 9, a 1080-pixel-wide screen gives a 120-pixel button; tablets use 18, so
			 // 60 pixels at the same width.
			 if (APPMethods.isTablet(context)) {
				   div = 18;
				  }
             // The cast requires the context to be an Activity.
             btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / div));
             btn.setGravity(Gravity.CENTER);
		}

		APPMethods.setDoxBoldStyleForButtonText(btn);

		if (bGrayStyle){
	        // Every touch event darkens the button and only a cancel resets it, returning true
	        // there. Returning false otherwise lets the click listener still fire. After a normal
	        // release the dark color stays until btnColorBack is called.
	        btn.setOnTouchListener(new View.OnTouchListener() {
	        	
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            	 btn.setBackgroundColor(Color.DKGRAY);
	                 if (event.getAction() == MotionEvent.ACTION_CANCEL) {
	                	 btn.setBackgroundColor(0); 
	                     return true;
	                 }
	            	
	 	            return false;
	            }

	        });
			myView.setBackgroundDrawable(contextm.getResources().getDrawable(com.ralririx.mobile.R.drawable.with_shadow));
		}

		btn.setOnClickListener(listener);
		((ViewGroup) myView).addView(btn);

	}

	/**
	 * Throws if called before setView, since btn is only created there.
	 */
	public void btnColorBack() {
		btn.setBackgroundColor(Color.TRANSPARENT);
	}

}
