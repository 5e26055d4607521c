package com.soltatec.vakifbankandroid;

import static com.ralririx.mobile.TestApp.PIN;
import static com.ralririx.mobile.TestApp.USER;
import static com.ralririx.mobile.TestApp.alert;
import static com.ralririx.mobile.TestApp.dialogs;
import static com.ralririx.mobile.TestApp.message;
import static com.ralririx.mobile.TestApp.press;
import static com.ralririx.mobile.TestApp.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralririx.mobile.R;
import com.ralririx.mobile.TestApp;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.soltatec.mainscreen.RalriRixAndroid;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SsmsServer;
import standin.TokenDevice;
import unnamed.MessageType;

/**
 * The hardware token over Bluetooth, with the app started under the certificate policy hardware:
 * the token stand-in paired with the phone, the SDK server stand-in behind it. The app has no
 * screen for the token's own calls (detect, connect, activate, log in): those start at the
 * SdkManager call such a screen would make.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareTokenTest {

	private SsmsServer ssms;
	private TokenDevice token;

	@Before
	public void start() throws Exception {
		ssms = TestApp.signatureStart();
		// The last value is the PUK that the unblock test types.
		token = new TokenDevice("mIDentity 4071", PIN, "12345678");
		token.start();
	}

	@After
	public void exit() throws Exception {
		// The signature side ends first, then the token, then the hardware start.
		TestApp.signatureEnd();
		token.stop();
		TestApp.hardwareEnd();
	}

	@Test
	public void detectionListsThePairedToken() throws Exception {
		TestApp.hardwareMain();
		// Callbacks heard are recorded only once this list is taken, so it is taken before the SDK
		// call.
		List<String> heard = TestApp.heard();
		AppData.INSTANCE.appSdkManager.sdkDoDetectHwDevices();
		TestApp.await(() -> heard.contains("onDetectHwDevicesEnd[OK, [mIDentity 4071]]"));
	}

	@Test
	public void theTokenConnectsAndDisconnects() throws Exception {
		TestApp.hardwareMain();
		List<String> heard = TestApp.heard();
		AppData.INSTANCE.appSdkManager.sdkDoConnectHwDevice(token.getName());
		// The login offer comes after the connect callbacks, so once it is heard the two asserts
		// below hold.
		TestApp.await(() -> heard.contains("onLoginBegin[MIDENTITY, []]"));
		assertTrue(heard.contains("onConnectHwDeviceEnd[OK]"));
		assertTrue(heard.contains("onDeviceConnection[MIDENTITY, CONNECTED]"));
		// the token's information reaches the app
		assertEquals(token.getSerialNumber(), AppData.INSTANCE.mHardwareSerialNumber);
		assertArrayEquals(new byte[] {1, 5, 0, 0, 2, 10}, AppData.INSTANCE.hardwareVersionNumber);

		Methods.INSTANCE.disconnectHardware();
		TestApp.await(() -> heard.contains("onDisconnectHwDeviceEnd[OK]") && !token.isLinked());
		assertTrue(heard.contains("onDeviceConnection[MIDENTITY, DISCONNECTED]"));
	}

	/** The token connected: the SDK offers its login (the app keeps the user ids it gives). */
	private void connect() throws Exception {
		// Cleared so the wait ends on the ids from this connection, not ones left from an earlier
		// one.
		AppData.INSTANCE.appUserIdList = null;
		AppData.INSTANCE.appSdkManager.sdkDoConnectHwDevice(token.getName());
		TestApp.await(() -> AppData.INSTANCE.appUserIdList != null);
	}

	/**
	 * Steps 1 and 2 from the main screen (the bank gives the activation code), then the token
	 * connected and its PIN given for a login: without a certificate, the SDK asks for its
	 * activation. Returns the activation code.
	 */
	private String activationAsked(RalriRixAndroid main) throws Exception {
		main.findViewById(R.id.btnmobilesignatureactivation).performClick();
		TestApp.step3(TestApp.next(main, MobileSignatureActivationStep1.class));
		// Step 3 leaves the bank's code in a static field.
		String code = MobileSignatureActivationStep3.activationCode;
		connect();
		// The user id is set before the login, which reads it.
		AppData.INSTANCE.appUserId = USER;
		AppData.INSTANCE.appSdkManager.sdkLogin(AstDeviceType.MIDENTITY, PIN, USER);
		// Because the token holds no certificate, the login turns into an activation.
		TestApp.await(() -> AppData.INSTANCE.appState == MidAppConst.AppState.ACTIVATING_HARDWARE);
		return code;
	}

	@Test
	public void theTokenIsActivatedWithTheBanksCode() throws Exception {
		RalriRixAndroid main = TestApp.hardwareMain();
		String code = activationAsked(main);
		// message(before) reads the first dialog opened after this count.
		int before = dialogs();
		AppData.INSTANCE.appSdkManager.sdkActivation(AstDeviceType.MIDENTITY, USER, PIN, code);
		TestApp.await(() -> AppData.INSTANCE.appState == MidAppConst.AppState.ACTIVATE_HARDWARE_FINISHED);

		assertEquals("\n" + main.getString(R.string.app_activated_hardware) + "\n", message(before));
		assertTrue(ssms.isRegistered(USER));
		// The token's new certificate names the user as its CN.
		assertEquals("CN=" + USER, token.getCertificate().getSubjectX500Principal().getName());
	}

	/**
	 * The token activated as above (its end's button restarts the app), the app started again,
	 * the token connected and its PIN given for a login button: the page the login opens.
	 */
	private <T extends Activity> T loggedIn(int button, Class<T> page) throws Exception {
		String code = activationAsked(TestApp.hardwareMain());
		int before = dialogs();
		AppData.INSTANCE.appSdkManager.sdkActivation(AstDeviceType.MIDENTITY, USER, PIN, code);
		TestApp.await(() -> message(before) != null);
		// The positive button restarts the app, which drops the token link; the wait below lets
		// the new start find the token free.
		alert(before).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.await(() -> !token.isLinked());

		RalriRixAndroid main = (RalriRixAndroid) TestApp.launch();
		connect();
		// The button id stored here picks which page the login opens.
		PinScreen.type = button;
		AppData.INSTANCE.appSdkManager.sdkLogin(AstDeviceType.MIDENTITY, PIN, USER);
		return TestApp.awaitNext(main, page);
	}

	@Test
	public void theActivatedTokenLogsInToThePortal() throws Exception {
		MobilBankPhoneGap portal = loggedIn(R.id.btnmobilbank, MobilBankPhoneGap.class);

		// The portal gets the OTP the server issued at login.
		assertEquals(ssms.getLoginOtp(USER), portal.getIntent().getStringExtra("LOGIN_OTP"));
		assertEquals(MidAppConst.AppState.LOGGED_IN, AppData.INSTANCE.appState);
		assertEquals(AstDeviceType.MIDENTITY, AppData.INSTANCE.appDeviceType);
	}

	@Test
	public void aTransactionIsConfirmedOnTheToken() throws Exception {
		MessageSignActivity waiting = loggedIn(R.id.btncepimza, MessageSignActivity.class);
		int id = ssms.queueTransaction(USER, "Pay 60 TL", 60, true, false);
		TransactionActivity confirm = TestApp.awaitNext(waiting, TransactionActivity.class);
		TestApp.await(() -> "Pay 60 TL".equals(token.shown()));
		// Confirming on the token answers the transaction ACCEPTED, and the confirmation page
		// finishes.
		token.press(true);
		TestApp.await(() -> ssms.getAnswer(id) != null);

		assertEquals("ACCEPTED", ssms.getAnswer(id));
		TestApp.await(() -> confirm.isFinishing());
	}

	@Test
	public void aMessageForTheTokensDisplayIsAcknowledgedOnIt() throws Exception {
		MessageSignActivity waiting = loggedIn(R.id.btncepimza, MessageSignActivity.class);
		// A message for the token's display is answered SHOWN, not ACCEPTED.
		int id = ssms.queueMessage(USER, "Card renewed", "DISPLAYED_ON_HARDWARE");
		TransactionActivity shown = TestApp.awaitNext(waiting, TransactionActivity.class);
		TestApp.await(() -> "Card renewed".equals(token.shown()));
		token.press(true);
		TestApp.await(() -> ssms.getAnswer(id) != null);

		assertEquals("SHOWN", ssms.getAnswer(id));
		TestApp.await(() -> shown.isFinishing());
	}

	@Test
	public void theLinkDroppingMidCommandShowsTheConnectionLost() throws Exception {
		RalriRixAndroid main = TestApp.hardwareMain();
		List<String> heard = TestApp.heard();
		connect();
		token.dropLinkOn(MessageType.START_DEVICE_HELLO);
		int before = dialogs();
		AppData.INSTANCE.appUserId = USER;
		AppData.INSTANCE.appSdkManager.sdkLogin(AstDeviceType.MIDENTITY, PIN, USER);
		TestApp.await(() -> message(before) != null);

		// the broken link's read error (subsystem 5, the hardware device)
		assertTrue(heard.contains("onAlert[MIDENTITY, 5, 13014]"));
		assertEquals("\n" + main.getString(R.string.err_connection_to_device_lost) + "\n", message(before));
	}

	@Test
	public void aBlockedPinIsUnblockedWithThePukOnTheFormTheSdkOpens() throws Exception {
		// Blocked before the app starts, so connecting opens the unblock form.
		token.blockPin();
		RalriRixAndroid main = TestApp.hardwareMain();
		// Cleared so the wait after unblocking ends only on the ids that the SDK gives then.
		AppData.INSTANCE.appUserIdList = null;
		AppData.INSTANCE.appSdkManager.sdkDoConnectHwDevice(token.getName());
		MobileSignatureActivationStep3 form = TestApp.awaitNext(main, MobileSignatureActivationStep3.class);
		assertEquals(MidAppConst.AppState.UNBLOCK_PIN, AppData.INSTANCE.appState);
		int before = dialogs();
		// Row 1 takes the PUK, rows 2 and 3 take the new PIN twice, and row 4 sends.
		type(form, R.id.listviewstep3, 1, "12345678");
		type(form, R.id.listviewstep3, 2, "135790");
		type(form, R.id.listviewstep3, 3, "135790");
		press(form, R.id.listviewstep3, 4);
		TestApp.await(() -> message(before) != null);
		assertEquals("\n" + form.getString(R.string.app_reactivated) + "\n", message(before));

		// the SDK goes on with the token, which takes the new PIN: a login goes on to its activation
		TestApp.await(() -> AppData.INSTANCE.appUserIdList != null);
		// The old PIN no longer works, so the login uses the new one.
		AppData.INSTANCE.appSdkManager.sdkLogin(AstDeviceType.MIDENTITY, "135790", USER);
		TestApp.await(() -> AppData.INSTANCE.appState == MidAppConst.AppState.ACTIVATING_HARDWARE);
	}

	/** A new token (a transport PIN, no PIN of its own) in place of the blocked one: the SDK asks for its first PIN on connecting. */
	private MobileSignatureActivationStep3 transportPinAsked() throws Exception {
		// The blocked token stops before a new token starts under another name.
		token.stop();
		// The transport PIN is 246800 and the PUK is 12345678.
		token = TokenDevice.withTransportPin("mIDentity 4072", "246800", "12345678");
		token.start();
		RalriRixAndroid main = TestApp.hardwareMain();
		AppData.INSTANCE.appSdkManager.sdkDoConnectHwDevice(token.getName());
		MobileSignatureActivationStep3 form = TestApp.awaitNext(main, MobileSignatureActivationStep3.class);
		assertEquals(MidAppConst.AppState.SET_PIN_PUK, AppData.INSTANCE.appState);
		return form;
	}

	private static void setPin(MobileSignatureActivationStep3 form, String transportPin) {
		type(form, R.id.listviewstep3, 1, transportPin);
		type(form, R.id.listviewstep3, 2, "135790");
		type(form, R.id.listviewstep3, 3, "135790");
		press(form, R.id.listviewstep3, 4);
	}

	@Test
	public void aNewTokensFirstPinIsSetWithItsTransportPinOnTheForm() throws Exception {
		MobileSignatureActivationStep3 form = transportPinAsked();
		List<String> heard = TestApp.heard();
		setPin(form, "246800");
		TestApp.await(() -> heard.contains("onTransportPinEnd[OK]"));

		// the app logs in with the new PIN (SET_PIN_PUK_FINISHED), which the token takes: its activation is asked
		TestApp.await(() -> AppData.INSTANCE.appState == MidAppConst.AppState.ACTIVATING_HARDWARE);
	}

	@Test
	public void aWrongTransportPinShowsThatThePinWasNotSet() throws Exception {
		MobileSignatureActivationStep3 form = transportPinAsked();
		int before = dialogs();
		// Any value other than 246800 fails to set the PIN.
		setPin(form, "999999");
		TestApp.await(() -> message(before) != null);
		assertEquals("\n" + form.getString(R.string.set_pin_failure) + "\n", message(before));
	}
}
