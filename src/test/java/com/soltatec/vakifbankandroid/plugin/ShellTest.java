/*
 * Tests the Cordova Shell plugin the way the internet banking page reaches it. open() starts
 * MobilBankPhoneGap as login does, and exec() calls the web view's cordovaBridge JavaScript
 * interface directly, returning the last script the web view evaluated, which is where the
 * plugin's callback lands. Each test then checks either one action's callback text or the activity
 * that action starts.
 */
package com.soltatec.vakifbankandroid.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridView;

import com.ralririx.mobile.R;
import com.ralririx.mobile.TestApp;
import com.soltatec.mainscreen.RalriRixAndroid;
import com.soltatec.vakifbankandroid.AppConfigData;
import com.soltatec.vakifbankandroid.AppData;
import com.soltatec.vakifbankandroid.LoginActivity2;
import com.soltatec.vakifbankandroid.MobilBankPhoneGap;

import java.util.Arrays;
import java.util.Locale;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The internet banking page calling the Shell plugin of config.xml, and Shell's answers back to the page. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/**
	 * The first test expects this value both in the loaded portal URL and in getSessionId's
	 * answer.
	 */
	private static final String OTP = "48213570";

	/** The shell as login opens it (SDKHandler.doLoginEnd): over the start screen, at app_config.xml's portal address + the login OTP. */
	private MobilBankPhoneGap open() throws Exception {
		Activity main = TestApp.launch();
		AppData.INSTANCE.appInit = false;
		// url is a static field, set before the activity is built so that its start sees it.
		MobilBankPhoneGap.url = AppConfigData.INSTANCE.cfgWebPortalUrl + OTP;
		return Robolectric.buildActivity(MobilBankPhoneGap.class, new Intent(main, MobilBankPhoneGap.class).putExtra("LOGIN_OTP", OTP))
				.setup().get();
	}

	private static String exec(String service, String action, String callbackId, String argsJson) {
		// cwv is a static field, so exec needs no reference to the activity.
		CordovaWebView page = MobilBankPhoneGap.cwv;
		((CordovaWebView.Bridge) shadowOf(page).getJavascriptInterface("cordovaBridge")).exec(service, action, callbackId, argsJson);
		return shadowOf(page).getLastEvaluatedJavascript();
	}

	@Test
	public void pageCallsReachShellAndItsAnswersComeBack() throws Exception {
		open();
		// The configured portal address ends in the otp query parameter, so appending the OTP
		// gives this URL.
		assertEquals("http://127.0.0.1:8282/portal/?otp=" + OTP, shadowOf(MobilBankPhoneGap.cwv).getLastLoadedUrl());
		// Each callback carries the call's id, a success flag and the answer; an empty argument,
		// an unknown action and a missing argument each fail with the texts shown.
		assertEquals("cordovaBridgeCallback(\"1\", true, \"" + OTP + "\");", exec("Shell", "getSessionId", "1", "[\"" + OTP + "\"]"));
		assertEquals("cordovaBridgeCallback(\"2\", true, \"tr\");", exec("Shell", "getLanguage", "2", "[\"x\"]"));
		assertEquals("cordovaBridgeCallback(\"3\", false, \"Expected one non-empty string argument.\");",
				exec("Shell", "getSessionId", "3", "[\"\"]"));
		assertEquals("cordovaBridgeCallback(\"4\", false, \"INVALID_ACTION\");", exec("Shell", "deleteAll", "4", "[\"x\"]"));
		assertEquals("cordovaBridgeCallback(\"5\", false, \"JSON_EXCEPTION\");", exec("Shell", "getLanguage", "5", "[]"));
	}

	@Test
	public void changeLanguageOpensTheChoiceAndHandsItToThePage() throws Exception {
		Locale before = Locale.getDefault();
		try {
			MobilBankPhoneGap shell = open();
			exec("Shell", "changeLanguage", "6", "[\"x\"]");
			// changeLanguage only starts LanguageActivity for a result; the language changes once
			// that result comes back.
			ShadowActivity.IntentForResult started = shadowOf(shell).getNextStartedActivityForResult();
			assertEquals(LanguageActivity.class.getName(), started.intent.getComponent().getClassName());

			// The choice activity is built from the started intent, and its result is fed back to
			// the shell by hand; grid position 1 gives English here.
			LanguageActivity choice = Robolectric.buildActivity(LanguageActivity.class, started.intent).setup().get();
			GridView grid = (GridView) choice.findViewById(R.id.gridViewLanguage);
			grid.performItemClick(null, 1, 1);
			Intent result = shadowOf(choice).getResultIntent();
			shadowOf(shell).receiveResult(started.intent, shadowOf(choice).getResultCode(), result);

			assertEquals("Shell.setLanguage('en');", shadowOf(MobilBankPhoneGap.cwv).getLastEvaluatedJavascript());
			assertEquals("en", Locale.getDefault().getLanguage());
		} finally {
			// The default locale is process-wide, so it is restored even when an assertion fails.
			Locale.setDefault(before);
		}
	}

	@Test
	public void loginScreenOpensTheLoginForm() throws Exception {
		MobilBankPhoneGap shell = open();
		exec("Shell", "loginScreen", "7", "[\"x\"]");
		LoginActivity2 login = TestApp.next(shell, LoginActivity2.class);
		assertEquals(Arrays.asList("Username", "Password", "Remind Me", "Slider", "FaceBook", "Twitter", "Google+", "Login"),
				TestApp.texts(login).subList(0, 8));
	}

	@Test
	public void logOutEndsTheSessionAndReturnsToTheStart() throws Exception {
		MobilBankPhoneGap shell = open();
		RalriRixAndroid.DoNotLogOut = true; // as the start screen's mobile banking button left it
		exec("Shell", "logOut", "8", "[\"x\"]");
		TestApp.awaitNext(shell, RalriRixAndroid.class);
		assertFalse(RalriRixAndroid.DoNotLogOut);
	}

	@Test
	public void backWithNoPageHistoryLogsOutAndRestarts() throws Exception {
		MobilBankPhoneGap shell = open();
		// A newly opened shell has no page history, so back finishes the shell instead of going
		// back in the web view.
		shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shell.isFinishing());
		TestApp.awaitNext(shell, RalriRixAndroid.class);
	}
}
