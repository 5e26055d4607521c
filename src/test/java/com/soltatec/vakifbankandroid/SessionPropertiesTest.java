package com.soltatec.vakifbankandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static com.ralririx.mobile.TestApp.PIN;
import static com.ralririx.mobile.TestApp.USER;
import static com.ralririx.mobile.TestApp.activate;
import static com.ralririx.mobile.TestApp.activated;
import static com.ralririx.mobile.TestApp.login;
import static com.ralririx.mobile.TestApp.row;

import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.ralririx.mobile.R;
import com.ralririx.mobile.TestApp;
import com.soltatec.mainscreen.RalriRixAndroid;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.PushServer;
import standin.SsmsServer;

/**
 * The properties a logged-in session hands the SDK server: the push notification token GCM gives
 * (also sent to the app's push server), the device name and a QR code login's nonce.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionPropertiesTest {

	private SsmsServer ssms;
	private PushServer push;

	@Before
	public void start() throws Exception {
		push = TestApp.push();
		ssms = TestApp.signatureStart();
	}

	@After
	public void exit() throws Exception {
		TestApp.signatureEnd();
	}

	/** Runs the services GCM's registration goes through until the SDK server took the token and the SDK said so; the registration id. */
	private String registered() throws Exception {
		TestApp.await(() -> {
			// Each poll runs the pending services, since the GCM registration goes through
			// services the test runner does not run by itself.
			TestApp.services();
			// The SDK server holds the token, and setPropertyMod is emptied once the SDK has
			// answered.
			return ssms.getProperty(USER, "KS.pushNotificationToken") != null && AppData.INSTANCE.setPropertyMod.isEmpty();
		});
		return GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
	}

	@Test
	public void theLoginRegistersWithGcmAndHandsTheTokenToTheServers() throws Exception {
		PinScreen pins = login(activated(), R.id.btncepimza, PIN);
		TestApp.awaitNext(pins, MessageSignActivity.class);
		String id = registered();

		List<String> ids = push.getRegistrationIds();
		// The push server may hold earlier ids; the newest must be this registration.
		assertEquals(id, ids.get(ids.size() - 1));
		// The SDK server gets the id with the GCM: prefix, the push server gets it bare.
		assertEquals("GCM:" + id, ssms.getProperty(USER, "KS.pushNotificationToken"));
		assertEquals(id, AppData.INSTANCE.pushNotification);
	}

	@Test
	public void theRegistrationOutlivesTheLogoutAndEndsWithANewActivation() throws Exception {
		PinScreen pins = login(activated(), R.id.btncepimza, PIN);
		MessageSignActivity waiting = TestApp.awaitNext(pins, MessageSignActivity.class);
		String id = registered();
		Shadows.shadowOf(waiting).clickMenuItem(R.id.item_logout);
		RalriRixAndroid main = TestApp.awaitNext(waiting, RalriRixAndroid.class);
		TestApp.await(() -> AppData.INSTANCE.appUserIdList != null && AppData.INSTANCE.appUserIdList.contains(USER));
		TestApp.idle(300);
		// pushes still reach the logged-out app
		assertEquals(id, GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()));

		// re-activation from the password screen's link
		main.findViewById(R.id.btncepimza).performClick();
		PinScreen again = TestApp.next(main, PinScreen.class);
		TestApp.views(row(again, R.id.listviewpin, 6), TextView.class).get(0)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		activate(TestApp.next(again, MobileSignatureActivationStep1.class), "135790");
		TestApp.await(() -> {
			TestApp.services();
			// A new activation clears the push token, and the GCM registration ends with it.
			return AppData.INSTANCE.pushNotification.isEmpty();
		});

		assertEquals("", GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()));
	}

	/** Waits for the SDKHandler to have logged under the tag (its property paths show no screen of their own here). */
	private static void awaitLog(String tag) throws Exception {
		TestApp.await(() -> !ShadowLog.getLogsForTag(tag).isEmpty());
	}

	@Test
	public void theLoginAsksForTheDeviceNameWhichIsSetAndReadBack() throws Exception {
		RalriRixAndroid main = activated();
		// With no device name and the device name option on, the login has to ask the server for
		// the name.
		AppData.INSTANCE.mSoftwareDeviceName = "";
		AppConfigData.INSTANCE.mUseDeviceNameSoftware = true;
		try {
			// the server has no name for the device yet: the login's get ends in a set request
			login(main, R.id.btncepimza, PIN);
			awaitLog("DN-Mode");
			assertEquals(MidAppConst.AppState.CHANGING_DEVICE_NAME, AppData.INSTANCE.appState);
			// which the device name screen answers with the name typed
			AppData.INSTANCE.appSdkManager.sdkDoSetProperty("KS.DeviceName", "Ayşe'nin telefonu");
			awaitLog("FIN");
			assertEquals("Ayşe'nin telefonu", ssms.getProperty(USER, "KS.DeviceName"));

			AppData.INSTANCE.appSdkManager.sdkDoGetPropertyRequest();
			TestApp.await(() -> AppData.INSTANCE.appState == MidAppConst.AppState.LOGGED_IN);
			assertEquals("Ayşe'nin telefonu", AppData.INSTANCE.mSoftwareDeviceName);
		} finally {
			// AppConfigData.INSTANCE outlives this test, so the option is switched off again even
			// when an assertion fails.
			AppConfigData.INSTANCE.mUseDeviceNameSoftware = false;
		}
	}

	@Test
	public void aQrCodeLoginHandsTheServerTheCodesNonce() throws Exception {
		PinScreen pins = login(activated(), R.id.btncepimza, PIN);
		TestApp.awaitNext(pins, MessageSignActivity.class);
		String nonce = ssms.issueQrNonce();
		int dialogs = ShadowDialog.getShownDialogs().size();
		// as the QR login screen does with the code it read
		AppData.INSTANCE.qrCode = nonce;
		// Chooses the QR code path of the set request; it is emptied when the SDK answers.
		AppData.INSTANCE.setPropertyMod = "qrcode";
		AppData.INSTANCE.appSdkManager.sdkDoSetPropertyRequest();
		TestApp.await(() -> AppData.INSTANCE.setPropertyMod.isEmpty());

		assertEquals(nonce, ssms.getProperty(USER, "KS.qrcodeNonce"));
		// A successful QR login shows no dialog.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aQrCodeTheServerDidNotIssueIsRefused() throws Exception {
		PinScreen pins = login(activated(), R.id.btncepimza, PIN);
		MessageSignActivity waiting = TestApp.awaitNext(pins, MessageSignActivity.class);
		// A nonce in the right form that the server never issued.
		AppData.INSTANCE.qrCode = "0123456789ABCDEF0123456789ABCDEF";
		AppData.INSTANCE.setPropertyMod = "qrcode";
		AppData.INSTANCE.appSdkManager.sdkDoSetPropertyRequest();
		TestApp.await(() -> AppData.INSTANCE.setPropertyMod.isEmpty());
		// Gives the refusal's dialog time to appear.
		TestApp.idle(100);

		assertNull(ssms.getProperty(USER, "KS.qrcodeNonce"));
		assertEquals("\n" + waiting.getString(R.string.err_wrong_qr_code) + "\n", TestApp.shownMessage());
	}
}
