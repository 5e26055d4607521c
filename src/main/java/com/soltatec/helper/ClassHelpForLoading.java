/*
 * Base for screens that load data behind a translucent loading dialog and share a left navigation
 * menu. startControll checks the network, shows the dialog, runs the subclass's initMainAction and
 * starts polling. onListOpen re-posts itself every iDelay until the static bLoading flag is true,
 * then closes the dialog and calls initDontThingOfMe. The menu code looks up phone or tablet view
 * ids through bringIdPhoneOrPad and routes clicks to the map, list, campaign or call screens.
 * Hcontext and activi must be set before the menu, back or home code runs, since those paths read
 * them.
 */
package com.soltatec.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralririx.mobile.R;
import com.soltatec.campain.Campaign;
import com.soltatec.listscreens.ListScreen;
import com.soltatec.mainscreen.RalriRixAndroid;
import com.soltatec.map.AppActivity;
import com.soltatec.vakifbankandroid.Methods;

public abstract class ClassHelpForLoading extends APPMethods{

	/**
	 * Id passed to showDialog, dismissDialog and onCreateDialog; all three must agree for the
	 * dialog to be created once and then reused.
	 */
	private static final int DIALOG_LOADING = 0;
	/**
	 * Static, so one flag is shared by every screen of this kind; the polling in onListOpen reads
	 * it and stops once it is true.
	 */
	public static Boolean bLoading=true;
	public APPKeys appkeys = APPKeys.KEYS;
	/**
	 * When true, startControll skips the loading dialog but still runs initMainAction and the
	 * polling.
	 */
	public Boolean bNewerShowDialog = false;
	public static int currentapiVersion;
    public Context Hcontext;
	public Activity activi;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}




	public void startControll() {

		// Offline, nothing is loaded and no polling starts; only a short toast is shown.
		if(isOnline())
		{
			try {
				if (!bNewerShowDialog)
				{
					showDialog(DIALOG_LOADING);
				}
			} catch (Exception e) {
			}
	
			this.initMainAction();
			this.DelayForLoading();
		}
		else
		{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_err_internet_connection_err),Toast.LENGTH_SHORT).show();
		}
	}
	
	
	public void onListOpen()
	{
		// Example: if bLoading is false on the first two polls and true on the third,
		// initDontThingOfMe runs about three iDelay periods after startControll.
		if(bLoading)
		{
			try {
				// dismissDialog throws when the dialog was never shown, as with bNewerShowDialog
				// true; the catch lets initDontThingOfMe run anyway.
				dismissDialog(DIALOG_LOADING);
			} catch (Exception e) {}
			this.initDontThingOfMe();
		}
		else
		{
			// Not done yet: schedules the next poll, so the loop keeps going until bLoading
			// becomes true.
			this.DelayForLoading();
		}
	}
	
	/**
	 * Filled on first use in ActivityCountEnd and then reused.
	 */
	ActivityManager actM = null;
	
	/**
	 * On tablets, sizes the left menu to the screen height minus a fixed margin.
	 * @param context
	 */
	public void leftMenuToRight (LinearLayout leftMainLayout , Context context){
		if(isTablet(context)) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int heightPixels = metrics.heightPixels;
			// Width fills the parent; height is the screen height less 140 pixels, for example
			// 1280 becomes 1140. Phones keep their layout unchanged.
			LinearLayout.LayoutParams o = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, heightPixels - 140);
			leftMainLayout.setLayoutParams(o);
		}
	}
	
	/**
	 * Polls onListOpen after iDelay until loading has finished.
	 */
	public void DelayForLoading()
	{
		// The Handler is bound to the calling thread's looper, so onListOpen runs on that thread
		// after the delay.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() { 
					onListOpen();
			}
		}, iDelay);
	}

	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // No active network gives null and counts as offline; a network that is still connecting
	    // already counts as online.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	    	return true;
	    } else
	    	return false;
	}

	/**
	 * onCreateDialog 
	 * @param id int id
	 * @return dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOADING:
			
			// Full-screen translucent theme with no title, showing the loading layout over the
			// screen.
			dialog = new Dialog(this,android.R.style.Theme_Translucent);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.loading);

			
			
			
			dialog.setCancelable(true);
			// Back dismisses the loading dialog; the listener returns true, marking every key
			// event as handled.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					if (keyCode == event.KEYCODE_BACK) {
						dismissDialog(DIALOG_LOADING);
					}
					return true;
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
					
					
				}
			});
			break;
		// Any other id yields null, so showDialog should only be called with DIALOG_LOADING.
		default:
			dialog = null;
		}
		return dialog;
	}




	/**
	 * Hook run after ActivityCountEnd when the back button is pressed; empty here.
	 */
	public void initBackButtonAction() {}




	/**
	 * Highlights the selected left menu item in gold.
	 * @param menuItem 
	 */
	public void LeftMenuSelectedIconGoldColor (int menuItem) {
		int resourceImage = 0, drawableId = 0, textId = 0;
		Boolean isDefault = false;
		// Values 1 to 4 match the numbers the tablet menu clicks store in selectedMenuItem; any
		// other value leaves the menu unchanged.
		switch (menuItem) {
			case 1:
				resourceImage 	= R.id.img_menu_atm;
				drawableId 	= R.drawable.btn_menu_nearestatm_selected;
				textId		= R.id.text_menu_atm;
				break;
			case 2:
				resourceImage 	= R.id.img_menu_marketinfo;
				drawableId 	= R.drawable.btn_menu_marketinformation_selected;
				textId		= R.id.text_menu_marketinfo;
				break;
				
			case 3:
				resourceImage 	= R.id.img_menu_calculation_tools;
				drawableId 	= R.drawable.btn_menu_calculationtools_selected;
				textId		= R.id.text_menu_calculation;
				break;
				
			case 4:
				resourceImage 	= R.id.img_menu_product_campain;
				drawableId 	= R.drawable.btn_menu_productcampaigns_selected;
				textId		= R.id.text_menu_product_campain;
				break;
	
			default:
				isDefault = true;
		}
		// The views must exist in the current layout, or findViewById returns null and the calls
		// below throw.
		if (!isDefault) {
			TextView textMenu = (TextView) findViewById(textId);
			textMenu.setTextColor(Color.parseColor("#fcb000"));
			ImageView imageLeftSeleceted = (ImageView) findViewById(resourceImage);
			// The selected drawable is loaded through the resources of
			// Methods.INSTANCE.getLastActivity().
			imageLeftSeleceted.setImageDrawable( Methods.INSTANCE.getLastActivity().getResources().getDrawable(
					drawableId));
		}
					
	}

	/**
	 * Sets up the left menu on tablets; hides it on phones.
	 */
	public void CreateLeftMenuIfDeviceIsPad(){
		// Needs Hcontext and activi set beforehand; on tablets it wires the menu clicks and
		// highlights the item saved by the last menu click.
		if(isTablet(Hcontext)) {
			leftMenuInit(activi);
			LeftMenuSelectedIconGoldColor(selectedMenuItem);
		} else {
			LinearLayout padleftmenu = (LinearLayout) findViewById(R.id.pad_left_menu);
			ViewGroup.LayoutParams params = padleftmenu.getLayoutParams();
			// On phones a zero width collapses the tablet-only menu container without removing it
			// from the layout.
			params.width = 0;
			padleftmenu.setLayoutParams(params);
		}
	}
	
	/**
	 * Maps a phone menu view id to its tablet counterpart on tablets.
	 * @param id
	 * @return
	 */
	private int bringIdPhoneOrPad(int id) {
		// On phones, and for any id not listed, the id is returned unchanged, so callers always
		// pass the phone id.
		if(isTablet(Hcontext)) {
			switch (id) {
				case R.id.nearestbracnhatm:
					id = R.id.nearestbracnhatmpad;
					break;
				case R.id.market:
					id = R.id.marketpad;
					break;
				case R.id.calculationtools:
					id = R.id.calculationtoolspad;
					break;
				case R.id.campaign:
					id = R.id.campaignpad;
					break;
				case R.id.callBtn:
					id = R.id.callBtnpad;
					break;
			}
		}
		return id;
	}
	
	/**
	 * Attaches the menu click listener to the left menu items.
	 * @param activi
	 */
	public void leftMenuInit(Activity activi) {
			LinearLayout nearestbracnhatm	;	
			// Each item is found by its phone id mapped through bringIdPhoneOrPad, so the same
			// code wires the phone and tablet layouts.
			nearestbracnhatm = (LinearLayout) findViewById(bringIdPhoneOrPad(R.id.nearestbracnhatm));
			nearestbracnhatm.setOnClickListener(btnOnClickListener);
			LinearLayout market = (LinearLayout) findViewById(bringIdPhoneOrPad(R.id.market));
			market.setOnClickListener(btnOnClickListener);
			LinearLayout campaign = (LinearLayout) findViewById(bringIdPhoneOrPad(R.id.campaign));
			campaign.setOnClickListener(btnOnClickListener);		
			LinearLayout calculationtools = (LinearLayout) findViewById(bringIdPhoneOrPad(R.id.calculationtools));
			calculationtools.setOnClickListener(btnOnClickListener);
			ImageView infoBtn = (ImageView) findViewById(bringIdPhoneOrPad(R.id.callBtn));
			infoBtn.setOnClickListener(btnOnClickListener);
	}	

	
	/**
	 * Handles clicks on the menu items; the tablet cases also record the selected item.
	 */
	public final View.OnClickListener btnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Cleared before any navigation starts.
			bKillable = false;
			switch(v.getId()) {
				case R.id.nearestbracnhatmpad:
					// The tablet cases store the item number and then fall through into the phone
					// case, so both ids open the same screen.
					APPMethods.selectedMenuItem = 1;
				case R.id.nearestbracnhatm: {
					// When location is off, GPSControl shows its dialog and returns false, so the
					// map screen is not started.
					if(GPSControl()) {
						AppActivity.bsearchWisthFormData = false;
						AppActivity.iBranchAtmAll = 2;
						Intent intentActivity = new Intent (v.getContext(), AppActivity.class);
						setFlagsToIntent(intentActivity);
						startActivity(intentActivity);
					}				
				} break;
				
				case R.id.marketpad:
					APPMethods.selectedMenuItem = 2;
				case R.id.market: {
					// The transaction code and the values array are static fields of ListScreen,
					// set here before the list screen is started.
					ListScreen.intListTransaction = 11;
				try {
					// If activi is null the call throws, and the catch builds the same labels from
					// Hcontext instead.
					ListScreen.values = new String[] {
							activi.getResources().getString(R.string.str_my_page),
							activi.getResources().getString(R.string.str_markets) };
				} catch(Exception e) {
					ListScreen.values = new String[] {
							Hcontext.getResources().getString(R.string.str_my_page),
							Hcontext.getResources().getString(R.string.str_markets) };
				}
					Intent intentList = new Intent (v.getContext(), ListScreen.class);
					setFlagsToIntent(intentList);
					startActivity(intentList);	
				} break;

				case R.id.calculationtoolspad:
					APPMethods.selectedMenuItem = 3;
				case R.id.calculationtools: {
					ListScreen.intListTransaction = 21;
					ListScreen.values = new String[] {
							getResources().getString(R.string.str_calculation_credit_calculations),
							getResources().getString(R.string.str_calculation_deposit_interest_rates_and_calculations),
							getResources().getString(R.string.str_calculation_exchange_rates),
							getResources().getString(R.string.str_calculation_fund_prices),
							getResources().getString(R.string.str_calculation_product_and_service_fees)
					};
					Intent listOpen = new Intent(v.getContext(), ListScreen.class);
					setFlagsToIntent(listOpen);
					startActivity(listOpen);	
				} break;
				
				case R.id.campaignpad:
					APPMethods.selectedMenuItem = 4;
				case R.id.campaign: {
					Intent intentCamp = new Intent (v.getContext(), Campaign.class);
					setFlagsToIntent(intentCamp);
					startActivity(intentCamp);	
				} break;				
				case R.id.callBtnpad:				
				case R.id.callBtn:
					// On tablets this button does nothing; on phones it asks before dialling.
					if(!isTablet(Hcontext)){
						AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
						builder.setCancelable(true);
						builder.setTitle("0800 555 0 100");
						builder.setInverseBackgroundForced(true);
						// The positive button carries the cancel label and only dismisses; the
						// negative button carries the call label and starts the call.
						builder.setPositiveButton(Hcontext.getResources().getString(R.string.cancel), 
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(Hcontext.getResources().getString(R.string.call),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_CALL);
								intent.setData(Uri.parse("tel:08005550100"));
								startActivity(intent);
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}			
				break;
			}
		}
	};

	/**
	 * Adds the flags to the intent it is given and returns it; with NEW_TASK, CLEAR_TASK clears
	 * the existing task so the started screen becomes its root.
	 */
	private Intent setFlagsToIntent (Intent iActivity) {
		iActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		iActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		iActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return iActivity;
	}

	/**
	 * Returns false and offers to open the location settings when no location provider is allowed.
	 * @return
	 */
	private Boolean GPSControl () {
		Boolean bGPSEnable = true;

		// An empty (or missing) allowed-providers setting means location is off. The dialog
		// is then shown and false is returned, so the map screen is not opened.
		String provider = Settings.Secure.getString(getContentResolver(),Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if(provider == null || provider.length() == 0){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Opens the system location settings; the map is not opened afterwards, so
						// the user has to tap the menu item again.
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
				final AlertDialog alert = builder.create();
				alert.show();
				bGPSEnable = false;
			}

			return bGPSEnable;
		}

	/**
	 * Subclass hook for starting the screen's loading work; called from startControll before
	 * polling begins.
	 */
	public abstract void initMainAction();
	/**
	 * Subclass hook run once polling sees bLoading true, after the loading dialog is closed.
	 */
	public abstract void initDontThingOfMe();
	
	
	public void backButton () {
        ImageView btn 	 			= (ImageView) findViewById(R.id.btn_go_back);
        btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Runs before the initBackButtonAction hook, so if this is the last activity in
				// its task the main screen is started first.
				ActivityCountEnd();
				initBackButtonAction();
			}
		});
	}
	
	/**
	 * Sets the screen orientation to sensor portrait.
	 * @param activity
	 */
	public void ScreensetOrientation (Context activity) {
		// Phones and tablets both request sensor portrait; failures are ignored.
		if(!APPMethods.isTablet(activity)) {
			 try{
		            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);          
		        }catch(Exception e){}
		} else {
           try{
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);          
	        }catch(Exception e){}
		}
	}


	public void beForeGoBacktToHome() {}
	public void goBackToHome ( final Context context ) {
		// Stores the context in Hcontext, which the menu, call dialog and ActivityCountEnd all
		// read, so this should run before they are used.
		Hcontext = context;
		ImageView btn = (ImageView) findViewById(R.id.btn_go_homepage);
		btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				beForeGoBacktToHome();
				// Clears the task and makes the main screen its root before starting it.
				Intent activi = new Intent ( context, RalriRixAndroid.class);
				activi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				activi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activi.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(activi);

			}
		});
		// Orientation is set each time the home button is wired.
		ScreensetOrientation(context);
	}


	/**
	 * Returns to the main screen when the current task holds no other activity.
	 */
	public void ActivityCountEnd () {
		if(actM == null)
			actM = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// Reads the activity count of the most recent running task; one or zero means this
			// screen is the last one, so the main screen is started through Hcontext.
			int iNumActivity = actM.getRunningTasks(1).get(0).numActivities;
			if(iNumActivity == 1||iNumActivity == 0) {
				Intent activi = new Intent ( Hcontext, RalriRixAndroid.class);
				activi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				activi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activi.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Hcontext.startActivity(activi);
			}
		}


}
