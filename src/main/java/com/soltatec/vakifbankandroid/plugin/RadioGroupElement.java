/*
 * Builds a group of radio buttons, one per entry in array, and keeps the index of the checked
 * button, as a string, in the element's value. Each button's id is its index, so the id reported
 * on a change is the index itself. The group starts with intSelectedRadioIndex checked.
 */
package com.soltatec.vakifbankandroid.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class RadioGroupElement extends Element {

	/**
	 * Index checked when the view is built; set it before setView.
	 */
	public int intSelectedRadioIndex = 0;
	
	/**
	 * Must be non-null before setView, because its size drives the loop there.
	 */
	public ArrayList<String> array;
	public String text;
	
	public RadioGroupElement(String k, String t)
	{
		super(k, t);
	}

	public RadioGroup radioGroup;

	@Override
	public void setView(Context context, ViewGroup root) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		myView = inflater.inflate(R.layout.activity_login_form, root, false);
		
		radioGroup = new RadioGroup(context);
		radioGroup.setLayoutParams(new ViewGroup.LayoutParams(
		        ViewGroup.LayoutParams.MATCH_PARENT,
		        ViewGroup.LayoutParams.WRAP_CONTENT));
		
		
		// For example, with array {"Yes","No"}, "No" gets id 1, and checking it stores value "1".
		for(int i = 0; i < array.size(); i++)
		{

			RadioButton rButton = new RadioButton(context);
			// Using the index as the id is what lets the change listener store checkedId directly
			// as the index.
			rButton.setId(i);

			APPMethods.setDoxBoldStyleForRadioButton(rButton);
			rButton.setTextColor(context.getResources().getColor(R.color.color_black_shadow));
			
		    rButton.setText(array.get(i));
		    
		    // Replaces the default radio circle with the app's own selector drawable.
		    rButton.setButtonDrawable(context.getResources().getDrawable(R.drawable.cboxselect));
		    
		    radioGroup.addView(rButton);
			
		}
		
		LinearLayout ll = new LinearLayout(context);
	    ll.setOrientation(LinearLayout.VERTICAL);
	    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
	            ViewGroup.LayoutParams.MATCH_PARENT,
	            ViewGroup.LayoutParams.WRAP_CONTENT);
	    
	    // Checking before the listener is attached means the initial choice does not call
	    // setValue through the listener, so the initial choice is stored here directly.
	    radioGroup.check(intSelectedRadioIndex);
	    setValue("" + intSelectedRadioIndex);
	    
	    ll.addView(radioGroup, layoutParams);
	    
	    ((ViewGroup) myView).addView(ll);
		
	    // Attached last, so from here on each user change overwrites the value with the new index.
	    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				setValue("" + checkedId);
			}
		});
		
	}

	public void setValue(String v) {
		value = v;
	}
}
