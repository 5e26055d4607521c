/*
 * Shows a spinning progress indicator in its own overlay window for a fixed delay, then removes
 * it. sume builds the ProgressBar and its window parameters, and an AsyncTask adds the view before
 * its background sleep and removes it afterwards, with both window calls made from the task's
 * UI-thread callbacks. The context field must be set before sume is called, because the
 * ProgressBar is built from it.
 */
package com.soltatec.vakifbankandroid.plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ProgressBar;

public class ActivitiIndicator extends Activity {

	/**
	 * Must be assigned before sume runs; the ProgressBar is created from it, while the window
	 * manager comes from this activity itself.
	 */
	public Context context;

	public void sume(){
		final ProgressBar view = new ProgressBar(context);
		// ARGB value with alpha 0x7f, so a black backdrop at about half opacity.
		view.setBackgroundColor(0x7f000000);

		final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
		windowParams.gravity = Gravity.CENTER;

		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;

		// The overlay takes neither focus nor touches, so the screen below keeps receiving input
		// while it shows; it also keeps the screen awake.
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

		windowParams.format = PixelFormat.TRANSLUCENT;
		windowParams.windowAnimations = 0;

		// shows the indicator for three seconds
		new AsyncTask<Integer, Integer, Integer>() {

			@Override
			public void onPreExecute() {
				getWindowManager().addView(view, windowParams);
			}

			@Override
			public void onPostExecute(Integer result) {
				getWindowManager().removeView(view);
			}

			@Override
			protected Integer doInBackground(Integer... params) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// The result is ignored; onPostExecute only removes the view.
				return null;
			}
		}.execute();
	}
}
