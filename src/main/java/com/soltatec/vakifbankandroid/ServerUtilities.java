package com.soltatec.vakifbankandroid;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.ralririx.mobile.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

/**
 * Talks to the push server of the GCM demo: it posts the device's GCM registration id so the
 * server can send pushes to it.
 */
public final class ServerUtilities {

	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();

	/**
	 * Base URL of the push server, CommonUtilities.SERVER_URL (the setting ralririx.push.url).
	 */
	static String serverUrl = CommonUtilities.SERVER_URL;

	/**
	 * Posts regId to the server's /register, trying up to MAX_ATTEMPTS times with a doubling
	 * pause. On success the device is marked as registered on the server and true is returned.
	 * Progress is broadcast through CommonUtilities.displayMessage.
	 */
	public static boolean register(final Context context, final String regId) {
		Log.i(CommonUtilities.TAG, "registering device (regId = " + regId + ")");
		// Pauses start at 2000 ms plus a random 0 to 999 ms and double after each failure. For
		// example, 2500 gives pauses of 2500, 5000, 10000 and 20000 ms: four pauses between five
		// attempts.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			try {
				CommonUtilities.displayMessage(context, context.getString(R.string.server_registering, i, MAX_ATTEMPTS));
				post(serverUrl + "/register", "regId=" + URLEncoder.encode(regId, "UTF-8"));
				// Reached only when post returned, meaning the server answered 200.
				GCMRegistrar.setRegisteredOnServer(context, true);
				CommonUtilities.displayMessage(context, context.getString(R.string.server_registered));
				return true;
			} catch (IOException e) {
				Log.e(CommonUtilities.TAG, "Failed to register on attempt " + i, e);
				// No pause after the last attempt; the error message follows at once.
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// The interrupt flag is set again so the caller can see it. This path returns
					// false without showing the error message.
					Thread.currentThread().interrupt();
					return false;
				}
				backoff *= 2;
			}
		}
		CommonUtilities.displayMessage(context, context.getString(R.string.server_register_error, MAX_ATTEMPTS));
		return false;
	}

	/** A form-encoded POST; any status other than 200 is an IOException. */
	private static void post(String endpoint, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The body is sent with a fixed Content-Length, which must equal the UTF-8 byte count,
			// not the String length.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			int status = conn.getResponseCode();
			if (status != 200) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			// Disconnects on every path, including a non-200 status.
			conn.disconnect();
		}
	}
}
