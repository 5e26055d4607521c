/*
 * Shows one message written with inline formatting tags, with an accept button, and on accept
 * works through the shared message queue one entry at a time. onResume builds the layout and reads
 * the tagged text from the launching intent. onWindowFocusChanged turns that text into styled text
 * through prepareText and then hyphenates words split across lines. Pressing accept finishes the
 * last tracked activity. It then sends the next queued bundle to a transaction screen, a PIN
 * activation step or a new copy of this screen, or, when the queue is empty, retries a pending SDK
 * request. All cross-screen state is kept in the shared AppData, AppConfigData and Methods
 * singletons.
 */
package com.soltatec.vakifbankandroid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.util.D;
import com.selrira.midapp.astdemo.util.SysUtils;
import com.ralririx.mobile.R;
import com.soltatec.vakifbankandroid.MidAppConst.AppState;
import com.soltatec.vakifbankandroid.MidAppConst.AppTask;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DisplayMessageActivity extends Activity {

	private TextView textView;
	/**
	 * Raw message text from the DISPLAY_DATA extra, still holding its backslash formatting tags;
	 * prepareText parses it again on every focus change.
	 */
	private String displayText;
	/**
	 * Shared singletons: this activity reads and writes their fields instead of keeping its own
	 * state, so any other code using the same instances sees these changes.
	 */
	private AppData appData = AppData.INSTANCE;
	private AppConfigData appConfigData = AppConfigData.INSTANCE;
	private Methods methods = Methods.INSTANCE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adds this screen to the shared activity list and clears the pending messageBundle before
		// onResume builds the layout.
		this.appData.appActivityList.add(this);
		this.appData.messageBundle = null;
		// Only the SMARTPHONE device_type resource locks the screen to portrait; any other value
		// keeps the default orientation handling.
		if (getResources().getString(R.string.device_type).equals("SMARTPHONE"))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	public void onResume() {

		super.onResume();		
		// This log line still carries the previous screen's ID, because appData.ID is only updated
		// on the next line.
		D.debug(1, this.appData.ID + "onResume - App status: " + this.appData.appState, null);		

		this.appData.ID = D.getTag(this);
		// These flags mark a message as on screen and stop the inactivity timeout while it waits
		// for the user. changeView is reset so that leaving this screen counts as the user leaving
		// until the accept listener starts a new screen.
		this.appData.queueCallbacks = true;
		this.appData.appMessageIsShown = true;
		this.methods.cancelInactivityTimeout();
		this.appData.changeView = false;	

		try {
			MidAppDialogAlert.setActivity(this);

			// Because the layout is set here, every onResume rebuilds the view and re-reads the
			// intent extras, including the call from onConfigurationChanged.
			setContentView(R.layout.display_message);
			this.textView = (TextView)findViewById(R.id.text);

			// show the read-only notification while further messages are queued
			if (this.appConfigData.cfgCertificatePolicy == CertificatePolicy.both && !this.appData.messageQueue.isEmpty()) {
				this.methods.showReadOnlyNotification();
			}

			// set activity text
			Intent intent = getIntent();
			this.displayText = intent.getStringExtra("DISPLAY_DATA");
			SysUtils.setViewText(this, R.id.display_message_title, intent.getStringExtra("MESSAGE_TYPE"));

			// register listener for the accept button
			final Button btnAccept = (Button) findViewById(R.id.btn_accept);
			btnAccept.setOnClickListener(this.btnListenerDisplayMessage);
		} catch (Exception e) {
			// Any failure while building the screen is only logged at level 4; the activity stays
			// open with whatever parts were set up before the exception.
			D.debug(4, this.appData.ID, e);
		}

	}
	
	/////////////////////////////////////////////////////////////////////////
	/**
	 * Listener for the accept button
	 */
	///////////////////////////////////////////////////////////////////////// 
	private View.OnClickListener btnListenerDisplayMessage = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// delete from activity list
			DisplayMessageActivity.this.methods.getLastActivity().finish();
			// The last tracked activity is finished and then removed from the shared list. Later
			// getLastActivity calls in this listener start their intents from whichever activity
			// is then last in that list.
			DisplayMessageActivity.this.methods.removeActivity(DisplayMessageActivity.this.methods.getLastActivity());

			// message queue is not empty -> try to process the next messages
			if (!DisplayMessageActivity.this.appData.messageQueue.isEmpty()) {

				// The queue is read first-in first-out: the head bundle is taken and removed
				// before it is dispatched.
				Bundle messageBundle = DisplayMessageActivity.this.appData.messageQueue.get(0);
				DisplayMessageActivity.this.appData.messageQueue.remove(0);

				// set correct device and message type

				String device = messageBundle.getString("DEVICE");
				// A missing DEVICE extra is handled like any non-virtual device (MIDENTITY,
				// activeDevice 1); only the exact VIRTUALDEVICE name selects activeDevice 0.
				if (device != null) {
					if (device.equals(AstDeviceType.VIRTUALDEVICE.name())) {
						DisplayMessageActivity.this.appData.activeDevice = 0;
						DisplayMessageActivity.this.appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
					} else {
						DisplayMessageActivity.this.appData.activeDevice = 1;
						DisplayMessageActivity.this.appData.appDeviceType = AstDeviceType.MIDENTITY;
					}
				} else {
					DisplayMessageActivity.this.appData.appDeviceType = AstDeviceType.MIDENTITY;
					DisplayMessageActivity.this.appData.activeDevice = 1;
				}

				// QUEUE_PRIORITY selects the branch below, and for priorities 1 and 2 the
				// confirmation type is taken from CONFIRMATION_TYPE. A priority outside 1 to 4
				// matches no case, so that bundle is dropped and nothing new is shown.
				int messageType = messageBundle.getInt("QUEUE_PRIORITY");
				int confirmationType = messageBundle.getInt("QUEUE_TYPE");
				if (messageType == 1 || messageType == 2) {
					confirmationType = messageBundle.getInt("CONFIRMATION_TYPE");
				}

				// process the queued message depending on its priority
				switch (messageType) {

				// calling confirmation callback again
				case 1:
				case 2:

					// Only confirmation type 0 from a known device with queue type 1 (a PIN request)
					// goes to the app password screen, step 3, and sets the state to LOGGED_IN;
					// everything else opens TransactionActivity.
					if (confirmationType == 0
							&& device != null && messageBundle.getInt("QUEUE_TYPE") == 1) {

						// changeView is set before each startActivity so that onUserLeaveHint does
						// not treat the switch to the new screen as a user disconnect and close
						// the activities.
						DisplayMessageActivity.this.appData.changeView = true;
						Intent mobileSignatureActivationStep2Intent = new Intent(DisplayMessageActivity.this.methods.getLastActivity(), MobileSignatureActivationStep3.class);
						DisplayMessageActivity.this.methods.getLastActivity().startActivity(mobileSignatureActivationStep2Intent);
						DisplayMessageActivity.this.appData.appState = AppState.LOGGED_IN;

					} else {
						// start transaction activity and display data
						if (device == null) {
							// Without a DEVICE extra the transaction is shown as a hardware
							// confirmation, and the bundle's DISPLAY_DATA is not copied into
							// appDisplayData.
							DisplayMessageActivity.this.appData.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();
							DisplayMessageActivity.this.appData.changeView = true;
							Intent intent = new Intent(DisplayMessageActivity.this.methods.getLastActivity(), TransactionActivity.class);
							DisplayMessageActivity.this.methods.getLastActivity().startActivity(intent);

						} else {

							// No extras are put on this intent; the display data and confirmation
							// type are passed only through the shared appData fields.
							DisplayMessageActivity.this.appData.appDisplayData = messageBundle.getString("DISPLAY_DATA");
							DisplayMessageActivity.this.appData.mConfirmationType = messageBundle.getInt("CONFIRMATION_TYPE");
							D.debug(1, DisplayMessageActivity.this.appData.ID + "Display Data: '" + DisplayMessageActivity.this.appData.appDisplayData + "'", null);

							try {
								DisplayMessageActivity.this.appData.changeView = true;
								Intent intent = new Intent(DisplayMessageActivity.this.methods.getLastActivity(), TransactionActivity.class);
								DisplayMessageActivity.this.methods.getLastActivity().startActivity(intent);
							} catch (Exception ex) {
								D.debug(4, DisplayMessageActivity.this.appData.ID, ex);
							}
						}

					}

					break;

				case 3:
				case 4:

					if (device == null) {
						DisplayMessageActivity.this.appData.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();
						DisplayMessageActivity.this.appData.changeView = true;
						Intent intent = new Intent(DisplayMessageActivity.this.methods.getLastActivity(), TransactionActivity.class);
						DisplayMessageActivity.this.methods.getLastActivity().startActivity(intent);
					} else {
						// Here DEVICE must be the exact name of an AstDeviceType constant, or
						// valueOf throws IllegalArgumentException, which this listener does not
						// catch.
						DisplayMessageActivity.this.appData.appDeviceType = AstDeviceType.valueOf(messageBundle.getString("DEVICE"));
						
						// While a ChangePinActivity is available, the state records a failed PIN
						// change for the current device type. The empty-queue branch below uses
						// that state to retry sdkPinChangeRequest.
						if(DisplayMessageActivity.this.methods.activityAvailable("ChangePinActivity")) {
							if(DisplayMessageActivity.this.appData.appDeviceType == AstDeviceType.VIRTUALDEVICE) {
								DisplayMessageActivity.this.appData.appState = AppState.SOFTWARE_PIN_CHANGE_FAILED;
							} else {
								DisplayMessageActivity.this.appData.appState = AppState.HARDWARE_PIN_CHANGE_FAILED;
							}
						}

						// show the queued message
						String displayData1 = messageBundle.getString("DISPLAY_DATA");
						String message_type1 = messageBundle.getString("MESSAGE_TYPE");

						// The queued message is shown by opening a new DisplayMessageActivity with
						// the DISPLAY_DATA and MESSAGE_TYPE extras that onResume reads, so each
						// accept press uses up one queued bundle in turn.
						Intent intent1 = new Intent(DisplayMessageActivity.this.methods.getLastActivity(), DisplayMessageActivity.class);
						intent1.putExtra("DISPLAY_DATA", displayData1);
						intent1.putExtra("MESSAGE_TYPE", message_type1);
						D.debug(1, DisplayMessageActivity.this.appData.ID + "Display Data: '" + displayData1 + "'", null);

						DisplayMessageActivity.this.appData.changeView = true;

						DisplayMessageActivity.this.methods.getLastActivity().startActivity(intent1);                	  
					}

					break;

				}
			} else {

				// message queue is empty
				if ((DisplayMessageActivity.this.appData.appState == AppState.SOFTWARE_PIN_CHANGE_FAILED || DisplayMessageActivity.this.appData.appState == AppState.HARDWARE_PIN_CHANGE_FAILED)
						&&  DisplayMessageActivity.this.methods.activityAvailable("ChangePinActivity")) {
					
					// call sdkPinChangeRequest() again
					try {
						// This branch is reached once the queue is empty after a failed PIN change
						// with ChangePinActivity still available. messageBundle is cleared before
						// the request is sent again, and any exception from the SDK call is only
						// logged.
						DisplayMessageActivity.this.appData.messageBundle = null;
						DisplayMessageActivity.this.appData.appSdkManager.sdkPinChangeRequest();
					} catch (Exception ex) {
						D.debug(4, DisplayMessageActivity.this.appData.ID, ex);
					}

				} else if (methods.activityAvailable("DeviceNameActivity") && DisplayMessageActivity.this.appData.appTask == AppTask.DEVICE_NAME) {

					// call sdkDoSetPropertyRequest() again
					try {
						// Same retry pattern for the device name task: it needs both a
						// DeviceNameActivity reported by activityAvailable and appTask set to
						// DEVICE_NAME.
						DisplayMessageActivity.this.appData.messageBundle = null;                	  
						DisplayMessageActivity.this.appData.appSdkManager.sdkDoSetPropertyRequest();                	  
					} catch (Exception ex) {
						D.debug(4, DisplayMessageActivity.this.appData.ID, ex);
					} 	

				} else {
					// This ends the message sequence: appMessageIsShown, set in onResume, is
					// cleared. Under the both policy, the notification view of the activity now
					// last in the list is hidden if that layout has one.
					DisplayMessageActivity.this.appData.appMessageIsShown = false;

					// hide the notification view
					if (DisplayMessageActivity.this.appConfigData.cfgCertificatePolicy == CertificatePolicy.both) {
						if(DisplayMessageActivity.this.methods.getLastActivity().findViewById(R.id.notification) != null){
							DisplayMessageActivity.this.methods.getLastActivity().findViewById(R.id.notification).setVisibility(View.GONE);
						}
					}

				}
			}
		}
	};

	@Override
	public void onPause() {

		super.onPause();

		// Only a pause caused by the screen turning off saves state, sets appInitAfterLogout and
		// restarts the app; a pause with the screen on leaves everything as it is.
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		if (!powerManager.isScreenOn()) {
			this.methods.appSaveState();
			this.appData.appInitAfterLogout = true;
			this.methods.restartApp(false);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
    	// Rebuilds the screen for the new configuration by running the onResume setup again, which
    	// resets the layout, the accept listener and the flags.
    	onResume();
    	
	}

	@Override
	public void onUserLeaveHint() {

		// Leaving by the user's choice, such as pressing Home, counts as a disconnect and closes
		// the tracked activities; a screen change started by the accept listener sets changeView
		// first and so is skipped.
		if (!this.appData.changeView) {

			this.appData.disconnectByUser = true;

			this.methods.closeActivities();
		}

	}	

	/////////////////////////////////////////////////////////////////////////
	/**
	 * Disables the back button.
	 * @param keyCode	Receives key code
	 * @param event		Receives button event
	 * @return			true if event was used, false if not
	 */
	/////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Consuming KEYCODE_BACK means the message can only be dismissed through the accept
		// button, which is also what advances the queue.
		return (keyCode == KeyEvent.KEYCODE_BACK) ? true : super.onKeyDown(keyCode, event); 
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// Runs on every focus change, gain or loss. It starts again from prepareText each time, so
		// hyphens added by an earlier call do not build up.
		ArrayList<String> textArray;

		// get displayed text
		SpannableStringBuilder bld = new SpannableStringBuilder(this.prepareText());
		this.textView.setText(bld);

		// Splits the laid-out text into its visual lines: each getLineEnd offset closes one
		// substring, so textArray holds the lines in order and their lengths add up to the whole
		// text.
		String tmpText = this.textView.getText().toString();
		int start = 0;
		int end;

		textArray = new ArrayList<String>();

		for (int i = 0; i < this.textView.getLineCount(); i++) {
			end = this.textView.getLayout().getLineEnd(i);
			textArray.add(tmpText.substring(start, end));
			start = end;
		}

		String lastCharacter = "";
		int pos = 0;
		// A hyphen goes on every line except the last whose final character is a word character
		// (letter, digit or underscore). Lines ending in a space or punctuation get none. Example:
		// for lines "abcd" and "ef", pos reaches 4, the hyphen goes in at 3, and pos moves to 5,
		// so the next line's end lands at 7.
		for (int i = 0; i < textArray.size(); i++) {
			if (textArray.get(i).length() > 0) {
				lastCharacter = String.valueOf(textArray.get(i).charAt(textArray.get(i).length() - 1));
				// pos is the end of the current line in bld, counting hyphens already inserted
				// in this pass.
				pos = pos + textArray.get(i).length();
				if (lastCharacter.matches("\\w")) {
					if (i != (textArray.size() - 1)) {
						// Inserting at pos - 1 puts the hyphen before the line's last character
						// in bld.
						bld.insert(pos - 1, "-", 0, 1);
						pos = pos + 1;
					}
				}
			}
		}
		this.textView.setText(bld);

		// A second pass repeats the split on the reflowed text, since the inserted hyphens can
		// move line breaks; it edits the same bld, so hyphens from the first pass stay in place.
		tmpText = this.textView.getText().toString();
		start = 0;

		textArray = new ArrayList<String>();

		for (int i = 0; i < this.textView.getLineCount(); i++) {
			end = this.textView.getLayout().getLineEnd(i);
			textArray.add(tmpText.substring(start, end));
			start = end;
		}

		lastCharacter = "";
		pos = 0;
		for (int i = 0; i < textArray.size(); i++) {
			if (textArray.get(i).length() > 0) {
				lastCharacter = String.valueOf(textArray.get(i).charAt(textArray.get(i).length() - 1));
				pos = pos + textArray.get(i).length();
				if (lastCharacter.matches("\\w")) {
					if (i != (textArray.size() - 1)) {
						bld.insert(pos - 1, "-", 0, 1);
						pos = pos + 1;
					}
				}
			}
		}
		this.textView.setText(bld);

	}

	/////////////////////////////////////////////////////////////////////////
	/**
	 * Format the text on the Display Message screen.
	 * @return			The formatted text
	 */
	/////////////////////////////////////////////////////////////////////////
	private SpannableString prepareText() {

		// regular expressions
		Pattern p = Pattern.compile("\\\\{1}[c,C,s,f]{1}[0,1,2,3,4,5,6,7,8,9,A,B,C,D,E,F]{1};{1}|" + "\\\\{1}[b,i]{1};{1}");
		// p matches four-character tags made of a backslash, a letter, a hex digit and a semicolon
		// (such as \c3; or \s2;), plus the three-character \b; and \i;. lineBreakPattern matches
		// \v with a hex digit and a semicolon.
		Pattern lineBreakPattern = Pattern.compile("\\\\{1}[v]{1}[0,1,2,3,4,5,6,7,8,9,A,B,C,D,E,F]{1};{1}");

		// displayText must be non-null here, because contains is called on it directly.
		String displayMessage = this.displayText;

		TreeMap<Integer, String> map = new TreeMap<Integer, String>();

		// convert "\n;" to "\n"
		if (displayMessage.contains("\\n;")) {
			// Literal backslash-n-semicolon sequences become real newlines, and
			// backslash-semicolon pairs are dropped, before any tag matching.
			displayMessage = displayMessage.replace("\\n;", "\n");	
		}
		// convert "\\;" to ""
		if (displayMessage.contains("\\;")) {
			displayMessage = displayMessage.replace("\\;", "");	
		}

		// format: [ Tag-Position : Tag ] - get tags
		Matcher lineBreakMatcher = lineBreakPattern.matcher(displayMessage);

		// Each \v tag has four characters but is replaced by the two-character "\n\n", so every
		// earlier line break moves later text left by 2. Subtracting position gives offsets in the
		// replaced string. Example: tags at 5 and 12 are stored at 5 and 10.
		int position = 0;
		int pos;
		String tag;

		while(lineBreakMatcher.find()) {
			pos = lineBreakMatcher.start() - position;
			tag = displayMessage.substring(lineBreakMatcher.start(), lineBreakMatcher.end());
			map.put(pos, tag);
			position = position + 2;
		}

		// replace all line break tags by two new lines
		displayMessage = lineBreakMatcher.replaceAll("\n\n");

		// get other tags
		Matcher m = p.matcher(displayMessage);
		// The other tags are matched in the text after line-break replacement, so their keys use
		// the same coordinates as the \v keys, and the TreeMap orders all tags by position.
		while(m.find()) {
			tag = displayMessage.substring(m.start(), m.end());
			map.put(m.start(), tag);
		}

		// replace the other tags (without line breaks)
		displayMessage = m.replaceAll("");

		ArrayList<Integer> positionArray = new ArrayList<Integer>();
		ArrayList<String> tagArray = new ArrayList<String>();
		int dif = 0;

		// Turns each tag position into an offset in the fully stripped text: dif adds up the
		// lengths of the removed tags before it. \v tags add nothing, because their "\n\n"
		// replacement stays in the text. Example: "ab\b;cd\i;ef" stores \b; at 2 and \i; at 7,
		// becomes "abcdef", and the positions become 2 and 4.
		for(Map.Entry<Integer, String> entry : map.entrySet()){
			positionArray.add(entry.getKey() - dif);
			tagArray.add(entry.getValue());
			if (! entry.getValue().startsWith("\\v")) {
				dif = dif + entry.getValue().length();
			}           
		}

		SpannableString formatString = new SpannableString(displayMessage);

		// format the text for use in the "TextView" text - basic: default size and font type
		formatString.setSpan(new AbsoluteSizeSpan(MidAppConst.DISPLAY_FONT_SIZES[0], true), 0, displayMessage.length(), 0);
		Typeface defaultTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + MidAppConst.FONT_FAMILY[0]);
		formatString.setSpan(new CustomTypefaceSpan("sans-serif", defaultTypeface), 0, displayMessage.length(), 0);

		for (int i = 0; i < positionArray.size(); i++) {

			// A \b; or \i; tag opens a style that runs to the next \b; or \i;, or to the end of
			// the text. A closing tag of the same kind is marked CLOSED so it does not start a new
			// span; a tag of the other kind ends this span and also opens its own. With "abcdef"
			// above, bold covers "cd" and italic covers "ef".
			if (tagArray.get(i).equals("\\i;")) {

				int end = formatString.length();

				for (int j = i + 1; j < tagArray.size(); j++) {
					if (tagArray.get(j).equals("\\b;") || tagArray.get(j).equals("\\i;")) {
						end = positionArray.get(j);
						if (tagArray.get(j).equals("\\i;"))
							tagArray.set(j, "CLOSED");
						break;
					}
				}

				formatString.setSpan(new StyleSpan(Typeface.ITALIC), positionArray.get(i), end, 0);

			} else if (tagArray.get(i).equals("\\b;")) {

				int end = formatString.length();

				for (int j = i + 1; j < tagArray.size(); j++) {
					if (tagArray.get(j).equals("\\b;") || tagArray.get(j).equals("\\i;")) {
						end = positionArray.get(j);
						if (tagArray.get(j).equals("\\b;"))
							tagArray.set(j, "CLOSED");
						break;
					}
				}

				formatString.setSpan(new StyleSpan(Typeface.BOLD), positionArray.get(i), end, 0);

			} else if (tagArray.get(i).startsWith("\\s")) {
				tag = tagArray.get(i);
				// The tag's third character is read as one hex digit, 0 to 15, and used as an
				// array index, so \sA; selects DISPLAY_FONT_SIZES[10]. Size, font and colour tags
				// all apply from the tag to the end of the text, and a later tag of the same kind
				// is layered over an earlier one.
				formatString.setSpan(new AbsoluteSizeSpan(MidAppConst.DISPLAY_FONT_SIZES[Integer.decode(String.valueOf("0x" + tag.charAt(2)))], true), positionArray.get(i), displayMessage.length(), 0);
			} else if (tagArray.get(i).startsWith("\\f")) {
				tag = tagArray.get(i);
				Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + MidAppConst.FONT_FAMILY[Integer.decode(String.valueOf("0x" + tag.charAt(2)))]);
				formatString.setSpan(new CustomTypefaceSpan("sans-serif", typeface), positionArray.get(i), displayMessage.length(), 0);
			} else if (tagArray.get(i).startsWith("\\c")) {
				tag = tagArray.get(i);
				formatString.setSpan(new ForegroundColorSpan(MidAppConst.DISPLAY_FONT_COLORS[Integer.decode(String.valueOf("0x" + tag.charAt(2)))]), positionArray.get(i), displayMessage.length(), 0);
			} else if (tagArray.get(i).startsWith("\\C")) {
				tag = tagArray.get(i);
				formatString.setSpan(new BackgroundColorSpan(MidAppConst.DISPLAY_BACKGROUND_COLORS[Integer.decode(String.valueOf("0x" + tag.charAt(2)))]), positionArray.get(i), displayMessage.length(), 0);
			} else if (tagArray.get(i).startsWith("\\v")) {
				tag = tagArray.get(i);
				pos = positionArray.get(i);
				// A \v tag only resizes the two inserted newline characters, using the
				// DISPLAY_LINE_BREAKS entry at the tag's hex index.
				formatString.setSpan(new AbsoluteSizeSpan(MidAppConst.DISPLAY_LINE_BREAKS[Integer.decode(String.valueOf("0x" + tag.charAt(2)))], true), pos, pos + 2, 0);
			}
		}

		return  formatString;
	}
}
