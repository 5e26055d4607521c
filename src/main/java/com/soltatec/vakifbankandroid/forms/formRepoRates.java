/*
 * Shows a one-date form for repo interest rates. When its button is pressed, the form fetches the
 * rates for that date and opens ListScreenForGoldDetail to display them. initLoginForm builds a
 * date picker and a button as form elements and shows them in a ListView through
 * FormElementAdapter. The button's listener walks the elements, and for the one keyed "date" it
 * runs the web call on a background thread, then passes the result through
 * ListScreenForGoldDetail's static fields before starting that screen.
 */
package com.soltatec.vakifbankandroid.forms;

import ServiceHttp.GetRepoInterestRateList;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralririx.mobile.R;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.listscreens.ListScreenForGoldDetail;
import com.soltatec.vakifbankandroid.plugin.ButtonElement;
import com.soltatec.vakifbankandroid.plugin.DatePickerElement;
import com.soltatec.vakifbankandroid.plugin.Element;
import com.soltatec.vakifbankandroid.plugin.FormElementAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class formRepoRates extends ClassHelpForLoading {

	final Context context = this;
	
	ArrayList<Object> formArray;
    public  DatePickerElement dPelement ;
    /**
     * One request object is reused across clicks; each click overwrites its transaction time
     * before calling the service.
     */
    private GetRepoInterestRateList getRepo = new GetRepoInterestRateList();
    
    private ListView monthsListView; 
  	@Override  
	protected void onCreate(Bundle savedInstanceState) {	 
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_form_currency_converter);
		 
		 LinearLayout ll = (LinearLayout) findViewById(R.id.linear_currency);
    	 leftMenuToRight(ll,context);
		 
		 initLoginForm();
		 backButton();
		 goBackToHome(context);
	     
		 Hcontext = context;
		 activi   = this; 
	     CreateLeftMenuIfDeviceIsPad();
	} 
    private void initLoginForm() {  
        formArray = new ArrayList<Object>();        
 
        // The "date" key is what the click listener matches to start the fetch.
        dPelement  = new DatePickerElement("date", "Date");
        dPelement.title = "Tarih ";  
        dPelement.isSecure = false; 
        dPelement.placeHolder = getResources().getString(R.string.str_date);
        dPelement.orientation = 0; 
        dPelement.sizePixel   = 650;
              
        ButtonElement btnLogin = new ButtonElement("devam", "Devam"); 
        btnLogin.text = getResources().getString(R.string.str_calculation);
        // The button uses onClickListener, which reads every element in formArray when pressed.
        btnLogin.listener = onClickListener; 
        
        formArray.add(dPelement); 
        formArray.add(btnLogin);
        
        showWhatEver(); //  settings the form
    } 
 	void showWhatEver ( ) {
  	 monthsListView = (ListView)findViewById(R.id.listviewConverter);
  	 monthsListView.setBackgroundColor(Color.WHITE);
  	 FormElementAdapter formAdapter = new FormElementAdapter(this, formArray);
  	 monthsListView.setAdapter(formAdapter);
  	 // The list is unselected, disabled and not clickable, so its rows do not react as list items.
  	 monthsListView.setSelected(false);
  	 monthsListView.setClickable(false);
  	 monthsListView.setEnabled(false);
    }    
  	 public  View.OnClickListener onClickListener = new View.OnClickListener() { 
	        @Override
	        public void onClick(View v) {
	        	JSONObject jsonObject = new JSONObject();
	        	 for (int i = 0; i < formArray.size(); i++) {  
                     final Element element = (Element) formArray.get(i);
                     try {
                     	 jsonObject.put(element.key, element.getValue());
                         if(element.key == "date" ){
                        	  new AsyncTask<Void, Void, Void>() {
				                     	@Override
				                     	protected Void doInBackground(Void... none) { 
				                         	// The picked date string becomes the request's
				                         	// transaction time, read inside the background task
				                         	// when it runs.
				                         	getRepo.StrtransactionTimeField = element.getValue();
				                         	getRepo.callWebService();	 
				                         return null; 
				                     }     
			                     	@Override
			                         protected void onPostExecute(Void none) { 
			                         	// These static fields are set before startActivity because
			                         	// the detail screen takes its data from them; 3 is the
			                         	// type this screen passes.
			                         	ListScreenForGoldDetail.typeOfGold = 3;
			                         	ListScreenForGoldDetail.myMap = getRepo.myMap; 
			                         	Intent intent = new Intent(context, ListScreenForGoldDetail.class);
							 		    context.startActivity(intent); 
			                         } 
			                 }.execute();
                         }
                     } catch (JSONException e) {
                         e.printStackTrace();
                     }
                 } 
	        } 
	    };  
	    

		/**
		 * Calls finish after the default back handling so this form closes.
		 */
		@Override 
	    public void onBackPressed() {
	    	super.onBackPressed();  
	    	finish();
	    } 
		
	    @Override
		public void initBackButtonAction() { 
	    	onBackPressed(); 
			super.initBackButtonAction();
		} 
		/**
		 * Left empty: this screen does its loading in the button listener.
		 */
		@Override
		public void initDontThingOfMe() {
		}
		@Override
		public void initMainAction() {
		}  
}
