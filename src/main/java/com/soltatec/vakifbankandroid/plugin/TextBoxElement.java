/*
 * Builds a form text-entry element and keeps its value in step with what the user types. setView
 * reads the public fields, so they must be set first; isSecure is unboxed and must not be null.
 * setView creates a label and one entry box, or, for keyboardStyle 2, an integer box plus a
 * two-digit fraction box, and lays them out by orientation and style. Text watchers trim input to
 * IntLengthText or maxValue. In style 2 they also regroup the integer digits with '.' and store
 * the value as "integer.fraction" through setValue.
 */
package com.soltatec.vakifbankandroid.plugin;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.vakifbankandroid.forms.formDeposit2;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class TextBoxElement extends Element{
	
	public Boolean isSecure; 
	public String placeHolder; 
	public String text; 
	public int keyboardStyle;
	public TextView label = null;
	public EditText eTxt;
	public EditText eTxt2;
	public int marginHeight = 40;
	public Boolean bNotFocusAble = false;
	public Boolean bGrayStayle = false;
	public Boolean bEditBoxTextGravity = false;
	/**
	 * When input grows past IntLengthText, true moves the cursor to the end after the text is cut
	 * back.
	 */
	public Boolean bDoNotturnToStart = false; 
	/**
	 * Input length limit; 0 turns the limit off for styles 0 and 1, and in style 2 it counts
	 * integer digits.
	 */
	public int IntLengthText=0;
	public int orientation;
	public int sizePixel;
	/**
	 * Text of eTxt captured on each change and read again in afterTextChanged for style 2.
	 */
	private String strEText;
    private Context contextm=null;
    public OnEditorActionListener oneditorActionListener=null;
    /**
     * Upper bound for the number typed in style 1, used only when above 10.
     */
    public int maxValue;
    
    public Validation validationProperty;

	public TextBoxElement(String k, String t) {
		super(k, t);
	}

	@Override
	public void setView(Context context, ViewGroup vg){
		LayoutInflater myinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contextm = context;
		// vg supplies layout parameters only; attachToRoot is false, so the caller must add myView
		// itself.
		myView = myinflater.inflate(R.layout.activity_login_form, vg, false);
		eTxt = new EditText(context);
		eTxt.setLines(1);
		eTxt.setSingleLine();
		eTxt.setHint(placeHolder);
		eTxt.setText(text);
		eTxt.setTextSize(12);
		
		eTxt2 = new EditText(context);
		eTxt2.setLines(1);
		eTxt2.setSingleLine();
		// Fraction part of an amount; it is placed in the layout only for keyboardStyle 2.
		eTxt2.setText("00");
		eTxt2.setTextSize(12);
		
		if(bEditBoxTextGravity){
			eTxt.setGravity(Gravity.RIGHT);
			eTxt2.setGravity(Gravity.RIGHT);
		}
		if(bNotFocusAble)
		{
			// setAlpha exists only from API 11, so disabling and dimming are skipped on older
			// devices.
			if(Build.VERSION.SDK_INT > 11) {
			try {
				eTxt.setFocusable(false);
			    eTxt.setFocusableInTouchMode(false);
			    eTxt.setAlpha(0.5f); 
			    eTxt2.setFocusable(false);
			    eTxt2.setFocusableInTouchMode(false);
			    eTxt2.setAlpha(0.5f); 
			} catch (Exception e) {}
			}	
		}
		
		eTxt.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		eTxt2.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		switch (keyboardStyle) {
		case 1:
			eTxt.setInputType(EditorInfo.TYPE_CLASS_PHONE);
			break;
		case 2:
			
			APPMethods.setDoxBoldStyleForEditText(eTxt);
			APPMethods.setDoxBoldStyleForEditText(eTxt2);
			InputFilter[] fArray = new InputFilter[1];
			// One extra character is allowed beyond IntLengthText, plus room for the '.' grouping
			// separators inserted between the digits.
			fArray[0] = new InputFilter.LengthFilter(IntLengthText+1+(IntLengthText-1)/3);
			// For example, IntLengthText 7 allows 7+1+2 = 10 characters, room for "1.234.567" plus
			// one.
			eTxt.setFilters(fArray);
			eTxt.setInputType(EditorInfo.TYPE_CLASS_PHONE);
			eTxt2.setInputType(EditorInfo.TYPE_CLASS_PHONE);
			break;
		default:
			break;
		}
		
		// Returning false leaves the touch unconsumed, so normal focus and cursor handling still
		// run.
		eTxt.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		eTxt.setOnEditorActionListener(oneditorActionListener);
		eTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	
				strEText = eTxt.getText().toString();
				switch (keyboardStyle) {
				case 0:
					// Every pass stores the new text first; setText below re-enters this watcher,
					// which then stores the trimmed text.
					setValue(s.toString());
					if(IntLengthText > 0)
					{
						if(s.toString().length() > IntLengthText ){
							if(bDoNotturnToStart )
							{
								// getValue() already holds the over-long text, so this also cuts
								// it: with limit 4, typing "12345" gives "1234", with the cursor
								// at the end.
								eTxt.setText(getValue().substring(0, IntLengthText));
								eTxt.setSelection(getValue().length());
							}else{
								eTxt.setText(""+s.toString().substring(0, IntLengthText));
								setValue(""+eTxt.getText().toString());
							}
						}else{
							setValue(s.toString());
						}
					}
					break;
				case 1:
					
					if(maxValue > 10)
					{
						// Empty input counts as 0. Above maxValue, the text is cut to maxValue's
						// digit count, or one shorter if it is not longer. With maxValue 31, "312"
						// becomes "31" and "45" becomes "4". Text that does not parse loses its
						// last character.
						formDeposit2.clearDateText();
						try{
							if(s.toString().equals("") ){
								s = "0";
							}
						 
							if(Integer.parseInt(s.toString()) > maxValue)
							{
								if(s.toString().length()>(""+maxValue).length())
								{
									eTxt.setText(""+s.toString().substring(0, (""+maxValue).length()));
								}else{
									eTxt.setText(""+s.toString().substring(0, (""+maxValue).length()-1));
								}
								setValue(""+eTxt.getText().toString());
							}else{
								setValue(s.toString());
							}
						}catch(NumberFormatException e){
							eTxt.setText(eTxt.getText().toString().substring(0, eTxt.getText().length()-1));
						}
					}else{
						
						if(IntLengthText > 0)
						{
							if(s.toString().length() > IntLengthText ){
								if(bDoNotturnToStart )
								{
									// setValue has not run yet in this pass, so getValue() still
									// holds the previous accepted text, and that is put back.
									eTxt.setText(""+getValue());
									eTxt.setSelection(getValue().length());
								}else{
									eTxt.setText(""+s.toString().substring(0, IntLengthText));
									setValue(""+eTxt.getText().toString());
								}
							}else{
								setValue(s.toString());
							}
						}else{
							setValue(s.toString());
						}
					}
					break;
				case 2:
					try {
						// Drops the grouping marks to get the bare integer digits. For example,
						// "1.234" with eTxt2 "00" gives the value "1234.00".
						strEText = strEText.replace(".", "");
					} catch (Exception e) {}
					try {
						strEText = strEText.replace(",", "");
					} catch (Exception e) {}
					if (IntLengthText+1 > strEText.length()) {
						setValue(strEText+"."+eTxt2.getText().toString());
					}
					break;
				default:
					break;
				}
			}
			
			@Override
			public  synchronized void afterTextChanged(Editable s) {
				if(keyboardStyle==2) {
					if (IntLengthText+1 > strEText.length()) {
						// The watcher is removed so setting the regrouped text does not fire it
						// again; it is re-added afterwards, and the cursor moves to the end.
						eTxt.removeTextChangedListener(this); 
						try{
					        // For example, 12345 becomes "12.345". Empty or out-of-int-range text
					        // fails to parse and clears the box.
					        eTxt.setText(formatAmount(Integer.parseInt(strEText))); 
					    }catch(Exception e){
					        eTxt.setText("");
					    }						    
						eTxt.addTextChangedListener(this);
						eTxt.setSelection(eTxt.length());
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			private String formatAmount(int s){
	        	DecimalFormat formatter = new DecimalFormat();
	    	    DecimalFormatSymbols formatterSymbol = new DecimalFormatSymbols();
	    	    formatterSymbol.setGroupingSeparator('.');
	    	    formatter.setDecimalFormatSymbols(formatterSymbol);
	    	    return formatter.format(s);
	    	}
		});
		
		eTxt2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	
				final String str =eTxt2.getText().toString();
				// Caps the fraction at two characters; the setText call re-enters this watcher
				// with the shortened text.
				if (str.length() > 2){
					eTxt2.setText(str.substring(0, 2));
				}
				
				switch (keyboardStyle) {
				case 2:
					// Joins both boxes: "1.234" and "5" give "1234.5".
					setValue(eTxt.getText().toString().replace(".", "").replace(",", "")+"."+eTxt2.getText().toString());
					break;
				default:
					break;
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
		});
		
		
		// Reference comparison, so only the very same empty-string instance leaves the label
		// without text; the label itself is always created because the layout code below uses it.
		label = new TextView(context);
		if (this.title != "") {
			label.setText(title);
			label.setTextSize(14);
			APPMethods.setDoxBoldStyle(label);
			label.setTextColor(Color.BLACK);
		}
		
		// Style 1 gets a numeric password field. Any other style gets text password on both boxes.
		if (isSecure && keyboardStyle == 1) {
			eTxt.setInputType(EditorInfo.TYPE_CLASS_NUMBER
					| EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);
		} else if (isSecure) {
			eTxt.setInputType(EditorInfo.TYPE_CLASS_TEXT
					| EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
			eTxt2.setInputType(EditorInfo.TYPE_CLASS_TEXT
					| EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		}
		
		// Horizontal style 1 puts the label and box in a weighted row. Style 2 adds a ","
		// separator and the fraction box. Other styles pin the label left and the box right.
		if (this.orientation == LinearLayout.HORIZONTAL) {
			switch (this.keyboardStyle) {
			case 1:
				LinearLayout rl = new LinearLayout(context);
				LinearLayout.LayoutParams rl_params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				rl.setLayoutParams(rl_params);
				
				LinearLayout.LayoutParams label_params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				label_params.weight = 1.0f;
				label.setTextColor(Color.BLACK);
				label.setLayoutParams(label_params);
				rl.addView(label);
				LinearLayout.LayoutParams etxt_params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				etxt_params.weight = 0.6f;
				eTxt.setLayoutParams(etxt_params);
				rl.addView(eTxt);
				
				((ViewGroup) myView).addView(rl);
				break;
			case 2:
				LinearLayout ll = new LinearLayout(context);
				ll.setOrientation(this.orientation);
				LinearLayout.LayoutParams metaTextLayoutParams = new LinearLayout.LayoutParams( 
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT  );
				metaTextLayoutParams.weight = 1.0f;
				ll.addView(label, metaTextLayoutParams);
				
				LinearLayout.LayoutParams etxt1_params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				etxt1_params.weight = 0.9f;
				
				ll.addView(eTxt,etxt1_params);
				
				
				LinearLayout.LayoutParams etxt2_params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				LinearLayout.LayoutParams slashTextLayoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				slashTextLayoutParams.weight = 1.5f;
				// From here on the label field refers to the "," separator, not the title.
				label = new TextView(context);
				label.setTextColor(Color.BLACK);
				label.setText(",");
				label.setGravity(Gravity.CENTER_HORIZONTAL);
				APPMethods.setDoxBoldStyle(label);
				ll.addView(label,slashTextLayoutParams);
				etxt2_params.weight = 1.4f;
				ll.addView(eTxt2,etxt2_params);
				ll.setLayoutParams(etxt1_params);
				
				((ViewGroup) myView).addView(ll);
				break;
			default:
				RelativeLayout rl2 = new RelativeLayout(context);
				RelativeLayout.LayoutParams rl_params2 = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rl_params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
				label.setTextColor(Color.BLACK);
				label.setLayoutParams(rl_params2);
				rl2.addView(label);
				RelativeLayout.LayoutParams erl_params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
				erl_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
				eTxt.setLayoutParams(erl_params);
				rl2.addView(eTxt);
				((ViewGroup) myView).addView(rl2);
				break;
			}
		}else {
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(this.orientation);
			LinearLayout.LayoutParams metaTextLayoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams metaTitleTextLayoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams rl_params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.setLayoutParams(metaTextLayoutParams);
			
			
			// With the default marginHeight 40, the side margins are 50 and the top margin is 20;
			// the box's bottom margin is 13.
			if(bGrayStayle){
				metaTitleTextLayoutParams.setMargins(marginHeight+10, marginHeight/2, marginHeight+10, 0);
				metaTextLayoutParams.setMargins(marginHeight+10, marginHeight/2, marginHeight+10, marginHeight);
				rl_params.setMargins(marginHeight+10, marginHeight/2, marginHeight+10, marginHeight/3);
				metaTextLayoutParams.gravity =Gravity.BOTTOM;
				ll.addView(label, metaTitleTextLayoutParams);
				ll.addView(eTxt,rl_params);
			}else{
				ll.addView(label, metaTitleTextLayoutParams);
				ll.addView(eTxt,metaTextLayoutParams);
			}	
			switch (this.keyboardStyle) {
			case 2:
				// The fraction box shares the same params object as the box above in the plain
				// case.
				ll.addView(eTxt2,metaTextLayoutParams);
				ll.setLayoutParams(metaTextLayoutParams);
				break;
			default:
				break;
			}
			if(bGrayStayle){
				myView.setBackgroundDrawable(contextm.getResources().getDrawable(R.drawable.with_shadow));
			}
			((ViewGroup) myView).addView(ll);
		}
	}
	
	/**
	 * Stores into the inherited value field that getValue returns.
	 */
	public void setValue(String v){
		this.value = v;
	}
	
}
