/*
 * A Cordova plugin that answers JavaScript calls by action name. execute reads the first argument
 * as a string and routes it to one handler per action, returning false for unknown actions.
 * getSessionId echoes its argument and getLanguage answers "tr"; both fail the callback when the
 * argument is empty. changeLanguage and loginScreen open an activity on the UI thread, and logOut
 * asks the last recorded activity to log out.
 */
package com.soltatec.vakifbankandroid.plugin;

import android.content.Context;
import android.content.Intent;

import com.soltatec.vakifbankandroid.LoginActivity2;
import com.soltatec.vakifbankandroid.Methods;
import com.soltatec.vakifbankandroid.MobilBankPhoneGap;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Shell extends CordovaPlugin {  
	
	
	private Methods methods = Methods.INSTANCE;
	

    @Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // args.getString(0) throws JSONException when the first argument is missing, and that
        // exception leaves execute.
        if  (action.equals("getSessionId")) {
        	String message = args.getString(0);
        	getSessionId(message,callbackContext);
            return true;
        }
        if  (action.equals("changeLanguage")) {
        	String message = args.getString(0);
        	changeLanguage(message,callbackContext);
            return true;
        }
        if  (action.equals("loginScreen")) {
        	String message = args.getString(0);
        	loginScreen(message,callbackContext);
            return true;
        }
        if  (action.equals("getLanguage")) {
        	String message = args.getString(0);
        	getLanguage(message,callbackContext);
            return true;
        }
        if  (action.equals("logOut")) {
        	String message = args.getString(0);
        	logOut(message,callbackContext);
            return true;
        }
        return false;
    }
    
	private void getSessionId(String message, CallbackContext callbackContext) {

		if (message != null && message.length() > 0) {
			// Returns the received string unchanged; for example, "abc" succeeds with "abc".
			callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
	}
	
	private void changeLanguage(String message, CallbackContext callbackContext) {

	    // Starting an activity is UI work, so it is posted to the activity's UI thread instead of
	    // running on the plugin call's thread.
	    cordova.getActivity().runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	
	        	Context mContext = cordova.getActivity().getApplicationContext();
	        	// The Intent uses the application context, but the launch goes through the Cordova
	        	// activity with request code 1, so any result returns to that activity.
	        	Intent intent = new Intent(mContext, LanguageActivity.class);
	        	cordova.getActivity().startActivityForResult(intent, 1);

	        }
	   });
		
	}

	private void loginScreen(String message, CallbackContext callbackContext) {
		
		cordova.getActivity().runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	
	        	System.out.println("loginScreen");
	        	
	        	Context mContext = cordova.getActivity().getApplicationContext();
	        	Intent intent = new Intent(mContext, LoginActivity2.class);
	        	cordova.getActivity().startActivityForResult(intent, 1);

	        }
	   });
			
	}
	
	private void getLanguage(String message, CallbackContext callbackContext) {
		if (message != null && message.length() > 0) {
			// Answers "tr" whatever the argument holds; for example, "x" gives "tr".
			callbackContext.success("tr");
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
	}
	
	private void logOut(String message, CallbackContext callbackContext) {
		
		if (message != null && message.length() > 0) {
			System.out.println("message != null");
		}
		else
		{
			System.out.println("message == null");
		}
		
		// Expects the last recorded activity to be a MobilBankPhoneGap; otherwise the cast throws
		// ClassCastException.
		MobilBankPhoneGap mobilBank= (MobilBankPhoneGap) methods.getLastActivity();
		mobilBank.logOut();
		
	}

}
