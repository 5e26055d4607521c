/*
 * Shows a one-button alert for the app's message codes. diologWork maps a code from 101 to 109 to
 * a message string resource and passes it to dialogWorkWithMessage, which builds and shows the
 * alert on the context given to the constructor. When bClassDialog is set, the button uses a label
 * and listener supplied by the caller. Otherwise it uses a default label that closes the dialog
 * and clears the static bOnScreen flag.
 */
package com.soltatec.vakifbankandroid.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralririx.mobile.R;

public class LogDialogs    extends  Activity{
	 private Context context;
	 
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         
         setContentView(R.layout.activity_login_form);
         
	 }
	 
	
	 /**
	  * nameOfButton is the default button label; Message keeps the text chosen by the last
	  * diologWork call.
	  */
	 private String  nameOfButton = "Tamam",Message;
	 private String title;
	 public String setText;
	 
	 public DialogInterface.OnClickListener onclickListner;
	 /**
	  * These codes equal the case labels used in diologWork.
	  */
	 public static final int kMissingParamater = 101;
	 public static final int kRecordValid = 102;
	 public static final int kRecordNotValid = 103;
	 public static final int kTimeOut = 104;
	 public static final int kCantCalculate = 105;
	 public static final int kCantServiceError = 106;
	 public static final int kOutOfFavorite = 107;
	 public static final int kAddToFavorite = 108;
	 public static final int kNotMoreThenThat = 109;
	 
	 public LogDialogs(Context con)
	 {
	  context = con;
	 }
	 
	 public static Boolean bOnScreen = false;
	 
	 public Boolean bClassDialog = false;

	 /**
	  * Codes outside 101..109 leave Message unchanged, so the previous message is shown, or null
	  * on the first call. Only code 101 sets a non-empty title, and dialogWorkWithMessage then
	  * clears it.
	  */
	 public void diologWork(int errorId)
	 { 

	  switch (errorId) {
	  case 101: 
	   title = context.getResources().getString(R.string.str_incomplete_information);
	   Message  = context.getResources().getString(R.string.str_make_sure_that_you_fill_in_the_required_fields);
	   break;

	  case 102: 
	   
	   
	   title = ""; 
	   Message  = context.getResources().getString(R.string.str_saved_successfully_favorites);
	   
	   break;
	   
	  case 103: 
	   
	   
	   title = "";  
	   Message  = context.getResources().getString(R.string.str_was_removed_from_your_favorites_);
	   
	   
	   break;
	   
	  case 104: 
	   
	   title = "";  
	   Message  = context.getResources().getString(R.string.str_time_out);
	   
	   break;
	   
	  case 105: 
	   
	   title = "";  
	   Message  = context.getResources().getString(R.string.str_cant_calculate);
	   
	   break;
	   
	  case 106: 
	   
	   title = "";  
	   Message  = context.getResources().getString(R.string.str_missing_parametre);
	   
	   break;
	   
	  case 107: 
	   
	   title = "";  
	   Message  = context.getResources().getString(R.string.str_remove_to_favorite_records);
	   
	   break;
	   
	  case 108: 
	   
	   title = "";  
	   Message  = context.getResources().getString(R.string.str_add_to_favorite_records);
	   
	   break;
	   
	  case 109: 
	   
	   title = "";  
	   Message  = context.getResources().getString(R.string.str_not_more_than_that);
	   
	   break;
	   
	   
	   
	  default:
	   
	   break;
	  }
	  
	  dialogWorkWithMessage(Message );

	 }

	 @SuppressLint("NewApi")
	public void dialogWorkWithMessage( String messag)
	 {
	  // Resets title, so the alert is always built with an empty title.
	  title = ""; 
	  AlertDialog.Builder builder ;
	  // Falls back to the plain constructor where the themed one is missing.
	  try{
	  builder = new AlertDialog.Builder(context,R.style.myBackgroundStyle);
	  }catch ( java.lang.NoSuchMethodError ex){
	  builder = new AlertDialog.Builder(context);
	  }
	  builder.setTitle(title);
	  builder.setMessage(messag); 
	  builder.setCancelable(true);
	  // With bClassDialog set, the caller must assign setText and onclickListner beforehand, since
	  // they become the button's label and handler.
	  if(bClassDialog)
	  {
	   builder.setPositiveButton(setText,onclickListner);
	  }else
	  {
	   builder.setPositiveButton(nameOfButton, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int id) { 
	     // bOnScreen is static, so this clears the flag for every LogDialogs instance.
	     bOnScreen = false;
	     dialog.cancel();
	    }
	   });
	  }

	  AlertDialog alert11 = builder.create();
	  alert11.show();
	 }

}
