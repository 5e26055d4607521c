/*
 * Builds a two-option segmented control under a heading text. Tapping the left or right cell calls
 * selectedSegment, which stores "0" or "1" in the element's value and swaps colors: the chosen
 * cell gets the themed background with white text, and the other gets a white background with
 * black text. The control starts on the left option, so the value is "0" right after setView.
 */
package com.soltatec.vakifbankandroid.plugin;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;

public class SegmentElement extends Element {
	
	
	public String text;
	private TextView textRight, textleft;
	private  TextView textView;
	
	public LinearLayout layoutLeft,layoutRight;
	
	public SegmentElement(String k, String t) {
		super(k, t);
	}

	
	public View.OnClickListener listener;
	public Boolean isLink = false;
	public Boolean bGrayStyle = false;
	/**
	 * Height of the segment row in pixels, passed straight to its LayoutParams.
	 */
	public int btnHeight = 100;
	
	/**
	 * Labels of the left and right segments; set them before setView.
	 */
	public String strLeft = "", strRight = "";
	
	
	/**
	 * Keeps the context so the click handlers can load the selected-background drawable.
	 */
	private Context contextm = null;
	@Override
	public void setView(Context context, ViewGroup root) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		contextm = context;
		
		myView = inflater.inflate(R.layout.activity_login_form, root, false);
		
		textleft = new TextView(context);
		textRight = new TextView(context);
		textView = new TextView(context);
		textView.setText(text);
		textleft.setText(strLeft);
		textRight.setText(strRight);
		
		
		APPMethods.setDoxBoldStyle(textleft);  
		APPMethods.setDoxBoldStyle(textRight); 
		APPMethods.setDoxBoldStyle(textView); 
		
		textView.setTextColor(Color.BLACK);
		
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textleft.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		textRight.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		textleft.setGravity(Gravity.CENTER);
		textRight.setGravity(Gravity.CENTER);
		textView.setGravity(Gravity.LEFT);
		LinearLayout.LayoutParams layoutParamsLi = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout linearlayout = new LinearLayout(context);
		linearlayout.setLayoutParams(layoutParamsLi);
		
		linearlayout.setOrientation(LinearLayout.VERTICAL);
		linearlayout.addView(textView);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		layoutLeft = new LinearLayout(context);
		layoutRight = new LinearLayout(context);
		
		// One LayoutParams object is shared by the row and both cells, so the 2-pixel margins and
		// weight 1 apply to all three. The equal weights split the row into two halves.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, btnHeight);
		layoutParams.setMargins(2, 2, 2, 2);
		layout.setLayoutParams(layoutParams);
		layoutParams.weight = 1.0f;
		layoutLeft.setLayoutParams(layoutParams);
		layoutRight.setLayoutParams(layoutParams);
		
		layoutLeft.addView(textleft);
		layoutRight.addView(textRight);
		layout.addView(layoutLeft);
		layout.addView(layoutRight);
		// Must run after both cells and their text views exist, since selectedSegment styles them;
		// it sets the starting value to "0".
		selectedSegment(0, contextm);
		layoutLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedSegment(0, contextm);
			}
		});
		
		
		layoutRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedSegment(1, contextm);
			}
		});
		
		linearlayout.addView(layout);
		
		((ViewGroup) myView).addView(linearlayout);
		
	}
	
	/**
	 * Segment values other than 0 and 1 change nothing, including the value.
	 */
	private void selectedSegment(int segment, Context context) {
		switch (segment) {
		case 0:
			setValue("0");
			
			// setBackground(Drawable) exists from API 16, so this call needs that level.
			layoutLeft.setBackground(context.getResources().getDrawable(R.drawable.with_vb_color));
			layoutRight.setBackgroundColor(Color.WHITE);
			
				
			textleft.setTextColor(Color.WHITE);
			textRight.setTextColor(Color.BLACK);
			
			
			break;

			
		case 1:
			
			setValue("1");
			layoutLeft.setBackgroundColor(Color.WHITE);
			
			layoutRight.setBackground(context.getResources().getDrawable(R.drawable.with_vb_color));
			
			textleft.setTextColor(Color.BLACK);
			textRight.setTextColor(Color.WHITE);

			
			break;
			
		default:
			break;
		}
	}


	public void setValue(String v) {
		value = v;
	}

}
