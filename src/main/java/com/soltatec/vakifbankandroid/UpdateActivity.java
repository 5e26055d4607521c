package com.soltatec.vakifbankandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateType;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.util.D;
import com.selrira.midapp.astdemo.util.SysUtils;
import com.ralririx.mobile.R;

import java.util.List;

/**
 * Screen that offers an optional update or forces a required one, driven by the STATUS,
 * UPDATE_URL, INFO_URL, UPDATE_TYPE and EXPIRES_IN_SECONDS extras. Every string extra is
 * dereferenced without a null check, so callers must always supply all of them.
 */
public class UpdateActivity extends Activity {
	
	// Access to global attributes and methods
  private AppData appData = AppData.INSTANCE;
  private AppConfigData appConfigData = AppConfigData.INSTANCE;
  private Methods methods = Methods.INSTANCE;
  
	/**
	 * Cleared for a single onResume when a child activity returns result code 10, so that resume
	 * leaves the global changeView flag set.
	 */
	private boolean resetChangeView = true;
	private String status;
	private String updateUrl;
	private String infoUrl;
	private String updateType;
	/**
	 * Set to -1 when the extra is absent, and -1 hides the expiration text.
	 */
	private int expiresInSeconds;
	
	/*************************************************************************
	/* DialogInterface Listener
	/*************************************************************************/	
  private DialogInterface.OnClickListener btnDialogListener = new DialogInterface.OnClickListener() {
    
		@Override
    public void onClick(DialogInterface dialog, int which) {
			Log.d("ERROR", "UpdateActivity");
    }
  };

	
	/*************************************************************************
	/* Button Listener
	/*************************************************************************/	
  // Right button listener - continue without update (optional update) or start the update (necessary update)
  private View.OnClickListener btnContinueListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View button)
    { 				
    	appData.changeView = true;
      
      try
      {
        // Only an optional update lets the right button continue. In every other status this
        // button starts the update.
        if(status.equals(AstStatus.UPDATE_AVAILABLE.name()))
        {        	
      		// Continue only from a logged in state
          if ((appData.appState == MidAppConst.AppState.LOGGED_IN) || 
          		(appData.appState == MidAppConst.AppState.SENDING_TRANSACTION) || 
          		(appData.appState == MidAppConst.AppState.HARDWARE_DISPLAY_MESSAGE)){
          	
          	if(appConfigData.cfgCertificatePolicy == CertificatePolicy.software){
          		if(appConfigData.mUseDeviceNameSoftware && appData.mSoftwareDeviceName.equals("")){
            		// A device name for the software has to be created first.
            		appData.appSdkManager.sdkDoGetPropertyRequest();
            	}else{
	          		// The top activity is finished and removed from the shared list, so the next
	          		// getLastActivity call returns the activity below it, which then starts the
	          		// message sign view.
	          		methods.getLastActivity().finish();
			        	methods.removeActivity(methods.getLastActivity());
	          		
			        	String loginPage = methods.getDefaultLoginPage();
			        	if(loginPage.equals(getString(R.string.menu_web_view))){
			    			appData.activityVisibility = true;
			        	}else if(loginPage.equals(getString(R.string.menu_message_sign))){
			            Intent intent = new Intent(methods.getLastActivity(), MessageSignActivity.class);
			        		methods.getLastActivity().startActivity(intent);
			        	}
		          }
          	} 
          	else if (appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware){
        		if(appConfigData.mUseDeviceNameHardware && appData.mHardwareDeviceName.equals("")){
            		// A device name for the hardware token has to be created first.
            		appData.appSdkManager.sdkDoGetPropertyRequest();
            	}else{
	          		methods.getLastActivity().finish();
			        	methods.removeActivity(methods.getLastActivity());
			        	
			        	String loginPage = methods.getDefaultLoginPage();
			        	if(loginPage.equals(getString(R.string.menu_web_view))){
			    			appData.activityVisibility = true;
			        	}else if(loginPage.equals(getString(R.string.menu_message_sign))){
			            Intent intent = new Intent(methods.getLastActivity(), MessageSignActivity.class);
			        		methods.getLastActivity().startActivity(intent);
			        	}
		          }
            }
            else{
            	if(appData.loggedInStatus == 1){
            		if(appConfigData.mUseDeviceNameSoftware && appData.mSoftwareDeviceName.equals("")){
                		// A device name for the software has to be created first.
                		appData.appSdkManager.sdkDoGetPropertyRequest();
                	}else{
        	          	methods.getLastActivity().finish();
        			    methods.removeActivity(methods.getLastActivity());
        			        	
			        	String loginPage = methods.getDefaultLoginPage();
			        	if(loginPage.equals(getString(R.string.menu_web_view))){
			    			appData.activityVisibility = true;
			        	}else if(loginPage.equals(getString(R.string.menu_message_sign))){
			            Intent intent = new Intent(methods.getLastActivity(), MessageSignActivity.class);
			        		methods.getLastActivity().startActivity(intent);
			        	}
		          	}
            	}else{
            		if(appConfigData.mUseDeviceNameHardware && appData.mHardwareDeviceName.equals("")){
                		// A device name for the hardware token has to be created first.
                		appData.appSdkManager.sdkDoGetPropertyRequest();
                	}else{
            		// Close all activities above the last login view
	        		boolean closed = false;
	        		// The list is walked from the top down. Activities are finished until the
	        		// first login-type view is reached, and once it is found nothing below it is
	        		// touched.
	        		for (int i = appData.appActivityList.size() - 1; i >= 0; --i)
	        		{
	        			String currName = appData.appActivityList.get(i).getClass().getSimpleName();
	        			if(currName.equals("WebViewActivity") || currName.equals("MessageSignActivity") ||
	        					currName.equals("QrLoginActivity"))
	        			{
	        					closed = true;
	        			}else if (!closed){				
	        			  appData.appActivityList.get(i).finish();	
	        			  // The index is read again after finish, so removeActivity gets the same
	        			  // element only if finish does not change the list.
	        			  methods.removeActivity(appData.appActivityList.get(i));	        			
	        			}
	        			else
	        			{
	        				closed = true;
	        			}
	        		}
		        	  
		        	// With the login views gone, the app falls back to the virtual device and the
		        	// first device slot.
		        	appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
		        	appData.activeDevice = 0;
		        	appData.queueCallbacks = false;
                	}
            	}
            }
          }
        }else{
        	// In case of forced update or application or firmware
        	appData.appUpdateManager.sdkDoStartUpdate();
          // The state is set after the SDK call. If that call throws, the state stays unchanged.
          appData.appState = MidAppConst.AppState.UPDATE;
        }
      }
      catch( Exception e )
      {
        // Failures, including a null status, are only logged, so the click does nothing.
        D.debug(4, appData.ID, e);
      }
    }
  };
  
  // Left button listener - start the update (optional update) or quit (necessary update)
  private View.OnClickListener btnUpdateListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View button)
    { 				
    	appData.changeView = true;
      try
      {
        if(status.equals(AstStatus.UPDATE_AVAILABLE.name())){
        	appData.appUpdateManager.sdkDoStartUpdate();
          appData.appState = MidAppConst.AppState.UPDATE;
        }else{
          // Close the app
        	if(appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware || 
        			appConfigData.cfgCertificatePolicy == CertificatePolicy.software ||
        			(appConfigData.cfgCertificatePolicy == CertificatePolicy.both && 
        			!methods.activityAvailable("HardwareConnectActivity"))){
  					// With a single certificate policy, or both without a hardware connect screen
  					// open, a required update that is refused closes the whole app.
  					methods.closeActivities();        		
        	}else{
            // Disconnect the hardware device and return to the connect view
        		appData.appSdkManager.sdkDoDisconnectHwDevice();
        		
        		boolean closed = false;
        		// Same top-down sweep as the continue button, but it stops at the hardware connect
        		// view so the user lands there after the disconnect.
        		for (int i = appData.appActivityList.size() - 1; i >= 0; --i)
        		{
        			String currName = appData.appActivityList.get(i).getClass().getSimpleName();
        			if(currName.equals("HardwareConnectActivity"))
        			{
        					closed = true;
        			}else if (!closed){				
        			  appData.appActivityList.get(i).finish();	
        			  methods.removeActivity(appData.appActivityList.get(i));	        			
        			}
        			else
        			{
        				closed = true;
        			}
        		}
	        	  
	        	appData.activeDevice = 0;
        	}
        }  
      }
      catch( Exception e )
      {
        D.debug(4, appData.ID, e);
      }
    }
  };
    
	/*************************************************************************
	/* Android Lifecycle methods
	/*************************************************************************/	
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    // The activity registers itself in the global list. The close and sweep logic depends on this
    // list being in stack order.
    appData.appActivityList.add(this);
    // The stored update bundle is cleared once its data has been copied into this activity's
    // fields.
    appData.messageBundle = null;
    
    // Get update status and update type from intent
    Intent in = getIntent();
    status = in.getStringExtra("STATUS");
    updateUrl = in.getStringExtra("UPDATE_URL");
    infoUrl = in.getStringExtra("INFO_URL");
    updateType = in.getStringExtra("UPDATE_TYPE");
    expiresInSeconds = in.getIntExtra("EXPIRES_IN_SECONDS", -1);
    
    // A required update counts as a user disconnect, so closing the app from here is treated as
    // intentional.
    if (status.equals(AstStatus.UPDATE_NECESSARY.name())){
    	appData.disconnectByUser = true;
    }
    
    // Force Portrait mode for smartphones
		if (getResources().getString(R.string.device_type).equals("SMARTPHONE"))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}  
  }  

	/**
	 * Override onActivityResult
	 * If change view is needed set the resetChangeView flag;
	 */
  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data){
		super.onActivityResult( requestCode, resultCode, data );
		if(resultCode == 10){
			resetChangeView = false;
		}
	}
	
  @Override
  public void onResume(){
    super.onResume();
    
    D.debug(1, appData.ID + "onResume " + getClass().getSimpleName() + " - App status: " + appData.appState, null);
    
	 	// Get the right Tag for Debugging.
	  appData.ID = D.getTag(this);
    
	  // Reset global change view flag
    if (resetChangeView){
    	// Every view switch sets changeView to true. Resetting it here means that leaving the
    	// screen by any other path closes the app in onUserLeaveHint.
    	appData.changeView = false;
    }else{
    	resetChangeView = true;
    }
    
    // The pending-update request is consumed now that the view is visible.
    appData.openUpdateView = false;
    
    // Cancel countdown timeout (if exists)
    methods.cancelInactivityTimeout();
    
    // Set active activity task
    appData.appTask = MidAppConst.AppTask.UPDATE;         
    
    // Set content view
    setContentView(R.layout.update);
    
    if (appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware){
    	findViewById(R.id.air_image).setVisibility(View.VISIBLE);
    }
    
    // Show a notification for queued messages
    if (!appData.messageQueue.isEmpty() && appConfigData.cfgCertificatePolicy == CertificatePolicy.both){
    	methods.showNotification();
    }
    
    // The layout is inflated again on every resume, so buttons and texts must be set up again each
    // time.
    prepareScreen();
    
    TextView info = (TextView)findViewById(R.id.update_info_link);
    info.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {

			     // A blank info link is only hidden, not disabled, so Uri.parse can still receive
			     // an empty string here.
			     Intent browser = new Intent( Intent.ACTION_VIEW, Uri.parse(infoUrl) );
			     
           // The SDK is asked to open the URL only when some activity can handle ACTION_VIEW.
           // Otherwise an alert is shown instead.
           if(isBrowserAvailable(browser)){
  						appData.changeView = true;
		        appData.appState = MidAppConst.AppState.UPDATE;
  			  	appData.appUpdateManager.sdkDoOpenInfoUrl();
         } else {
 					MidAppDialogAlert.showAlert(R.string.err_update_wrong_url, null, 1600, 0,
              null, btnDialogListener, false);
         }

			   }
		});
  }
  
  @Override
  public void onPause(){
  	super.onPause();
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		// If this pause came from the screen turning off, the state is saved and the app restarts
		// into its post-logout initialisation.
		boolean screenOn = pm.isScreenOn();

		if (screenOn == false){
			methods.appSaveState();
			appData.appInitAfterLogout = true;
			methods.restartApp(false);
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Refresh current view
        onResume();
  }
  
	/**
	 * Called when the user "user leaves" the activity
	 */
  @Override
  public void onUserLeaveHint(){
    // Pressing Home or switching apps without a deliberate view change saves state when the app is
    // logged in with both policies, then always closes every activity.
    if(appConfigData.cfgCertificatePolicy == CertificatePolicy.both && 
         (appData.loggedInStatus == 1 || appData.loggedInStatus == 2) && 
         !appData.changeView){
      methods.appSaveState();
    }
    
    if(!appData.changeView){
    	appData.disconnectByUser = true;
    	methods.closeActivities();
    }
  }
  
	/*************************************************************************
	/* Private methods
	/*************************************************************************/	
  
  private boolean isBrowserAvailable(Intent browser){
    List<ResolveInfo> mainLaucherList = (getApplication().getPackageManager())
    		.queryIntentActivities( browser, 0 );
    	// True when at least one activity resolves the intent.
    	return mainLaucherList.size() > 0;
  }
  
	// Prepare view dynamically according to update status and update type.
	private void prepareScreen(){
    // Define left and right button
    Button btn_left = (Button)findViewById(R.id.btn_update_left);
    Button btn_right = (Button)findViewById(R.id.btn_update_right);
    
    // Manage to show adequate texts and buttons in case of optional
    // or necessary update
    // In case of a not necessary update the update may be refused and the user can continue to use the device
    if(status.equals(AstStatus.UPDATE_AVAILABLE.name())){
    	if (updateType.equals(AstUpdateType.CLIENT.name())){
    		SysUtils.setViewText(this, R.id.update_title, getString(R.string.update_available_application));
    	}else{
    		SysUtils.setViewText(this, R.id.update_title, getString(R.string.update_available_hardware));
    	}
    	
      // No update URL, or a firmware update, means this app cannot run the update, so the update
      // button is hidden.
      if(updateUrl.equals("") || updateType.equals(AstUpdateType.FIRMWARE.name())){
      	// Hide the update button
      	findViewById(R.id.btn_update_left).setVisibility(View.INVISIBLE);
      }
    }
    else{
    	// In case of forced update the user can not refuse the update
	    	btn_left.setText(getString(R.string.update_necessary_btn_quit));
	    if (updateType.equals(AstUpdateType.CLIENT.name())){
	    	SysUtils.setViewText(this, R.id.update_title, getString(R.string.update_necessary_application));
	    }else{
	    	SysUtils.setViewText(this, R.id.update_title, getString(R.string.update_necessary_hardware));
	    }
	    
	    if(updateUrl.equals("") || updateType.equals(AstUpdateType.FIRMWARE.name())){
	    	// Hide not necessary button
	    	findViewById(R.id.btn_update_right).setVisibility(View.INVISIBLE);
	    }
	    else{
	    	// Offer the update on the right button
		  	btn_right.setText(getString(R.string.update_available_btn_update));
	    }
    }
    
    // Manage to show a link for additional information about the update
    // If no update info link is available hide this information
    if(infoUrl.equals(""))
    {
    	findViewById(R.id.update_info_link).setVisibility(View.INVISIBLE);
    	findViewById(R.id.update_info_text).setVisibility(View.INVISIBLE);
    }
    
    // Show the remaining time until the optional update expires
    if ((expiresInSeconds == -1) || status.equals(AstStatus.UPDATE_NECESSARY.name())){
    	findViewById(R.id.update_expiration).setVisibility(View.INVISIBLE);
    }else{
    	roundExpiration();
    }
    
    if(!updateType.equals(AstUpdateType.FIRMWARE.name())){
    	// The Android information is only shown for firmware updates
    	findViewById(R.id.update_android_info).setVisibility(View.INVISIBLE);
    }
    
    // Set listener for buttons
    btn_right.setOnClickListener(btnContinueListener);
    btn_left.setOnClickListener(btnUpdateListener);
	}

	// Show the user the remaining time to update
	// Round down to the largest fitting unit.
	private void roundExpiration(){
		String[] expiration = getResources().getStringArray(R.array.expiration);
		TextView txt_expiration = (TextView)findViewById(R.id.update_expiration);
		
		int tmp;
		int expirationType;
		
		  // The value is shown in the largest unit it strictly exceeds, rounded down. For example,
		  // 90000 s gives 1 day, 7200 s gives 2 hours, 3600 s gives 60 minutes, and 60 s or less
		  // gives the last array text with no number.
		  if (expiresInSeconds > 60*60*24){
	    	tmp = expiresInSeconds/(60*60*24);
	    	expirationType = 0;
	    }else if (expiresInSeconds > 60*60){
	    	tmp = expiresInSeconds/(60*60);
	    	expirationType = 1;
	    }else if (expiresInSeconds > 60){
	    	tmp = expiresInSeconds/(60);
	    	expirationType = 2;
	    }else{
	    	tmp = -1;
	    	expirationType = 3;
	    }
		  
		  if (tmp != -1){
			  // The first "%s" in the layout text is replaced. On a second resume a fresh layout
			  // is inflated, so the placeholder is present again.
			  txt_expiration.setText(txt_expiration.getText().toString().replace("%s", 
				    	tmp+" "+expiration[expirationType]));
		  }else{
		   txt_expiration.setText(txt_expiration.getText().toString().replace("%s", 
		    	expiration[expirationType]));
		  }
	}

	/*************************************************************************
	/* Key press listener methods
	/*************************************************************************/	
  @Override
  public boolean onKeyDown( int keyCode, KeyEvent event )
  {
    boolean retValue = true;
    
    switch( keyCode )
    {
      // Back is consumed so this screen can only be left through its buttons or the info link.
      case KeyEvent.KEYCODE_BACK:
        {
          // Do nothing
          D.debug(1, appData.ID + "do nothing", null);
        }
        break;
      default:
        retValue = super.onKeyDown( keyCode, event );
    }
    
    return retValue;
  }
}
