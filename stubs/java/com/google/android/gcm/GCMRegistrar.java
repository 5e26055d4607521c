// Stand-in for the old GCM client library, served by no registry; from this app's calls only.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Registers through an intent to the push stand-in and keeps the registration id.
 */
public final class GCMRegistrar {

	/** Handled by the push stand-in: extra "sender" holds the sender ids, comma-separated. */
	private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	/** The answer, which the app's manifest must let a receiver take. */
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private static final String PREFERENCES = "gcm_registration";
	private static final String REGISTRATION_ID = "registrationId";
	private static final String ON_SERVER = "registeredOnServer";

	private GCMRegistrar() {
	}

	/** Throws UnsupportedOperationException unless a push service in this app takes registrations. */
	public static void checkDevice(Context context) {
		// The real library looks for the Google Services Framework package; this stub looks for a
		// service in the app itself.
		Intent intent = new Intent(REGISTER).setPackage(context.getPackageName());
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			throw new UnsupportedOperationException("No push service takes " + REGISTER);
		}
	}

	/** Throws IllegalStateException unless the manifest has a receiver for the registration answer. */
	public static void checkManifest(Context context) {
		String packageName = context.getPackageName();
		Intent intent = new Intent(REGISTRATION).setPackage(packageName).addCategory(packageName);
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
			throw new IllegalStateException("No receiver for " + REGISTRATION
					+ " with category " + packageName);
		}
	}

	/** The registration id kept for this app, "" before registration. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(REGISTRATION_ID, "");
	}

	/** Asks the push stand-in for a registration id; the id comes back later, to the receiver. */
	public static void register(Context context, String... senderIds) {
		StringBuilder senders = new StringBuilder();
		for (String senderId : senderIds) {
			if (senders.length() > 0) {
				senders.append(',');
			}
			senders.append(senderId);
		}
		// The real library sends this to the Google Services Framework package; this stub sends it
		// to the app itself.
		Intent intent = new Intent(REGISTER).setPackage(context.getPackageName());
		intent.putExtra("sender", senders.toString());
		context.startService(intent);
	}

	/** Forgets the registration id and tells the push stand-in. */
	public static void unregister(Context context) {
		preferences(context).edit().remove(REGISTRATION_ID).remove(ON_SERVER).commit();
		context.startService(new Intent(UNREGISTER).setPackage(context.getPackageName()));
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean(ON_SERVER, false);
	}

	/** Set by whoever hands the registration id to the app's push server. */
	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean(ON_SERVER, flag).commit();
	}

	/** Kept when the push stand-in's answer arrives; a new id is not yet on the server. */
	static void setRegistrationId(Context context, String regId) {
		preferences(context).edit().putString(REGISTRATION_ID, regId).putBoolean(ON_SERVER, false).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
