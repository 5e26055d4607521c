/*
 * Shows a pending transaction for the user to accept or deny, and passes the choice to the SDK
 * manager held in the shared AppData singleton. On each resume it picks one of two layouts from
 * the confirmation type, renders the display text through prepareText, which turns backslash tags
 * into Android spans, and starts a three-minute countdown. A background thread posts the remaining
 * time to the UI, while a Handler runnable denies the transaction once the time is up. Both work
 * from appTransactionStartTime and appTransactionDuration, and the static bCounter flag stops a
 * second countdown from starting while one runs. The back key and the timeout both deny by
 * clicking the deny button, so they take the same path through the click listener as a real tap.
 */
package com.soltatec.vakifbankandroid;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.util.D;
import com.selrira.midapp.astdemo.util.SysUtils;
import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a transaction to the user, who can accept or deny it.
 */
public class TransactionActivity extends Activity {
	
	/**
	 * Singleton of application data
	 */
	private AppData             appData          = AppData.INSTANCE;
	
	/**
	 * Singleton of application configuration data
	 */
	private AppConfigData       appConfigData    = AppConfigData.INSTANCE;
	
	/**
	 * Singleton of methods class
	 */
	private Methods             methods          = Methods.INSTANCE;
	
	/**
	 * The start time of the transaction as unix time stamp in milliseconds
	 */
	private long                appTransactionStartTime;
	
	/**
	 * The remaining duration of the transaction in seconds
	 */
	private long                appTransactionDuration;
	
	/**
	 * The device type from the SDK
	 */
	private AstDeviceType       deviceType; 
	
	/**
	 * The display data
	 */
	private String              displayText;
	
	/**
	 * Registers this activity in the application's activity list
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appData.appActivityList.add(this);
	}
	
	@Override
	protected void onDestroy() {
		// Removes the pending timeout check so the runnable cannot click the deny button of a
		// destroyed activity.
		handler.removeCallbacks(transactionTimeoutCounter);
		super.onDestroy();
	}
	
	/**
	 * This method draw the view.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// This log uses the tag left from the previous screen, because appData.ID is only updated
		// on the next line.
		D.debug(1, appData.ID + "onResume - App status: " + appData.appState, null);
		
		appData.ID = D.getTag(this);
		appData.queueCallbacks = true;
		
		methods.cancelInactivityTimeout();
		
		// With changeView false, leaving now counts as leaving the app, so onUserLeaveHint saves
		// state and closes the activities.
		appData.changeView = false;
		
		try {
			MidAppDialogAlert.setActivity(this);
			
			// In confirmation-required mode the user decides here with the accept and deny
			// buttons. Otherwise a layout without buttons is shown, the device type is forced to
			// MIDENTITY and the state becomes HARDWARE_DISPLAY_MESSAGE.
			if (appData.mConfirmationType == AstConfirmationType.CONFIRMATION_REQUIRED.getKey()) {
				
				setContentView(R.layout.transaction);
				deviceType = appData.appDeviceType;
				// header font
				TextView headerTextView = (TextView) findViewById(R.id.tvhead);
				APPMethods.setDoxBoldStyle(headerTextView);

				// text font
				TextView textView = (TextView) findViewById(R.id.text);
				APPMethods.setDoxBoldStyle(textView);

				// progress text font
				TextView tvwBalance = (TextView) findViewById(R.id.progress_text);				
				APPMethods.setDoxBoldStyle(tvwBalance);

				// keep on
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
				// prepareText reads displayText, so it has to be set before the call on the next
				// line.
				displayText = appData.appDisplayData;
				textView.setText(prepareText());
				
				Button btnAccept = (Button) findViewById(R.id.btn_accept);
				Button btnDeny = (Button) findViewById(R.id.btn_deny);
				
				// Both buttons share one listener, which tells them apart by view id.
				btnAccept.setOnClickListener(btnListenerTransaction);
				btnDeny.setOnClickListener(btnListenerTransaction);

				
				 // BUTTON FONT
		         APPMethods.setDoxBoldStyleForButtonText(btnAccept);
		         APPMethods.setDoxBoldStyleForButtonText(btnDeny);
				
			} else {
				
				setContentView(R.layout.transaction_no_confirm);
				
				deviceType         = AstDeviceType.MIDENTITY;
				appData.activeDevice = 1;
				appData.appState     = MidAppConst.AppState.HARDWARE_DISPLAY_MESSAGE;
				
				// Without a hardware timer the text_split view is hidden; with one, the state
				// moves straight on to SENDING_TRANSACTION.
				if (appData.hardwareTransactionTimer == null) {
					findViewById(R.id.text_split).setVisibility(View.GONE);
				} else {
					appData.appState = MidAppConst.AppState.SENDING_TRANSACTION;
				}
			}
			
			//If certificate read only reasons exist, set icon when loading the view
			if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both && !appData.messageQueue.isEmpty()) {
				methods.showReadOnlyNotification();
			}
			
			int transactionTime;
			// Only VIRTUALDEVICE uses appTransactionTime; every other type, including the
			// MIDENTITY set above, uses hardwareTransactionTime.
			if (deviceType == AstDeviceType.VIRTUALDEVICE) {
				transactionTime = appData.appTransactionTime;
			} else {
				transactionTime = appData.hardwareTransactionTime;
			}
			
			// A zero time leaves the progress bar and text as the layout defines them, but the
			// countdown below still starts with its own fixed 180 seconds.
			if (!(transactionTime == 0)) {
				ProgressBar pBarTrns = (ProgressBar) findViewById(R.id.progress_bar);
				pBarTrns.setMax(transactionTime);
				
				String tmpStr = getResources().getString(R.string.dlg_trn_progress_text);
				String progTxt = String.format(tmpStr, transactionTime );
				SysUtils.setViewText(this, R.id.progress_text, progTxt);
				pBarTrns.setProgress(0);
			}
			
			// This does nothing while a countdown is already running, because bCounter is still
			// false then.
			timerTransactionCounter();
			
			// The flag is used up here: the notification is skipped once if it was already given,
			// and the flag is reset so the next resume notifies again.
			if (appData.appAlreadyNotified == false) {
				methods.notifyUser();
			}
			appData.appAlreadyNotified = false;
		} catch (Exception e) {
			D.debug( 4, appData.ID, e );
		}
		
		// Cleared after the screen is built, whether or not an exception was caught above.
		appData.btnClicked = false;
	}

	/**
	 * This method check the state and if necessary save the app state.
	 */
	@Override
	public void onUserLeaveHint() {
		// When changeView is true the leave is expected and nothing is saved. Otherwise the app
		// saves its state, marks the disconnect as made by the user and closes its activities.
		if (appData.changeView == false) {
			methods.appSaveState();
			appData.disconnectByUser = true;
			methods.closeActivities();
		}
	}

	/**
	 * Update the view if the rotation arise, to set the right layout
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-runs the whole onResume so the layout for the new orientation is inflated and filled
		// again. The countdown is not restarted while bCounter is false.
		onResume();
	}
	
	/**
	 * Pause function
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		// A zero duration makes the countdown thread leave its loop on its next tick (rest 0,
		// counter -1). That also sets bCounter back to true, so the next onResume starts a fresh
		// three-minute countdown.
		appTransactionDuration = 0;
		
		// With the screen off the transaction is dropped: state is saved, the timer is cancelled
		// and the app is restarted with appInitAfterLogout set.
		if (pm.isScreenOn() == false) {
			methods.appSaveState();
			methods.cancelTransactionTimer(deviceType);
			appData.appInitAfterLogout = true;
			methods.restartApp(false);
		}
	}
	
	/**
	 * We have to catch the back button. The user should leave only with a cancel transaction.
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )	{
		boolean rv = true;

		// Back is always consumed, since rv stays true, and is turned into a denial.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			D.debug(1, appData.ID +"onKeyDown: we are in WEB, ignore if appWebView is not null",null);
			cancelTransaction();
		} else {
			rv = super.onKeyDown(keyCode, event);
		}
		
		return rv;
	}
	
	/**
	 * Cancel the transaction, press the button btn_deny
	 */
	private void cancelTransaction() {
		Button btnDeny = null;
		
		// The deny button exists only in the confirmation-required layout. In the other mode
		// btnDeny stays null, so back and the timeout send nothing.
		if (appData.mConfirmationType == AstConfirmationType.CONFIRMATION_REQUIRED.getKey()) {
			btnDeny = (Button) findViewById(R.id.btn_deny);
		}
		
		if (btnDeny != null) {
			// performClick runs btnListenerTransaction with the deny view, so the same guards and
			// SDK call apply as for a real tap.
			btnDeny.performClick();
		}
	}
	
	private View.OnClickListener btnListenerTransaction = new View.OnClickListener() {
		
		/**
		 * Here is checked which button the user have clicked. If the user have clicked on accept,
		 * it will send a transaction, otherwise a cancel transaction.
		 */
		public void onClick(View v) {
			
			try {
				// Both buttons must still be enabled. The first click disables them, so any later
				// click, timeout or back press only logs.
				if(findViewById(R.id.btn_accept).isEnabled() && findViewById(R.id.btn_deny).isEnabled() == true){
					
					findViewById(R.id.btn_deny).setEnabled(false);
					findViewById(R.id.btn_accept).setEnabled(false);
					
					boolean accept = false;
					
					try {
						switch( v.getId() ) {
							case R.id.btn_accept: accept = true; break;
							default: break;
						}
						
						
						D.debug( 1, appData.ID +"transaction: " + accept, null );
						
						if ( appData.appSdkManager != null ) {
							appData.appSdkManager.sdkTransaction( accept, false );
						} else {
							D.debug( 1, appData.ID +"sdk manager is null", null );
							// Returning here still runs the finally block, so the timer is
							// cancelled while the buttons stay disabled.
							return;
						}
						appData.appState = MidAppConst.AppState.SENDING_TRANSACTION;
						appData.appProgressDlgText = getResources().getString(R.string.sending_transaction);
						
						try {
							// Any exception from the web view call is ignored, so the state change
							// above stands.
							MobilBankPhoneGap.cwv.sendJavascript("javascript:processState('Completed');");
						} catch (Exception e) {
						}

					} catch (Exception e) {
						D.debug( 4, appData.ID, e );
					} finally {
						// Runs on every path once the buttons are disabled, including exceptions
						// and the null-manager return.
						methods.cancelTransactionTimer(deviceType);
					}
				}else{
					D.debug( 1, appData.ID +"button transaction clicked again", null );
				}
			} catch (Exception e) {
				D.debug( 4, appData.ID, e );
			}
		}
	};
	
	/**
	 * Static, so it is shared by all instances: false while a countdown thread runs, true when
	 * none does.
	 */
	public static Boolean bCounter = true;
	private static final long TRANSACTION_TIMEOUT_MS = 180 * 1000L; // 3 minutes
	private String text = "";
	/**
	 * Static and reassigned at each countdown start, so the thread writes to the progress text
	 * found at that time.
	 */
	private static TextView txt;
	private Handler handler = new Handler();
	
	/**
	 * Starts at most one countdown at a time. A background thread ticks once a second and posts
	 * the formatted time to the UI, while the handler schedules the timeout check.
	 */
	protected void timerTransactionCounter() {
		if(bCounter){
			bCounter = false;
			appTransactionStartTime = System.currentTimeMillis();
			appTransactionDuration = 180; // 3 minutes
			
			txt = (TextView) findViewById(R.id.progress_text);
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						while (true) {
							// rest is the value before the decrement, so the display runs from 180
							// down to 2. The loop exits when the counter reaches 0, after about
							// 179 seconds.
							final long rest = appTransactionDuration--;
							if (appTransactionDuration <= 0) {
								bCounter = true;
								break;
							}
							
							long min, sec;
							String sadd;
							
							String tmpStr = getResources().getString(R.string.dlg_trn_progress_text);
							text = String.format(tmpStr, rest );
							
							// min holds the seconds part and sec the whole minutes. For rest =
							// 125, min = 5 and sec = 2, and the zero padding gives "2:05".
							min = rest % 60;
							sec = ((rest-min)/60);
							sadd = "";
							
							if (min < 10)
								sadd = "0";
													
							text = getResources().getString(R.string.dlg_trn_progress_text_without) + " " + sec + ":" + sadd + min;
							
							// Views may only be changed on the UI thread, so the update is posted
							// to the handler created with this activity.
							handler.post(new Runnable() {
								@Override
								public void run() {
									txt.setText(text);
								}
							});
							sleep(1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
			// This check is scheduled on the UI thread and runs once the timeout has elapsed.
			handler.removeCallbacks(transactionTimeoutCounter);
			// Fires 180 000 ms after the countdown start recorded above.
			handler.postDelayed(transactionTimeoutCounter, TRANSACTION_TIMEOUT_MS);
						
		}
	}
	
	/**
	 * This runnable control the timeout. It checks if the transaction timeout duration
	 * is greater than the time that the user spend for this transaction. If that is the case
	 * this timer cancel the transaction.
	 */
	private Runnable transactionTimeoutCounter = new Runnable() {
		public void run() {
			
			D.debug(1, appData.ID + "transactionTimeoutCounter",null);
			
			try {
				long iTime=0;
				// Elapsed time since the countdown began. A run that comes early re-posts itself
				// for the rest, e.g. after 179 500 ms it waits another 500 ms.
				iTime = (System.currentTimeMillis() - appTransactionStartTime);
				
				if ( iTime >= TRANSACTION_TIMEOUT_MS ) 
					cancelTransaction();
				else
					handler.postDelayed(this, TRANSACTION_TIMEOUT_MS - iTime);
				
			} catch( Exception e) {
				D.debug( 4, appData.ID, e );
			}
		}
	};
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Turns displayText into a styled string: tag sequences are stripped, remembered with their
	 * positions in the clean text, then replayed as spans. \b; and \i; mark bold and italic; \cX;,
	 * \CX; and \sX; set text color, background and size; \vX; is a line break. X is one hex digit
	 * that indexes a MidAppConst table.
	 */
	private SpannableString prepareText() {
		
		// Erzeugen eines regulaeren Ausdrucks zur Filterung der Tags
		Pattern p = Pattern.compile("\\\\{1}[c,C,s]{1}[0,1,2,3,4,5,6,7,8,9,A,B,C,D,E,F]{1};{1}|\\\\{1}[b,i]{1};{1}");
		Pattern lineBreakPattern = Pattern.compile("\\\\{1}[v]{1}[0,1,2,3,4,5,6,7,8,9,A,B,C,D,E,F]{1};{1}");

		String htmlText = displayText;
		String tempText;
		
		// Erzeugen einer TreeMap fuer die Erkennung der Styletags
		TreeMap<Integer, String> m = new TreeMap<Integer, String>();
		
		// \n; becomes a real newline and \; is dropped before the tag search, so neither is taken
		// for a tag.
		if (htmlText.contains("\\n;")) // "Return" entfernen.
			htmlText = htmlText.replace("\\n;","\n");
		
		if (htmlText.contains("\\;")) // end of display string filtern.
			htmlText = htmlText.replace("\\;","");
		
		// Filtert alle \v probleme raus und fuegt pro \v stelle 2 "Enter" ein.
		Matcher matcher = lineBreakPattern.matcher(htmlText);
		int i = 0;
			while (matcher.find())
			{
				int start = matcher.start();
				// Each four-character \vX; is replaced by two newlines, so every earlier match
				// shortens the text by 2. For "ab\v1;cd\v2;" the matches at 2 and 8 are stored as
				// 2 and 6, where the breaks start in "ab\n\ncd\n\n".
				start = start - i;
				String append = new String(htmlText.substring(matcher.start(), matcher.end()));
				
				m.put(start,append);
				i=i+2;
		}
		tempText = matcher.replaceAll("\n\n");
		htmlText = tempText;
		
		matcher = p.matcher(htmlText);
		
		// Search. Append tags to TreeMap
		while (matcher.find())
		{
			String append = new String(htmlText.substring(matcher.start(), matcher.end()));
			
			// These positions still count the other tags in front of them; the offsets are
			// corrected when the map is read below.
			m.put(matcher.start(), append);
		}
			
		// Filtert alle Tags aus dem String und speichert das Ergebnis in tempText
		tempText = matcher.replaceAll("");
		htmlText = tempText;
		
		// Array Liste zum setzen der Formatierung
		ArrayList<Integer> positionArray = new ArrayList<Integer>(); 
		ArrayList<String> tagArray = new ArrayList<String>();

		// Erkennet die Position und das Tag aus der TreeMap
		Set<Entry<Integer, String>> set = m.entrySet();
		Iterator<Entry<Integer, String>> ite2 = set.iterator();
		Entry<Integer, String> me;
		
		int dif = 0;
        
        while(ite2.hasNext())
        {            
            me = ite2.next();
            
            // The TreeMap yields tags in text order, so dif is the length of all removed tags
            // before this one. For "\b;Hi\i;yo", the \i; found at 5 becomes 5 - 3 = 2 in "Hiyo".
            positionArray.add(me.getKey() - dif);
            tagArray.add(me.getValue());
            
            // \v tags are not subtracted because their two newlines stay in the text.
            if (!me.getValue().startsWith("\\v"))
            	dif = dif + me.getValue().length();
        }
        
        // Forced Font
         SpannableString formatString = new SpannableString(htmlText);
         // Every character first gets the size at index 0, in dip units, and the first font
         // family, so the tag spans only change what differs.
         formatString.setSpan(new AbsoluteSizeSpan(MidAppConst.DISPLAY_FONT_SIZES[0],true),0, htmlText.length(), 0);
         Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/"+MidAppConst.FONT_FAMILY[0]);
         formatString.setSpan(new CustomTypefaceSpan("sans-serif", tf), 0, htmlText.length(), 0);

        
        // Formatiert den String 
		for(i = 0;i<positionArray.size();i++){
			
			// An italic span runs to the next \b; or \i;, or to the end of the text. A following
			// \i; is marked CLOSED, which matches no branch, so it ends the span instead of
			// opening a new one. A \b; ends the span and still opens bold.
			if( tagArray.get(i).equals("\\i;")){
				
				int stopIndex = formatString.length();
				int j=i+1;
				while ((j<tagArray.size()) && !(tagArray.get(j).equals("\\b;") || tagArray.get(j).equals("\\i;"))){
					j++;
				}
				if(j<tagArray.size()){
					stopIndex = positionArray.get(j);
					if(tagArray.get(j).equals("\\i;")){
						tagArray.set(j, "CLOSED");
					}
				}				
				
				formatString.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.ITALIC), 
						             positionArray.get(i), stopIndex, 0);
			} else
			if( tagArray.get(i).equals("\\b;")){
				
				int stopIndex = formatString.length();
				int j=i+1;
				while ((j<tagArray.size()) && !(tagArray.get(j).equals("\\b;") || tagArray.get(j).equals("\\i;"))){
					j++;
				}
				if(j<tagArray.size()){
					stopIndex = positionArray.get(j);
					// Bold pairs the same way: the next \b; is closed, while an \i; ends bold and
					// starts italic.
					if(tagArray.get(j).equals("\\b;")){
						tagArray.set(j, "CLOSED");
					}
				}					
				
				formatString.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 
						             positionArray.get(i), stopIndex, 0);			
				
			} else
          if( tagArray.get(i).startsWith("\\s")){
				
				String prevTag = tagArray.get(i);
				
				// The hex digit after \s is read with Integer.decode, e.g. \sA; gives 10 and so
				// the size at index 10. The span runs to the end of the text.
				formatString.setSpan(new AbsoluteSizeSpan(MidAppConst.DISPLAY_FONT_SIZES[Integer.decode(String.valueOf("0x"+prevTag.charAt(2)))],true)
						                        , positionArray.get(i), htmlText.length(), 0);
				
			} else
			if( tagArray.get(i).startsWith("\\f")){
				
				String prevTag = tagArray.get(i);
				
				// Picks a font file from FONT_FAMILY by the tag's hex digit and applies it up to
				// the end of the text.
				Typeface tfTemp = Typeface.createFromAsset(getAssets(), 
						                                   "fonts/"+MidAppConst.FONT_FAMILY[Integer.decode(String.valueOf("0x"+prevTag.charAt(2)))]);
				formatString.setSpan(new CustomTypefaceSpan("sans-serif", tfTemp), 
						             positionArray.get(i), htmlText.length(), 0);
			} else
				if( tagArray.get(i).startsWith("\\c")){
					
					String prevTag = tagArray.get(i);
					
					// Text color, and background color in the next branch, run from the tag to the
					// end of the text, indexed by the tag's hex digit.
					formatString.setSpan(new android.text.style.ForegroundColorSpan(MidAppConst.DISPLAY_FONT_COLORS[Integer.decode(String.valueOf("0x"+prevTag.charAt(2)))]), 
							             positionArray.get(i), htmlText.length(), 0);
				} else
					if( tagArray.get(i).startsWith("\\C")){
						
						String prevTag = tagArray.get(i);
						
						formatString.setSpan(new BackgroundColorSpan(MidAppConst.DISPLAY_BACKGROUND_COLORS[Integer.decode(String.valueOf("0x"+prevTag.charAt(2)))])
								                                    , positionArray.get(i), htmlText.length(), 0);
					} else
						if( tagArray.get(i).startsWith("\\v")){
							
							String prevTag = tagArray.get(i);
							int pos = positionArray.get(i);
							// The size span covers only the two newlines that replaced the \v tag,
							// so the table value sets the height of that break.
							formatString.setSpan(new AbsoluteSizeSpan(MidAppConst.DISPLAY_LINE_BREAKS[Integer.decode(String.valueOf("0x"+prevTag.charAt(2)))],true)
									                                			                 , pos, pos+2, 0);
						}
		}
		
		return formatString;
	}
}
