/*
 * Main menu activity: it picks which entry panels to show, sends each button to the PIN or mobile
 * signature activation flow, and shows the first campaign image. In onCreate, device details are
 * copied into static serviceCommonStrings fields, selrira resets the shared AppData.INSTANCE state
 * and loads preferences, and that chain ends in changeButtons, which sets panel visibility from
 * appState and a stored record. initActivity then sizes the menus and attaches the click
 * listeners. initMainAction fetches the campaign list in the background and fills the static
 * strurl and detailHtml arrays, which setImageToMain reads to load and link the first image. Much
 * of the state is shared through singletons and static fields of other screens, so the order of
 * these calls matters.
 */
package com.soltatec.mainscreen;

import ServiceHttp.GetProductCampaignListForMainMenu;
import ServiceHttp.serviceCommonStrings;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrira.midapp.astdemo.util.D;
import com.selrira.midapp.astdemo.util.SysUtils;
import com.ralririx.mobile.R;
import com.soltatec.campain.CampainWebScreen;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.helper.RecordHelper;
import com.soltatec.vakifbankandroid.AppData;
import com.soltatec.vakifbankandroid.Methods;
import com.soltatec.vakifbankandroid.MidAppConst;
import com.soltatec.vakifbankandroid.MidAppDialogAlert;
import com.soltatec.vakifbankandroid.MobileSignatureActivation;
import com.soltatec.vakifbankandroid.MobileSignatureActivationStep1;
import com.soltatec.vakifbankandroid.PinScreen;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RalriRixAndroid extends ClassHelpForLoading {		
	
	/**
	 * Id passed to dismissDialog when the loading dialog is cleared.
	 */
	private static final int DIALOG_LOADING = 0;
	ViewPager viewPager;
	PagerAdapter adapter;
	int[] flag;
	private GetProductCampaignListForMainMenu getCProCamLisMain;
	/**
	 * Static so the campaign URLs and detail HTML outlive this instance, for example when
	 * onRestart starts the activity again and setImageToMain runs in the new instance. Both arrays
	 * are filled together, so index i in each refers to the same campaign.
	 */
	private static String[] strurl;
	private static String[] detailHtml;
	private ImageView imageView;
	private Bitmap bmp;
	public String localString;

	private RelativeLayout mobilesignatureactivation;
	private RelativeLayout mobilbankcepimza;
	private RelativeLayout mobilescommerical;
	
	public RecordHelper recorde;
	
	private AppData appData = AppData.INSTANCE;
	private Methods methods = Methods.INSTANCE;
	public static Boolean DoNotLogOut = false;
	/**
	 * Holds the activity itself, so anonymous listeners and tasks can start activities and read
	 * resources through it.
	 */
	final Context context = this;
	private Intent intent = null;
	
	/**
	 * One listener serves all four entry buttons. It stores in static fields what the next screen
	 * needs and then starts that screen.
	 */
	private final View.OnClickListener btnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Set before any screen is launched; changeButtons clears it again when it resets the
			// session.
			DoNotLogOut =  true;
			final int id = v.getId();
			switch(id){
			case R.id.btncepimza:
				PinScreen.type = R.id.btncepimza;
				intent = new Intent(v.getContext(),PinScreen.class);
				break;
			case R.id.btnmobilbank:
				PinScreen.type = R.id.btnmobilbank;
				intent = new Intent(v.getContext(),PinScreen.class);
				break;
			case R.id.btnmobilesignatureactivation:
				// Activation always starts as a fresh activation rather than a password change.
				// The flag is copied into Step1 because Step1 reads its own static field.
				MobileSignatureActivation.isChangePassword = false;
				MobileSignatureActivationStep1.type = 0;
				MobileSignatureActivationStep1.isChangePassword = MobileSignatureActivation.isChangePassword;
				APPMethods.bFromReActivateLing = false;
				bKillable = false;
				intent = new Intent(context,MobileSignatureActivationStep1.class);
				killprocess();
				break;
			case R.id.btncepimzacommer:
				// The commercial button sets the same PinScreen type as the plain signature
				// button, so PinScreen cannot tell the two apart.
				PinScreen.type = R.id.btncepimza;
				intent = new Intent(v.getContext(),PinScreen.class);
				break;				
			default:
				break;
			}
			// bKillable is cleared before the new screen starts, and onResume sets it back to
			// true.
			bKillable = false;
			startActivity(intent);
			killprocess();
		}
	};
	
    /**
     * super.onCreate and setContentView must run first, because every findViewById below depends
     * on the inflated main layout.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        this.recorde = new RecordHelper("otpupdatefor");
        bNewerShowDialog = true;
    	
    	this.ScreensetOrientation(this.context);
        final LinearLayout ll = (LinearLayout)findViewById(R.id.linear_main);
        this.leftMenuToRight(ll,this.context);
        final TextView textAtm = (TextView) findViewById(R.id.text_menu_atm);
   		final TextView textMarket = (TextView) findViewById(R.id.text_menu_marketinfo);
   		final TextView textCalculation = (TextView) findViewById(R.id.text_menu_calculation);
   		final TextView textCampain = (TextView) findViewById(R.id.text_menu_product_campain);	     	
   		APPMethods.setDoxSystemStyle(textAtm);
   		APPMethods.setDoxSystemStyle(textMarket);
   		APPMethods.setDoxSystemStyle(textCalculation);
   		APPMethods.setDoxSystemStyle(textCampain);
   		
   		this.mobilesignatureactivation = (RelativeLayout) findViewById(R.id.mobilesignatureactivation);
   		this.mobilbankcepimza = (RelativeLayout) findViewById(R.id.mobilbankcepimza);
   		this.mobilescommerical = (RelativeLayout) findViewById(R.id.mobilescommerical);
   		// Default layout before any state is known: only the activation panel is visible.
   		// changeButtons may change this during selrira.
   		this.mobilbankcepimza.setVisibility(RelativeLayout.GONE);
   		this.mobilescommerical.setVisibility(RelativeLayout.GONE);
   		this.mobilesignatureactivation.setVisibility(RelativeLayout.VISIBLE);
   		Hcontext = context;
   		activi = this;
		APPMethods.windowsW = this.getWindowManager().getDefaultDisplay().getWidth();
		serviceCommonStrings.StrphoneNumberField = APPMethods.getPhoneNumber(this.context);
		int IOsVersion = Build.VERSION.SDK_INT;
		// The SDK level is stored as decimal text, for example 19 becomes "19".
		serviceCommonStrings.StrdeviceOSField = new StringBuilder(String.valueOf(IOsVersion)).toString();
		serviceCommonStrings.StrdeviceModelField = APPMethods.getDeviceName();
		// Runs before initActivity; selrira resets AppData and loads preferences, which ends in
		// changeButtons, so panel visibility is set before the listeners are attached.
		this.selrira();
		this.initActivity();
    }
    
    
    /**
     * dismissDialog throws if no dialog with this id was ever shown, and the empty catch ignores
     * that. So this can run from any lifecycle callback whether or not the loading dialog is up.
     */
    private void CrearAllLoadOnScreen(){
        try{
     	   bNewerShowDialog = true;
     	   this.dismissDialog(DIALOG_LOADING);
        }catch(final Exception e){
        }
    }
    
    /**
     * Only one menu takes up space. Phones get the left pad menu collapsed to zero width, and
     * tablets get the bottom phone menu collapsed to zero height.
     */
    private void CreateMenuOnHisPlace(){
        
        if(!APPMethods.isTablet(this.context)){
     	   final LinearLayout padleftmenu = (LinearLayout) findViewById(R.id.pad_left_menu);
     	   final ViewGroup.LayoutParams  params = padleftmenu.getLayoutParams();
     	    params.width = 0;
     		padleftmenu.setLayoutParams(params);
        }else{
     	   final LinearLayout padleftmenu = (LinearLayout) findViewById(R.id.phone_bottom_menu);
     	   final ViewGroup.LayoutParams  params = padleftmenu.getLayoutParams();
     	    params.height = 0;
     		padleftmenu.setLayoutParams(params);
        }
    }
    
    private void  initActivity(){
    	this.initDontThingOfMe();
        this.CreateMenuOnHisPlace();
        // The image start-up step runs only while bMainImagesInit is still false; initMainAction
        // sets it once a campaign list has arrived.
        if(!bMainImagesInit){
        	this.startControll();
        }
        this.leftMenuInit(this);
        
    	final Button mobilebank = (Button) findViewById(R.id.btnmobilbank);
    	mobilebank.setOnClickListener(this.btnOnClickListener);
    	
    	final Button mobilesignature = (Button) findViewById(R.id.btncepimza);
    	mobilesignature.setOnClickListener(this.btnOnClickListener);
    	
    	final Button mobilesignaturecommer = (Button) findViewById(R.id.btncepimzacommer);
    	mobilesignaturecommer.setOnClickListener(this.btnOnClickListener);

    	final Button btnmobilesignatureactivation = (Button) findViewById(R.id.btnmobilesignatureactivation);
    	btnmobilesignatureactivation.setOnClickListener(this.btnOnClickListener);
    	
    	final RelativeLayout qrcode = (RelativeLayout) findViewById(R.id.mobilbankcepimza);
    	// qrcode is the same mobilbankcepimza layout, so this hides that panel again after
    	// changeButtons has run during onCreate.
    	qrcode.setVisibility(Button.GONE);
    }
    
    /**
     * Chooses which panels to show from AppData.appState. In an active or failed session it first
     * resets and reinitialises the app, then calls itself again to re-evaluate the new state.
     */
    public void changeButtons() {
    	
    	this.CrearAllLoadOnScreen();
    	final AppData appData = AppData.INSTANCE;
    	// In ERROR, LOGGED_IN or CONNECTING the session is torn down and rebuilt. The recursive
    	// call relies on appInit leaving appState outside these three states.
    	if (appData.appState == MidAppConst.AppState.ERROR || appData.appState == MidAppConst.AppState.LOGGED_IN || appData.appState == MidAppConst.AppState.CONNECTING) {
			    DoNotLogOut =  false; 
		       	this.methods.resetInputappData();
		       	this.methods.appLogout();
		    	this.methods.appInit();
		    	appData.alreadyInitialized = true;
		    	this.changeButtons();
		}else if(appData.appState == MidAppConst.AppState.START || appData.appState == MidAppConst.AppState.ACTIVATE){
			// Any failure to read the record, including a missing record or an empty result,
			// counts as "false".
			String strBoolean = "false";
			try{
				strBoolean = (this.recorde.REC_ReadYourRecords(Methods.INSTANCE.getLastActivity()))[0];
			}catch(final Exception e){
			    strBoolean = "false";
			}
		    // In START, the panels change only when the record is "true". In that case the mobile
		    // bank panel replaces the activation panel and activation is marked done. Otherwise
		    // the current visibility is kept.
		    if(appData.appState == MidAppConst.AppState.START){
		    	if(strBoolean.equals("true")){
		    		this.mobilbankcepimza.setVisibility(RelativeLayout.VISIBLE);
		    		this.mobilesignatureactivation.setVisibility(RelativeLayout.GONE);
		    		this.mobilescommerical.setVisibility(RelativeLayout.GONE);
		    		APPMethods.isAciveteDoneOneTime = true;
		    	}
	    	}else if(appData.appState == MidAppConst.AppState.ACTIVATE) {
	    		// In ACTIVATE, only the activation panel is shown, whatever the record says.
	    		this.mobilbankcepimza.setVisibility(RelativeLayout.GONE);
	    		this.mobilescommerical.setVisibility(RelativeLayout.GONE);
	    		this.mobilesignatureactivation.setVisibility(RelativeLayout.VISIBLE);
	    	}
		}
       
    }
    
    /**
     * When returning from the signature screen, the same intent is started again, so a fresh
     * instance of this activity rebuilds the menu.
     */
    @Override
    protected void onRestart() {
    	this.CrearAllLoadOnScreen();
    	if(APPMethods.bFromSignaturetoScreen){
    		startActivity(getIntent());
    	}
		super.onRestart();
    }
    
    @Override
    protected void onResume() {
    		super.onResume();
            bKillable = true;
            AppData.INSTANCE.changeView = false;
            this.CrearAllLoadOnScreen();
            // A session that is still connecting is left untouched. Otherwise the app is restarted
            // only if it was not initialised yet and the screen is on, so a resume with the screen
            // off does nothing.
            if (AppData.INSTANCE.appState == MidAppConst.AppState.CONNECTING) {
            	D.debug(1,"" + AppData.INSTANCE.ID + "onResume - Do not restart app", null);
            } else {
            	final PowerManager pm = (PowerManager)this.getSystemService(POWER_SERVICE);
            	if (!AppData.INSTANCE.alreadyInitialized && pm.isScreenOn()) {
	        		try {
	        			// selrira sets alreadyInitialized to false and ends in changeButtons, and
	        			// the lines after it reset the session and mark it initialised.
	        			this.selrira();
	        			this.methods.resetInputappData();
				       	this.methods.appLogout();
				    	this.methods.appInit();
				    	this.appData.alreadyInitialized = true;
				    	this.changeButtons();
	        		} catch (final Exception e) {
	        			D.debug(4,AppData.INSTANCE.ID, e);
	        		}
	        	}
            }
    }

    /**
     * Builds text from the app version, the app name and the Build fields for OS level, product,
     * model and manufacturer.
     */
    private void logSystemInfo() {
		D.debug(2, ""+AppData.INSTANCE.appVersion + " - " + this.getResources().getString(R.string.app_name),null);
		String txt;
		D.debug(2, "Android Version " + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + "), Incremental: "
				+ android.os.Build.VERSION.INCREMENTAL + ", Codename: " + android.os.Build.VERSION.CODENAME, null);
		txt = "Product: " + android.os.Build.PRODUCT + ", Model: " + android.os.Build.MODEL + ", Manufacturer: " + android.os.Build.MANUFACTURER;
		D.debug(2,txt,null);
	}

    /**
     * Leaving the app with the home key marks the session as ended by the user. This is skipped
     * when changeView is set, as it is on the exit path in onBackPressed.
     */
    @Override
    public void onUserLeaveHint() {
        if (!this.appData.changeView) {
                this.appData.disconnectByUser = true;
        }
    }

    @Override
    protected void onPause() {
    	this.CrearAllLoadOnScreen();
		super.onPause();
    }
    
    /**
     * bKillableSecond is set to true after every stop.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	this.CrearAllLoadOnScreen();
		if(bKillable && bKillableSecond){
		}
		bKillableSecond = true;
    }

	/**
	 * Reads the private "selrira_ast_demoapp" preferences into AppData. It calls changeButtons at
	 * the end even when the preferences object is null.
	 */
	private void loadPreferences() {
        final SharedPreferences preferences = this.getSharedPreferences("selrira_ast_demoapp", MODE_PRIVATE);
        if (preferences != null) {
        	final AppData appData = AppData.INSTANCE;
        	final String cfgVersion = SysUtils.loadPreference(preferences, "VERSION", "0");
        	D.debug(1, ""+AppData.INSTANCE.ID + "preferences version: " + cfgVersion, null);
        	appData.cfgPlayNotification = SysUtils.loadPreferenceBool(preferences, "PLAY_NOTIFICATION",true);
        	final String helper = SysUtils.loadPreference(preferences, "USERID", "");
        	// An empty stored id keeps the "not logged in" text that selrira set.
        	if (!"".equals(helper)){
        		appData.appUserId = helper;
        	}

		    // The stored bundle is accepted only if it matches one of the bundles SysUtils lists.
		    // Otherwise cfgConfigBundle stays empty, for example when a bundle was saved before
		    // being removed from that list.
		    appData.cfgConfigBundle = "";
		    appData.cfgConfigBundles = SysUtils.getConfigBundles(this.getApplicationContext());
		    final String helper2 = SysUtils.loadPreference(preferences, "CONFIG_BUNDLE", "");
		    if (!"".equals(helper2) && appData.cfgConfigBundles != null) {
		        for(int i=0; i< appData.cfgConfigBundles.length; i++){
		            if (appData.cfgConfigBundles[i].equals(helper2)) {
		                appData.cfgConfigBundle = helper2;
		                break;
		            }
		        }
		    }
        }
        this.changeButtons();
	}

    /**
     * Asks for confirmation before leaving. Cancel closes only the dialog.
     */
    @SuppressLint("NewApi")
	@Override
    public void onBackPressed() {
                AlertDialog.Builder builder;
                try{
                	 //Check API
                    builder = new AlertDialog.Builder(this.context,R.style.myBackgroundStyle);
                }catch(final NoSuchMethodError e){
                     builder = new AlertDialog.Builder(this.context);
                }
                builder.setTitle("");
                builder.setMessage(this.getResources().getString(R.string.str_are_you_sure_to_exit));
                builder.setCancelable(true);
                builder.setPositiveButton(this.getResources().getString(R.string.str_exit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,final int id) {
                            		// Exit path: background processes are killed, the flags are
                            		// cleared so the next start reads the configuration again, all
                            		// tracked activities are closed, and finally this process
                            		// kills itself.
                            		killprocess();
									RalriRixAndroid.this.appData.appInitAfterLogout = false;
									RalriRixAndroid.this.appData.changeView = true;
									RalriRixAndroid.this.appData.cfgIsRead = false;
									RalriRixAndroid.this.methods.closeActivities();
				                    final int pid = android.os.Process.myPid();
				    				android.os.Process.killProcess(pid);
				    				dialog.cancel();

                            }
                });
                builder.setNegativeButton(this.getResources().getString(R.string.str_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
						public void onClick(final DialogInterface dialog,final int id) {
                            dialog.cancel();
                        }
                });
                final AlertDialog alert11 = builder.create();
                alert11.show();
        }
	
	/**
	 * Takes every running task the ActivityManager reports and asks it to kill background
	 * processes for the package of each task's base activity.
	 */
	private void killprocess(){
		final ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningTaskInfo> running_tasks = am.getRunningTasks(Integer.MAX_VALUE);          
		for(int i = 0; i< running_tasks.size(); i++){
			final String processName = running_tasks.get(i).baseActivity.getPackageName();
			am.killBackgroundProcesses(processName); 
		}
	}
	
    /**
     * Resets the AppData singleton for a fresh start. It registers this activity as the only entry
     * in appActivityList, clears message and task state, and then loads preferences. Any exception
     * sets appState to ERROR and shows the start error alert.
     */
    private void selrira() {
        try {
        	final AppData appData = AppData.INSTANCE;

        	appData.ID = D.getTag(this);

        	appData.appActivityList = new ArrayList<>();
        	appData.appActivityList.add(this);

        	appData.appMessageIsShown = false;
        	// alreadyInitialized is cleared here, so onResume and changeButtons treat the app as
        	// not yet set up until appInit runs.
        	appData.alreadyInitialized = false;

        	appData.appTask = null;
        	appData.requestCancelled = false;
        	appData.loggedInStatus = 0;

        	appData.progressCancelled = false;

        	appData.messageQueue = new ArrayList<>();

        	final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        	notificationManager.cancel(0);

        	//Init debug log
        	D.init(this.getApplicationContext());

        	//get app version
            appData.appVersionNumber = new byte[6];
            // The version array holds major and minor, then the build number split into four bytes
            // by masking and dividing. For example, build 0x00010203 gives 0, 65536/65535 = 1,
            // 512/255 = 2 and 3.
            appData.appVersionNumber[0] = (byte) (this.getResources().getInteger(R.integer.app_version_major));
            appData.appVersionNumber[1] = (byte) (this.getResources().getInteger(R.integer.app_version_minor));
            final int version = this.getResources().getInteger(R.integer.app_version_build);
            appData.appVersionNumber[2] = (byte) ((version & 0xFF000000) / 0xFFFFFF);
            appData.appVersionNumber[3] = (byte) ((version & 0x00FF0000) / 0x00FFFF);
            appData.appVersionNumber[4] = (byte) ((version & 0x0000FF00) / 0x0000FF);
            appData.appVersionNumber[5] = (byte) (version & 0x000000FF);
            // The text version uses the full build integer rather than the split bytes: major 2,
            // minor 5 and build 66051 give "2.5.66051".
            appData.appVersion = "" + appData.appVersionNumber[0] + "." + appData.appVersionNumber[1] + "." + this.getResources().getInteger(R.integer.app_version_build);
            appData.appUserId = this.getResources().getString(R.string.dlg_about_not_logged_in);

            new MidAppDialogAlert(this);

            logSystemInfo();
            
            // Runs last, because it overwrites the appUserId default set above and its closing
            // changeButtons needs the reset appState.
            loadPreferences();

            D.debug(1,AppData.INSTANCE.ID + "onCreate end", null);
        } catch (final Exception e) {
        	D.debug(4,AppData.INSTANCE.ID, e);
        	AppData.INSTANCE.appState = MidAppConst.AppState.ERROR;
        	MidAppDialogAlert.showAlert(R.string.err_start, null, 100, 0, null, false);
        }
        // Runs on both the success and the error path, so no loading dialog is left showing.
        this.CrearAllLoadOnScreen();
    }

    
	/**
	 * Loads the main campaign image and records the name of the device language, for example
	 * "English" for an English locale shown in an English default locale.
	 */
	@Override
	public void initDontThingOfMe() {
		this.setImageToMain();
        final Locale locale = this.getResources().getConfiguration().locale;
        this.localString = locale.getDisplayLanguage();
        this.CrearAllLoadOnScreen();
        
	}


	/**
	 * Fetches the campaign list once, because the service object is created only while it is null.
	 * The arrays are filled on the UI thread, and bLoading is false for the whole time the fetch
	 * runs.
	 */
	@Override
	public void initMainAction() {
		(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				bLoading = false;
				if(getCProCamLisMain == null){
					getCProCamLisMain = null;
					getCProCamLisMain = new GetProductCampaignListForMainMenu();
					getCProCamLisMain.callWebService();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				int i = 0;
				// If myMap is null, the arrays and bMainImagesInit are left unchanged. With two
				// campaign maps, both arrays get length 2, in the list's order.
				if(getCProCamLisMain.myMap != null){
					detailHtml = null;
					detailHtml = new String[getCProCamLisMain.myMap.size()];
					strurl = new String[getCProCamLisMain.myMap.size()];
					for(Map<String,String> map : getCProCamLisMain.myMap){
						detailHtml[i] = map.get(appkeys.productDetailField);
						// Phones get the light image path and tablets the high image path, so
						// strurl matches the screen type.
						if(!APPMethods.isTablet(Hcontext)){
							strurl[i] = map.get(appkeys.lightImagePathField);
						}else{
							strurl[i] = map.get(appkeys.highImagePathField);
						}
						i++;
					}
					bMainImagesInit = true;
				}
				bLoading = true;
				CrearAllLoadOnScreen();
				
			}
		   }).execute();
	}


	/**
	 * Downloads the first campaign image off the UI thread. Clicking the image opens
	 * CampainWebScreen with that campaign's detail HTML.
	 */
	private void setImageToMain(){
		imageView = (ImageView)findViewById(R.id.myfivepanelpagermain);
		// Nothing is loaded until initMainAction has filled strurl, nor when it found no campaign;
		// only the first campaign is shown.
		if(strurl != null && strurl.length > 0){
			(new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						   URL url = new URL(strurl[0]);
						   // If the URL is malformed or the download fails, bmp keeps its previous
						   // value, which is null on first use, and the image view then shows
						   // that.
						   bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
					  }

					  catch (MalformedURLException e) {
						   e.printStackTrace();
					  }

					  catch (IOException e) {
						   e.printStackTrace();
					  }
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					imageView.setImageBitmap(bmp);
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							APPMethods.bKillable = false;
			                final Intent intent = new Intent(context, CampainWebScreen.class);
			                // The detail HTML is written into the static field before the activity
			                // starts, so CampainWebScreen can read it as it is created.
			                CampainWebScreen.strDetail     = detailHtml[0];
			                context.startActivity(intent);
						}
					});
					CrearAllLoadOnScreen();
				}
				
			}).execute();
    	}
	}
}
