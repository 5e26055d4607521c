/*
 * Drives the app's activities under Robolectric against an SsmsServer started before each test and
 * ended after it. Each test clicks views, types into list rows and presses row buttons through
 * TestApp helpers, then waits with TestApp.await or TestApp.idle, because bank and server answers
 * arrive asynchronously. Results are read from four places: the text of the dialogs shown, the
 * users in UserDataStore, the server's own records, and the shared AppData state. Private helpers
 * read the stored certificate's serial, send the first activation step, reopen the main screen
 * after a restart, and make view links resolvable so the update screen can open them.
 */
package com.soltatec.vakifbankandroid;

import static com.ralririx.mobile.TestApp.CUSTOMER;
import static com.ralririx.mobile.TestApp.PIN;
import static com.ralririx.mobile.TestApp.USER;
import static com.ralririx.mobile.TestApp.activate;
import static com.ralririx.mobile.TestApp.activated;
import static com.ralririx.mobile.TestApp.alert;
import static com.ralririx.mobile.TestApp.dialogs;
import static com.ralririx.mobile.TestApp.login;
import static com.ralririx.mobile.TestApp.main;
import static com.ralririx.mobile.TestApp.message;
import static com.ralririx.mobile.TestApp.press;
import static com.ralririx.mobile.TestApp.row;
import static com.ralririx.mobile.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralririx.mobile.R;
import com.ralririx.mobile.TestApp;
import com.soltatec.mainscreen.RalriRixAndroid;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.SsmsServer;
import unnamed.CryptoUtils;
import unnamed.UserDataStore;

/**
 * Mobile signature from the main screen, with the bank and SDK server stand-ins: activation (the
 * customer check, the OTP, the app password, the SDK's activation) and re-activation; login with
 * the app password to the waiting screen or the internet banking portal, wrong passwords and the
 * lock, a certificate the server doesn't know, logout, deactivation and the updates the server
 * reports at login.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileSignatureTest {

	/**
	 * Reassigned before every test; the tests use it to check whether a user is registered, to
	 * forget a user, to read the login OTP and to set or clear the update the server reports.
	 */
	private SsmsServer ssms;

	@Before
	public void start() throws Exception {
		ssms = TestApp.signatureStart();
	}

	@After
	public void exit() throws Exception {
		// JUnit runs this after every test, failed ones included, so a test never leaves the
		// server running for the next one.
		TestApp.signatureEnd();
	}

	private static BigInteger serial() throws Exception {
		// Parses the certificate stored for USER and returns its serial; an equal serial after
		// re-activation means the same certificate was kept, and a different one means a new
		// certificate was issued.
		return CryptoUtils.parseCertificate(UserDataStore.getInstance().readCertificate(USER)).getSerialNumber();
	}

	@Test
	public void activationFromTheMainScreenStoresTheUser() throws Exception {
		RalriRixAndroid main = main();
		main.findViewById(R.id.btnmobilesignatureactivation).performClick();
		// The main screen must open step 1 directly, and activate completes every step with this
		// app password.
		activate(TestApp.next(main, MobileSignatureActivationStep1.class), "246802");

		assertEquals("\n" + main.getString(R.string.app_activated) + "\n", message());
		assertEquals(Collections.singletonList(USER), UserDataStore.getInstance().listUsers());
		assertTrue(ssms.isRegistered(USER));
	}

	@Test
	public void reactivationFromThePasswordScreen() throws Exception {
		RalriRixAndroid main = main();
		main.findViewById(R.id.btnmobilesignatureactivation).performClick();
		MobileSignatureActivationStep1 step1 = TestApp.next(main, MobileSignatureActivationStep1.class);
		activate(step1, "246802");
		BigInteger first = serial();
		// Confirming the activation alert returns to the main screen, which step1 starts.
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		main = TestApp.awaitNext(step1, RalriRixAndroid.class);
		// The main screen shows the signature login only once the user list is loaded and contains
		// USER, so the visibility check waits for that.
		TestApp.await(() -> AppData.INSTANCE.appUserIdList != null && AppData.INSTANCE.appUserIdList.contains(USER));
		TestApp.idle(300);

		// the main screen offers the signature login now; its password screen links to re-activation
		assertEquals(View.VISIBLE, main.findViewById(R.id.mobilbankcepimza).getVisibility());
		main.findViewById(R.id.btncepimza).performClick();
		PinScreen pins = TestApp.next(main, PinScreen.class);
		// Sends a touch-down to the first text view in row 6 of the password list; the next line
		// expects it to open step 1 of activation.
		TestApp.views(row(pins, R.id.listviewpin, 6), TextView.class).get(0)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// A different app password from the first activation, to show that re-activation sets a
		// new one.
		activate(TestApp.next(pins, MobileSignatureActivationStep1.class), "135790");

		assertEquals("\n" + main.getString(R.string.app_reactivated) + "\n", message());
		assertEquals(Collections.singletonList(USER), UserDataStore.getInstance().listUsers());
		// Re-activation keeps the certificate: its serial is unchanged.
		assertEquals(first, serial());
	}

	/** The first activation step from the main screen, sent with the customer number and that internet password. */
	private static MobileSignatureActivationStep1 sentStep1(String password) throws Exception {
		// Returns without waiting, so each caller waits for the outcome it expects: step 2, or an
		// error message.
		RalriRixAndroid main = main();
		main.findViewById(R.id.btnmobilesignatureactivation).performClick();
		MobileSignatureActivationStep1 step1 = TestApp.next(main, MobileSignatureActivationStep1.class);
		// Rows 1 and 2 of the list are the customer number and the internet password; row 3 is the
		// send button.
		type(step1, R.id.listviewstep1, 1, CUSTOMER);
		type(step1, R.id.listviewstep1, 2, password);
		press(step1, R.id.listviewstep1, 3);
		return step1;
	}

	@Test
	public void aWrongOtpIsRefusedByTheBank() throws Exception {
		// The bank accepts this internet password and moves on to the OTP step.
		MobileSignatureActivationStep1 step1 = sentStep1("123456");
		MobileSignatureActivationStep2 step2 = TestApp.awaitNext(step1, MobileSignatureActivationStep2.class);
		type(step2, R.id.listviewstep1, 1, "111111");
		press(step2, R.id.listviewstep1, 2);
		// The bank's refusal arrives asynchronously, so the check waits for a dialog message.
		TestApp.await(() -> message() != null);

		assertEquals(step2.getString(R.string.str_wrong_enter_please_reenter_afther_control_all_unite), message());
		// No activity was started, so the app stays on step 2.
		assertNull(Shadows.shadowOf(step2).getNextStartedActivity());
	}

	@Test
	public void theBankDownAtTheOtpStepAsksToTryAgain() throws Exception {
		MobileSignatureActivationStep1 step1 = sentStep1("123456");
		// peek leaves the intent for step 2 in place, so that TestApp.next inside the try block
		// can still take it.
		TestApp.await(() -> Shadows.shadowOf(step1).peekNextStartedActivity() != null);
		final MobileSignatureActivationStep2 step2;
		// The bank answer comes from stubs/data/bank.xml, read relative to the working directory;
		// closing it at the end of the try block takes that bank down.
		try (AutoCloseable bank = TestApp.bankWith(new String(Files.readAllBytes(Paths.get("stubs/data/bank.xml")), StandardCharsets.UTF_8))) {
			step2 = TestApp.next(step1, MobileSignatureActivationStep2.class);
			type(step2, R.id.listviewstep1, 1, "111111");
			press(step2, R.id.listviewstep1, 2);
			// This bank sent no SMS password: it answers that the password came too late.
			TestApp.await(() -> step2.getString(R.string.str_sms_you_did_not_enter_your_pass_in_vaid_time).equals(message()));
		}

		// That bank is down now: the next try tells so, not the answer to the last one.
		press(step2, R.id.listviewstep1, 2);
		// The second press gets the try-again message, not the late-password answer, which shows
		// the app asked the bank again.
		TestApp.await(() -> step2.getString(R.string.str_please_try_again_latter).equals(message()));
		assertNull(Shadows.shadowOf(step2).getNextStartedActivity());
	}

	@Test
	public void aWrongInternetPasswordIsRefusedByTheBank() throws Exception {
		// The bank refuses this internet password at step 1, so no OTP step follows.
		MobileSignatureActivationStep1 step1 = sentStep1("654321");
		TestApp.await(() -> message() != null);

		assertEquals(step1.getString(R.string.str_wrong_internet_password_please_reenter_afther_control_all_unite), message());
		assertNull(Shadows.shadowOf(step1).getNextStartedActivity());
	}

	@Test
	public void anActivationCodeTheBankDidNotIssueIsRefusedByTheServer() throws Exception {
		// this customer's second factor is done: step 3 asks for the activation code
		RalriRixAndroid main = main();
		main.findViewById(R.id.btnmobilesignatureactivation).performClick();
		MobileSignatureActivationStep1 step1 = TestApp.next(main, MobileSignatureActivationStep1.class);
		// This customer number differs from CUSTOMER, and with it the bank goes straight to step
		// 3.
		type(step1, R.id.listviewstep1, 1, "100000000025");
		type(step1, R.id.listviewstep1, 2, "246810");
		press(step1, R.id.listviewstep1, 3);
		MobileSignatureActivationStep3 step3 = TestApp.awaitNext(step1, MobileSignatureActivationStep3.class);
		// Row 1 takes an activation code the bank never issued; rows 2 and 3 take the app password
		// and its repeat, and row 4 sends the form.
		type(step3, R.id.listviewstep3, 1, "12345678");
		type(step3, R.id.listviewstep3, 2, "246802");
		type(step3, R.id.listviewstep3, 3, "246802");
		press(step3, R.id.listviewstep3, 4);
		// The outcome is known once the app leaves the ACTIVATING state.
		TestApp.await(() -> AppData.INSTANCE.appState != MidAppConst.AppState.ACTIVATING);

		// Only the start of the message is checked, since more text may follow it; the message
		// itself is the failure text.
		assertTrue(message(), message().startsWith("\n" + step3.getString(R.string.app_not_activated)));
		assertTrue(UserDataStore.getInstance().listUsers().isEmpty());
		// The user id checked is the customer number with a 0 appended.
		assertFalse(ssms.isRegistered("1000000000250"));
	}

	@Test
	public void anEmptyCustomerNumberIsRefusedByTheForm() throws Exception {
		RalriRixAndroid main = main();
		main.findViewById(R.id.btnmobilesignatureactivation).performClick();
		MobileSignatureActivationStep1 step1 = TestApp.next(main, MobileSignatureActivationStep1.class);
		// Row 1, the customer number, is left empty on purpose.
		type(step1, R.id.listviewstep1, 2, "123456");
		press(step1, R.id.listviewstep1, 3);
		// No condition is awaited; the test lets the app run idle for 300 ms before it reads the
		// message.
		TestApp.idle(300);

		assertEquals(step1.getString(R.string.str_enter_your_mus_number), message());
		assertNull(Shadows.shadowOf(step1).getNextStartedActivity());
	}

	/** The main screen the app restarts to, once the restart is over: a restart may start it twice. */
	private static RalriRixAndroid restarted() throws Exception {
		// Restart work is over once appInitAfterLogout is cleared; the idle then lets the activity
		// starts that follow it happen.
		TestApp.await(() -> !AppData.INSTANCE.appInitAfterLogout);
		TestApp.idle(300);
		Intent last = null;
		// Drains every intent the application started and keeps the last one; if none was started,
		// last stays null and the next line fails the test.
		for (Intent started; (started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			last = started;
		}
		assertEquals(RalriRixAndroid.class.getName(), last.getComponent().getClassName());
		// Builds a new main screen from that intent and takes it through setup, so the checks that
		// follow run against a resumed, visible activity.
		return Robolectric.buildActivity(RalriRixAndroid.class, last).setup().get();
	}

	@Test
	public void loginToTheWaitingScreen() throws Exception {
		// Logs the activated user in through the signature button with the correct app password.
		PinScreen pins = login(activated(), R.id.btncepimza, PIN);
		MessageSignActivity waiting = TestApp.awaitNext(pins, MessageSignActivity.class);

		assertEquals(MidAppConst.AppState.LOGGED_IN, AppData.INSTANCE.appState);
		assertTrue(TestApp.texts(waiting).contains(waiting.getString(R.string.str_validation_text2)));
		// the session's pages, this one chosen, and its menu
		ActionBar bar = waiting.getActionBar();
		// The action bar lists two session pages, and the second one, at index 1, is selected.
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		assertEquals(2, bar.getNavigationItemCount());
		assertEquals(1, bar.getSelectedNavigationIndex());
		Menu menu = Shadows.shadowOf(waiting).getOptionsMenu();
		assertTrue(menu.findItem(R.id.item_changepin).isVisible());
		assertTrue(menu.findItem(R.id.item_deactivate).isVisible());
		assertTrue(menu.findItem(R.id.item_logout).isVisible());
		// Re-activation is hidden while logged in; only change PIN, deactivate and logout are
		// offered.
		assertFalse(menu.findItem(R.id.item_reactivate).isVisible());
	}

	@Test
	public void loginToMobileBankingOpensThePortalWithTheLoginOtp() throws Exception {
		PinScreen pins = login(activated(), R.id.btnmobilbank, PIN);
		// Waits with peek, then consumes the intent with get so its extras can be read.
		TestApp.await(() -> Shadows.shadowOf(pins).peekNextStartedActivity() != null);

		Intent portal = Shadows.shadowOf(pins).getNextStartedActivity();
		assertEquals(MobilBankPhoneGap.class.getName(), portal.getComponent().getClassName());
		assertEquals(ssms.getLoginOtp(USER), portal.getStringExtra("LOGIN_OTP"));
		// The OTP issued at login goes both into the intent extra and into the portal URL's otp
		// parameter.
		assertEquals("http://127.0.0.1:8282/portal/?otp=" + ssms.getLoginOtp(USER), MobilBankPhoneGap.url);
	}

	@Test
	public void wrongPasswordsShowTheTriesLeftThenTheLock() throws Exception {
		RalriRixAndroid main = activated();
		// A count of the dialogs shown so far, so that message(before) and alert(before) look only
		// at dialogs shown later.
		int before = dialogs();
		PinScreen pins = login(main, R.id.btncepimza, "111111");
		TestApp.await(() -> message(before) != null);
		// The first wrong password leaves 2 tries.
		assertTrue(message(before), message(before).trim().endsWith(pins.getString(R.string.err_retries) + " 2"));
		int next = before;
		// Two more wrong passwords: each pass dismisses the last alert, records the dialog count,
		// types the password in row 1 and presses row 2.
		for (String pin : new String[] {"222222", "333333"}) {
			alert(next).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// shown is a fresh local on each pass, since the lambda below can only capture an
			// effectively final variable and next keeps changing.
			int shown = next = dialogs();
			type(pins, R.id.listviewpin, 1, pin);
			press(pins, R.id.listviewpin, 2);
			TestApp.await(() -> message(shown) != null);
		}

		// the third wrong password locks the user for the server's lock time
		assertEquals(pins.getString(R.string.app_not_logged_in) + pins.getString(R.string.err_retries) + " 0\n"
				+ pins.getString(R.string.err_retries_delay).replace("%z", "5").replace("%t", "minutes"), message(next).trim());
		// A locked login starts no activity.
		assertNull(Shadows.shadowOf(pins).getNextStartedActivity());
	}

	@Test
	public void aCertificateTheServerDoesNotKnowIsDroppedForANewActivation() throws Exception {
		RalriRixAndroid main = activated();
		BigInteger first = serial();
		// The server drops its record of USER while the app keeps that user's certificate.
		ssms.forget(USER);
		int before = dialogs();
		PinScreen pins = login(main, R.id.btncepimza, PIN);
		TestApp.await(() -> message(before) != null);
		// The server refuses the unknown certificate, and confirming the alert restarts the app.
		assertEquals(pins.getString(R.string.err_unmapped_certificate), message(before).trim());
		alert(before).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// back at the start, the SDK holds no user and the main screen offers the activation again
		main = restarted();
		// Activation is offered again only once the app reaches the ACTIVATE state.
		TestApp.await(() -> AppData.INSTANCE.appState == MidAppConst.AppState.ACTIVATE);
		TestApp.idle(300);
		assertTrue(UserDataStore.getInstance().listUsers().isEmpty());
		assertEquals(View.VISIBLE, main.findViewById(R.id.mobilesignatureactivation).getVisibility());
		main.findViewById(R.id.btnmobilesignatureactivation).performClick();
		// Counted before activating, so the activation result is read from the dialogs shown after
		// this point.
		int activating = dialogs();
		activate(TestApp.next(main, MobileSignatureActivationStep1.class), PIN);

		assertEquals("\n" + main.getString(R.string.app_activated) + "\n", message(activating));
		// The new activation issues a new certificate, with a different serial.
		assertNotEquals(first, serial());
	}

	@Test
	public void logoutFromTheWaitingScreenReturnsToTheStart() throws Exception {
		PinScreen pins = login(activated(), R.id.btncepimza, PIN);
		MessageSignActivity waiting = TestApp.awaitNext(pins, MessageSignActivity.class);
		// Clicks the logout item through the shadow's options menu.
		Shadows.shadowOf(waiting).clickMenuItem(R.id.item_logout);
		RalriRixAndroid main = TestApp.awaitNext(waiting, RalriRixAndroid.class);
		TestApp.await(() -> AppData.INSTANCE.appUserIdList != null && AppData.INSTANCE.appUserIdList.contains(USER));

		// Logout returns to START and keeps the user, so the signature login is still offered.
		assertEquals(MidAppConst.AppState.START, AppData.INSTANCE.appState);
		assertEquals(View.VISIBLE, main.findViewById(R.id.mobilbankcepimza).getVisibility());
		assertEquals(Collections.singletonList(USER), UserDataStore.getInstance().listUsers());
	}

	@Test
	public void deactivateFromTheWaitingScreenRemovesTheUser() throws Exception {
		PinScreen pins = login(activated(), R.id.btncepimza, PIN);
		MessageSignActivity waiting = TestApp.awaitNext(pins, MessageSignActivity.class);
		Shadows.shadowOf(waiting).clickMenuItem(R.id.item_deactivate);
		RalriRixAndroid main = TestApp.awaitNext(waiting, RalriRixAndroid.class);
		TestApp.await(() -> AppData.INSTANCE.appState == MidAppConst.AppState.ACTIVATE);
		TestApp.idle(300);

		assertTrue(UserDataStore.getInstance().listUsers().isEmpty());
		assertEquals(View.VISIBLE, main.findViewById(R.id.mobilesignatureactivation).getVisibility());
		// After deactivation the USERID preference holds the text the app shows when no one is
		// logged in.
		assertEquals(main.getString(R.string.dlg_about_not_logged_in),
				main.getSharedPreferences("selrira_ast_demoapp", 0).getString("USERID", null));
	}

	@Test
	public void anAvailableUpdateIsOfferedAndItsButtonOpensTheStore() throws Exception {
		// An optional update expiring in 2 × 86400 = 172800 seconds, which the screen shows as 2
		// followed by the first entry of the expiration array.
		ssms.setUpdate(false, STORE, INFO, 2 * 86400);
		// The finally block clears the update even when an assertion fails.
		try {
			PinScreen pins = login(activated(), R.id.btncepimza, PIN);
			UpdateActivity update = TestApp.awaitNext(pins, UpdateActivity.class);
			List<String> texts = TestApp.texts(update);
			assertTrue(texts.toString(), texts.contains(update.getString(R.string.update_available_application)));
			assertTrue(texts.toString(), texts.toString().contains("2 " + update.getResources().getStringArray(R.array.expiration)[0]));
			// The store and info links must resolve before the button is pressed, so the view
			// intent has somewhere to go.
			browsers();
			update.findViewById(R.id.btn_update_left).performClick();

			assertEquals(Uri.parse(STORE), opened());
		} finally {
			ssms.clearUpdate();
		}
	}

	@Test
	public void aNecessaryUpdateBlocksTheLoginAndLinksItsInformation() throws Exception {
		// A necessary update with no expiry time.
		ssms.setUpdate(true, STORE, INFO, 0);
		try {
			PinScreen pins = login(activated(), R.id.btncepimza, PIN);
			UpdateActivity update = TestApp.awaitNext(pins, UpdateActivity.class);
			assertTrue(TestApp.texts(update).contains(update.getString(R.string.update_necessary_application)));
			assertEquals(update.getString(R.string.update_necessary_btn_quit), ((Button) update.findViewById(R.id.btn_update_left)).getText().toString());
			assertEquals(update.getString(R.string.update_available_btn_update), ((Button) update.findViewById(R.id.btn_update_right)).getText().toString());
			// A necessary update keeps the app out of LOGGED_IN.
			assertNotEquals(MidAppConst.AppState.LOGGED_IN, AppData.INSTANCE.appState);
			browsers();
			update.findViewById(R.id.update_info_link).performClick();

			assertEquals(Uri.parse(INFO), opened());
		} finally {
			ssms.clearUpdate();
		}
	}

	/** The link the app opened last for viewing. */
	private static Uri opened() throws Exception {
		TestApp.await(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// Takes the next intent the application started and checks it is a view intent before
		// returning its data.
		Intent view = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getData();
	}

	private static final String STORE = "market://details?id=com.ralririx.mobile";
	private static final String INFO = "http://127.0.0.1:8282/portal/update-info";

	/** A browser and a store on the device, for the links the update screen opens. */
	private static void browsers() {
		for (String link : new String[] {STORE, INFO}) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			// The package name comes from the link's scheme: app.market for STORE and app.http for
			// INFO.
			info.activityInfo.packageName = "app." + Uri.parse(link).getScheme();
			info.activityInfo.name = "Viewer";
			// Registers the viewer for an ACTION_VIEW intent on exactly this link, so the update
			// screen's view intent resolves.
			Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
		}
	}
}
