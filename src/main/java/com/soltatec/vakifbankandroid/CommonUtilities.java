package com.soltatec.vakifbankandroid;

import android.content.Context;
import android.content.Intent;

/**
 * This class contains some global constants used in the app or by this activity
 */
public final class CommonUtilities {
    
    /**
     * Tag used in debugging and error messages
     */
	static final String TAG = "MidApp-GCM";
	
    /**
     * Base URL of the demo server; the setting ralririx.push.url points it elsewhere
     */
    public static final String SERVER_URL = System.getProperty("ralririx.push.url", "http://192.168.152.105:8080/gcm-demo");

    /**
     * Google API project id registered to use GCM.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.selrira.midapp.astdemo.DISPLAY_MESSAGE";

    /**
     * Intent's key used to collect an extra label for a push notification message.
     */
    public static final String EXTRA_MESSAGE = "message";
    
    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        // Broadcasting lets any registered receiver for this action show the text. There is no
        // direct reference to a UI.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        // The message is carried under EXTRA_MESSAGE, and a receiver must read it back with that
        // same key.
        context.sendBroadcast(intent);
    }
}
