/*
 * Builds a login form from plugin element objects and shows it in a ListView through
 * FormElementAdapter. initLoginForm fills formArray with two text boxes, a switch, a slider, a
 * radio group and a button, in that order. The button's listener then walks the same list and puts
 * each element's current value into a JSONObject under the element's key.
 */
package com.soltatec.vakifbankandroid;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ralririx.mobile.R;
import com.soltatec.vakifbankandroid.plugin.ButtonElement;
import com.soltatec.vakifbankandroid.plugin.Element;
import com.soltatec.vakifbankandroid.plugin.FormElementAdapter;
import com.soltatec.vakifbankandroid.plugin.RadioGroupElement;
import com.soltatec.vakifbankandroid.plugin.SliderElement;
import com.soltatec.vakifbankandroid.plugin.SwitchElement;
import com.soltatec.vakifbankandroid.plugin.TextBoxElement;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity2 extends android.app.Activity {
	
	private ListView monthsListView;
    String monthsArray[] = { "JAN", "FEB", "MAR", "APR", "MAY", "JUNE", "JULY", "AUG", "SEPT", "OCT", "NOV", "DEC" };
    /**
     * Holds the form elements in display order; the click listener casts each entry to Element, so
     * only Element subtypes may be added.
     */
    ArrayList<Object> formArray;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_form);
		
		initLoginForm();
	}
	
	private void initLoginForm(){
		
		formArray = new ArrayList<Object>();

		TextBoxElement txtBoxUsername = new TextBoxElement("username","Username");
		txtBoxUsername.isSecure = false;
		txtBoxUsername.placeHolder = "Username";
		txtBoxUsername.orientation = 1;
		
		TextBoxElement txtBoxPassword = new TextBoxElement("password","Password");
		// The password box is the only element here with isSecure set to true.
		txtBoxPassword.isSecure = true;
		txtBoxPassword.placeHolder = "Password";
		txtBoxPassword.orientation = 1;
		
		SwitchElement switchBtn = new SwitchElement("remindMe","Remind Me");
		switchBtn.orientation = 0;
		
		SliderElement slider = new SliderElement("slider","Slider");
		slider.orientation = 1;
		slider.max = 100;
		
		RadioGroupElement radio = new RadioGroupElement("social","Social");
		
		// The radio group takes its choices from this list of three strings, kept in the order
		// they are added.
		radio.array = new ArrayList<String>();
		radio.array.add("FaceBook");
		radio.array.add("Twitter");
		radio.array.add("Google+");
		
		ButtonElement btnLogin = new ButtonElement("login","Login");
		btnLogin.text = "Login";
		// The login button is given the activity's shared listener, which reads the values back
		// from formArray.
		btnLogin.listener = onClickListener;

		formArray.add(txtBoxUsername);
		formArray.add(txtBoxPassword);
		formArray.add(switchBtn);
		formArray.add(slider);
		formArray.add(radio);
		formArray.add(btnLogin);
		
		monthsListView = (ListView) findViewById(R.id.elementListView);
	    // The layout activity_login_form must contain the view elementListView, which renders
	    // formArray through FormElementAdapter.
	    monthsListView.setAdapter(new FormElementAdapter(this,formArray));
	}
	
	
	public View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
			JSONObject jsonObject = new JSONObject();
			
			// collect the form values by key
			for(int i=0; i<(formArray.size()); i++ ){
				
				Element tempElem = (Element)formArray.get(i);
				
				try {
					// A JSONException for one element is printed and the loop carries on with the
					// rest; if two elements share a key, the later value replaces the earlier one,
					// because put overwrites an existing mapping.
					jsonObject.put(tempElem.key,tempElem.getValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
	};

}
