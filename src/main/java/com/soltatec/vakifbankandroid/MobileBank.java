package com.soltatec.vakifbankandroid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;

import com.ralririx.mobile.R;

public class MobileBank extends Activity {
	
	final Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_bank);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mobile_bank, menu);
		return true;
	}
	
	/**
	 * The activity finishes whenever it is paused, so returning to it always needs a fresh launch.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		finish();
	}

}
