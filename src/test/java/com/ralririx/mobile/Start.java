package com.ralririx.mobile;

import android.app.Activity;
import android.app.Dialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (mvn -B test -Dtest=Start): the host's part only. Launches the app from the manifest's
 * launch intent with its stand-ins running, lets it settle, and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Activity first = TestApp.launch();
		// Two seconds let the first screen's background work and delayed posts run before it is
		// read.
		TestApp.idle(2000);
		print("Screen " + first.getClass().getName(), TestApp.texts(first));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog already dismissed is not printed.
		if (dialog != null && dialog.isShowing()) {
			print("Dialog over it", TestApp.texts(dialog.getWindow().getDecorView()));
		}
	}

	private static void print(String title, List<String> texts) {
		System.out.println();
		System.out.println("=== " + title + " ===");
		for (String text : texts) {
			// Blank texts are skipped, and later lines of a text are indented under its first.
			if (text.trim().length() > 0) {
				System.out.println("  " + text.trim().replace("\n", "\n  "));
			}
		}
	}
}
