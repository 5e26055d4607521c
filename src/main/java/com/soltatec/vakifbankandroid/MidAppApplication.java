/*
 * An Application subclass whose lifecycle callbacks each call their super method and then pass a
 * tag-prefixed message to D.debug.
 */
package com.soltatec.vakifbankandroid;

import android.app.Application;
import android.content.res.Configuration;

import com.selrira.midapp.astdemo.util.D;

public class MidAppApplication extends Application {

	/**
	 * Computed once when the Application object is constructed, and used as the prefix of every
	 * message.
	 */
	final String ID = D.getTag(this);

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		D.debug(1, ID + "onConfigurationChanged", null);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		D.debug(1, ID + "onCreate", null);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		D.debug(1, ID + "onLowMemory", null);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		D.debug(1, ID + "onTerminate", null);

	}

}
