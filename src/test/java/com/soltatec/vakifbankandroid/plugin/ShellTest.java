package com.soltatec.vakifbankandroid.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.ralririx.mobile.R;
import com.soltatec.vakifbankandroid.AppData;
import com.soltatec.vakifbankandroid.MobilBankPhoneGap;

import java.util.ArrayList;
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

	private MobilBankPhoneGap open() {
		AppData.INSTANCE.appActivityList = new ArrayList<Activity>();
		MobilBankPhoneGap.url = "about:blank";
		return Robolectric.buildActivity(MobilBankPhoneGap.class).setup().get();
	}

	private static String exec(String service, String action, String callbackId, String argsJson) {
		CordovaWebView page = MobilBankPhoneGap.cwv;
		((CordovaWebView.Bridge) shadowOf(page).getJavascriptInterface("cordovaBridge")).exec(service, action, callbackId, argsJson);
		return shadowOf(page).getLastEvaluatedJavascript();
	}

	@Test
	public void pageCallsReachShellAndItsAnswersComeBack() {
		open();
		assertEquals("cordovaBridgeCallback(\"1\", true, \"s-42\");", exec("Shell", "getSessionId", "1", "[\"s-42\"]"));
		assertEquals("cordovaBridgeCallback(\"2\", true, \"tr\");", exec("Shell", "getLanguage", "2", "[\"x\"]"));
		assertEquals("cordovaBridgeCallback(\"3\", false, \"Expected one non-empty string argument.\");",
				exec("Shell", "getSessionId", "3", "[\"\"]"));
		assertEquals("cordovaBridgeCallback(\"4\", false, \"INVALID_ACTION\");", exec("Shell", "deleteAll", "4", "[\"x\"]"));
		assertEquals("cordovaBridgeCallback(\"5\", false, \"JSON_EXCEPTION\");", exec("Shell", "getLanguage", "5", "[]"));
	}

	@Test
	public void changeLanguageOpensTheChoiceAndHandsItToThePage() {
		Locale before = Locale.getDefault();
		try {
			MobilBankPhoneGap shell = open();
			exec("Shell", "changeLanguage", "6", "[\"x\"]");
			ShadowActivity.IntentForResult started = shadowOf(shell).getNextStartedActivityForResult();
			assertEquals(LanguageActivity.class.getName(), started.intent.getComponent().getClassName());

			LanguageActivity choice = Robolectric.buildActivity(LanguageActivity.class, started.intent).setup().get();
			GridView grid = (GridView) choice.findViewById(R.id.gridViewLanguage);
			grid.performItemClick(null, 1, 1);
			Intent result = shadowOf(choice).getResultIntent();
			shadowOf(shell).receiveResult(started.intent, shadowOf(choice).getResultCode(), result);

			assertEquals("Shell.setLanguage('en');", shadowOf(MobilBankPhoneGap.cwv).getLastEvaluatedJavascript());
			assertEquals("en", Locale.getDefault().getLanguage());
		} finally {
			Locale.setDefault(before);
		}
	}
}
