package com.ralririx.mobile;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.selrira.midapp.astdemo.util.D;
import com.soltatec.vakifbankandroid.AppData;
import com.soltatec.vakifbankandroid.CommonUtilities;
import com.soltatec.vakifbankandroid.ServerUtilities;

/**
 * The service the GCM library hands its intents to. A new registration id goes to the push server
 * and, as the push notification token, to the SDK (SDKHandler's set-property path picks it up by
 * setPropertyMod "pushNotification"); a push message is shown through DISPLAY_MESSAGE.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(CommonUtilities.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d("GCM", "registered: " + registrationId);
		// The push server gets the id before the SDK is told, so an SDK failure below leaves that
		// registration in place.
		ServerUtilities.register(context, registrationId);
		AppData.INSTANCE.pushNotification = registrationId;
		// setPropertyMod is set before the request because the set-property path picks the
		// property by this value.
		AppData.INSTANCE.setPropertyMod = "pushNotification";
		try {
			AppData.INSTANCE.appSdkManager.sdkDoSetPropertyRequest();
		} catch (Exception e) {
			D.debug(4, AppData.INSTANCE.ID, e);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d("GCM", "unregistered: " + registrationId);
		// Only the local token is cleared; neither the push server nor the SDK hears of it here.
		AppData.INSTANCE.pushNotification = "";
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		CommonUtilities.displayMessage(context, intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE));
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d("GCM", "error: " + errorId);
	}
}
