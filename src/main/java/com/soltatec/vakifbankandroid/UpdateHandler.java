/*
 * Handles update messages on an Android Handler by switching on msg.what: 27 logs a hardware
 * version, 28 reacts to the start of an update, 29 stores update information and may open
 * UpdateActivity, and 30 reacts to the end of opening the info link. It shares state with the rest
 * of the app through the AppData singleton (messageBundle, openUpdateView, changeView, appState,
 * appDeviceType) and uses Methods to look up, start and close activities. When message 29 opens
 * UpdateActivity, it copies the stored bundle into the STATUS, UPDATE_URL, INFO_URL, UPDATE_TYPE
 * and EXPIRES_IN_SECONDS extras that UpdateActivity reads in onCreate. Exceptions are caught and
 * passed to D.debug.
 */
package com.soltatec.vakifbankandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateStatus;
import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;

public class UpdateHandler extends Handler{
	
	// Access to global attributes and methods
  private AppData appData = AppData.INSTANCE;
  private Methods methods = Methods.INSTANCE;
  
	/**
	 * Handle the begin of an update process
	 */
  protected void doUpdateBegin(Message msg){
    try{
	    Bundle bundle = msg.getData();

	    if( bundle != null){    	
	    	// valueOf throws for a STATUS that names no AstUpdateStatus constant, or for a missing
	    	// STATUS; the catch below only logs it, so no view changes.
	    	AstUpdateStatus astStatus = AstUpdateStatus.valueOf(bundle.getString( "STATUS" ));
	      Log.d("UPDATE","doUpdateBegin - Status - "+astStatus.name());
	      // INVALID_PARAMETER sets the state back to LOGGED_IN if a web view, message sign or QR
	      // login activity is still open, cancels the report and shows an alert. CANCELLED only
	      // cancels the report. Every other status closes all activities.
	      if(astStatus == AstUpdateStatus.INVALID_PARAMETER){
	        if (methods.activityAvailable("WebViewActivity") ||
	        	 methods.activityAvailable("MessageSignActivity")||
	        	 methods.activityAvailable("QrLoginActivity")){
	          appData.appState = MidAppConst.AppState.LOGGED_IN;
	        }
	        
	        SDKHandler.cancelReport();
					
					// Show wrong value alert
        	MidAppDialogAlert.showAlert( R.string.err_update_wrong_url, null, 1600, 0,
                        		        null, new DialogInterface.OnClickListener() { 
	                        		          // The alert's button listener does nothing, so
	                        		          // pressing it only dismisses the alert.
	                        		          @Override 
	                        		          public void onClick(DialogInterface dialog, int which) {}
	                        		      	}, false);

	      }else if (astStatus != AstUpdateStatus.CANCELLED){
          // Close the app
	    		methods.closeActivities();
	      }
	      else{
	      	// Cancel report
	      	SDKHandler.cancelReport();
	      }
	    }
    }catch( Exception e ){
      D.debug(4, appData.ID, e);
    }
  }

	/**
	 * Handle the end of an info link operation
	 */
  protected void doOpenInfoUrlEnd(Message msg){

    try
    {
      Bundle bundle = msg.getData();
      
      // Whatever STATUS is reported, any non-null bundle ends in closing all activities.
      if( bundle != null)
      {           
        Log.d("UPDATE","doOpenInfoUrlBegin - Status - "+bundle.getString("STATUS"));
        // Close the app
        methods.closeActivities();
      }
    }
    catch( Exception e )
    {
      D.debug(4, appData.ID, e);
    }        
  }

	/**
	 * Handle different kinds of update messages 
	 */
  @Override
  public void handleMessage( Message msg )
  {
    try
    {
      switch( msg.what )
      {
      	 case 27: // hardware version available
         {
           D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_ON_HARDWARE_VERSION_AVAILABLE", null);
           try
           {
             Bundle bundle = msg.getData();
             
             if( bundle != null)
             {           
               // new String(byte[]) decodes with the platform default charset. A missing
               // HARDWARE_VERSION array throws inside this inner try, so the failure is logged
               // here and the break still runs.
               Log.d("HVA",new String(bundle.getByteArray("HARDWARE_VERSION")));
             }
           }
           catch( Exception e )
           {
             D.debug(4, appData.ID, e);
           }
           break;
         }
        case 28: // update begin
        {
          D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_ON_UPDATE_BEGIN", null);
          doUpdateBegin(msg);
          break;
        }
        case 30: // open info url end
        {
          doOpenInfoUrlEnd(msg);
          break;
        }
        case 29: // update information available
        {
          D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_ON_UPDATE_INFORMATION_AVAILABLE", null);
          
          try
          {
            Bundle bundle = msg.getData();
            if( bundle != null)
            {
              // The bundle is stored and openUpdateView is set before deciding whether to show
              // anything, so an update that cannot be shown now stays pending.
              // UpdateActivity.onResume clears openUpdateView once the view is on screen.
              appData.messageBundle = msg.getData();
              appData.openUpdateView = true;
            
              // Open update view in case of UPDATE_AVAILABLE
              if (bundle.getString("STATUS").equals(AstStatus.UPDATE_AVAILABLE.name()) && !appData.appMessageIsShown){
              	// An optional update opens only when no app message is shown and the current task
              	// is the web view, message sign, QR login or the update view itself.
              	if (appData.appTask == MidAppConst.AppTask.WEB_VIEW ||
              			appData.appTask == MidAppConst.AppTask.MESSAGE_SIGN ||
              			appData.appTask == MidAppConst.AppTask.QR_LOGIN ||
              			appData.appTask == MidAppConst.AppTask.UPDATE){
              		
              		// The connecting dialog is removed only when one exists, so it does not stay
              		// above the new update view.
              		if (appData.appProgressDlg!= null){
              			methods.removeConnectingDlg();
              		}
              		
              		// At first set change view flag to prevent closing the app
                	appData.changeView = true;
                	
                	Intent intent = new Intent(methods.getLastActivity(), UpdateActivity.class);
              		// DEVICE must name an AstDeviceType constant. Otherwise valueOf throws before
              		// startActivity, and the update stays pending through openUpdateView.
              		appData.appDeviceType = AstDeviceType.valueOf(appData.messageBundle.getString("DEVICE"));
                  intent.putExtra("STATUS", appData.messageBundle.getString("STATUS"));
                  intent.putExtra("UPDATE_URL", appData.messageBundle.getString("UPDATE_URL"));
                  intent.putExtra("INFO_URL", appData.messageBundle.getString("INFO_URL"));
                  intent.putExtra("UPDATE_TYPE", appData.messageBundle.getString("UPDATE_TYPE"));
                  // getInt returns 0 when the key is absent, so UpdateActivity's -1 default is
                  // never seen on this path. A 0 shows the last expiration text. For comparison,
                  // 90000 seconds is above 86400 and shows "1" with the day unit.
                  intent.putExtra("EXPIRES_IN_SECONDS", appData.messageBundle.getInt("EXPIRES_IN_SECONDS"));
                  methods.getLastActivity().startActivity(intent); 
              	}
              }
          
              // Open update view in case of UPDATE_NECESSARY
              if (bundle.getString("STATUS").equals(AstStatus.UPDATE_NECESSARY.name())){
              	// A required update is shown only from the activation or login screens (PinScreen
              	// is this app's login screen). In other views it stays pending through
              	// openUpdateView.
              	if (methods.activityAvailable("ActivatePinActivity") ||
              			methods.activityAvailable("ReactivateActivity") ||
              			methods.activityAvailable("PinScreen")){
              		
              		// At first set change view flag to prevent closing the app
                	appData.changeView = true;
                	
                	Intent intent = new Intent(methods.getLastActivity(), UpdateActivity.class);
              		// The same DEVICE rule applies here: an unknown value throws before the
              		// activity is started.
              		appData.appDeviceType = AstDeviceType.valueOf(appData.messageBundle.getString("DEVICE"));
                  intent.putExtra("STATUS", appData.messageBundle.getString("STATUS"));
                  intent.putExtra("UPDATE_URL", appData.messageBundle.getString("UPDATE_URL"));
                  intent.putExtra("INFO_URL", appData.messageBundle.getString("INFO_URL"));
                  intent.putExtra("UPDATE_TYPE", appData.messageBundle.getString("UPDATE_TYPE"));
                  intent.putExtra("EXPIRES_IN_SECONDS", appData.messageBundle.getInt("EXPIRES_IN_SECONDS"));
                  methods.getLastActivity().startActivity(intent);            	
              	}
              }
            }
          }
          catch( Exception e )
          {
            D.debug(4, appData.ID, e);
          }

          break;
        }
        default:
        {
          // Unknown message codes are only logged; no state changes.
          D.debug(1, appData.ID_COMM + "handleMessage unknown: " + msg.what, null);
          
          break;
        }
      }
    }
    catch( Exception e )
    {
      D.debug(4, appData.ID, e);
    }
  }
}
