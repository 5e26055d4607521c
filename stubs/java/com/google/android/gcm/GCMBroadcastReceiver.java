// Stand-in for the old GCM client library, served by no registry; from this app's calls only.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands what GCM delivers to the app's service, GCMIntentService in the app's package. */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Unlike the real receiver, this holds no wake lock for the service.
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
