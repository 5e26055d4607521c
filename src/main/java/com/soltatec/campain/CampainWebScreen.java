/*
 * Shows the HTML held in the static field strDetail in a WebView inside the shared side-menu
 * layout; strDetail must be set before this activity is created.
 */
package com.soltatec.campain;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.ralririx.mobile.R;
import com.soltatec.helper.ClassHelpForLoading;

public class CampainWebScreen extends ClassHelpForLoading {
	final Context context = this;
	public static String strDetail;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitt_campaign_web);
		LinearLayout LLForWebView = (LinearLayout) findViewById(R.id.linear_webview);
		
		leftMenuToRight(LLForWebView,context);
		backButton();
		goBackToHome(context);
		   Hcontext=context;
		   activi=this;
		   CreateLeftMenuIfDeviceIsPad();
		 
		WebView web = (WebView) findViewById(R.id.campaignwebView1);
		  web.getSettings().setDefaultTextEncodingName("utf-8");
		// The charset in the MIME type, together with the default encoding set above, makes
		// non-ASCII text render as UTF-8.
		web.loadData(strDetail, "text/html; charset=utf-8", null);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	 @Override
		public void onBackPressed() {
			// Clears the content so a later opening without new HTML shows an empty page rather
			// than the previous detail.
			strDetail="";
			super.onBackPressed();
			finish();
		}

		@Override
		public void initMainAction() {

		}

		@Override
		public void initDontThingOfMe() {

		}

		@Override
		public void initBackButtonAction() {
			// Routes the menu's back button through onBackPressed, so strDetail is cleared and the
			// activity finished before the base action runs.
			onBackPressed();
			super.initBackButtonAction();
			
		}
}
