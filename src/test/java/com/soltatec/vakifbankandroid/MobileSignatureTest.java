package com.soltatec.vakifbankandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralririx.mobile.R;
import com.ralririx.mobile.TestApp;
import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.sdk.AstSdkFactory;
import com.soltatec.mainscreen.RalriRixAndroid;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SsmsServer;
import unnamed.AstSdkImpl;
import unnamed.CryptoUtils;
import unnamed.UserDataStore;

/**
 * Mobile-signature activation from the main screen's entry: the customer check, the OTP, the app
 * password, the SDK's activation with the SDK server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileSignatureTest {

	private static final String CUSTOMER = "100000000017";
	private static final String USER = CUSTOMER + "0";

	private SsmsServer ssms;

	/** The SDK as the app finds it, with a listener that takes nothing. */
	private static AstSdk sdk() {
		return AstSdkFactory.getSdk(RuntimeEnvironment.getApplication(), (AstSdkListener) Proxy.newProxyInstance(
				AstSdkListener.class.getClassLoader(), new Class<?>[] {AstSdkListener.class}, (proxy, method, args) -> null));
	}

	@Before
	public void start() throws Exception {
		ssms = TestApp.ssms();
		MobileSignatureActivationStep1.strCustomerNumber = "";
		// the SDK is made before the app's start so its native check can be set as passed here
		sdk();
		AstSdkImpl.nativeVerifier.join();
		AstSdkImpl.nativeVerifier.verified = true;
		UserDataStore.getInstance().deactivateUser(null);
	}

	/** The SDK ends its sessions and holds no user, as after a fresh install; its native check fails again. */
	@After
	public void exit() throws Exception {
		sdk().exit(0);
		UserDataStore.getInstance().deactivateUser(null);
		AstSdkImpl.nativeVerifier.verified = false;
	}

	/** The view of a row of a form's list. */
	private static View row(Activity form, int list, int row) {
		ListView rows = (ListView) form.findViewById(list);
		return rows.getAdapter().getView(row, null, rows);
	}

	private static void type(Activity form, int list, int row, String text) {
		TestApp.views(row(form, list, row), EditText.class).get(0).setText(text);
	}

	private static void press(Activity form, int list, int row) {
		TestApp.views(row(form, list, row), Button.class).get(0).performClick();
	}

	/** The main screen, once the SDK has said what it begins with. */
	private static RalriRixAndroid main() throws Exception {
		RalriRixAndroid main = (RalriRixAndroid) TestApp.launch();
		TestApp.await(() -> AppData.INSTANCE.appState == MidAppConst.AppState.ACTIVATE);
		return main;
	}

	/** Steps 1 to 3 for the customer with the SMS password, from the first step's screen to the SDK's answer. */
	private static void activate(MobileSignatureActivationStep1 step1, String pin) throws Exception {
		// a customer number kept from the last activation is shown and can't be changed
		EditText number = TestApp.views(row(step1, R.id.listviewstep1, 1), EditText.class).get(0);
		if (number.isFocusable()) {
			number.setText(CUSTOMER);
		}
		type(step1, R.id.listviewstep1, 2, "123456");
		press(step1, R.id.listviewstep1, 3);
		MobileSignatureActivationStep2 step2 = TestApp.awaitNext(step1, MobileSignatureActivationStep2.class);
		type(step2, R.id.listviewstep1, 1, "482913");
		press(step2, R.id.listviewstep1, 2);
		MobileSignatureActivationStep3 step3 = TestApp.awaitNext(step2, MobileSignatureActivationStep3.class);
		type(step3, R.id.listviewstep3, 1, pin);
		type(step3, R.id.listviewstep3, 2, pin);
		press(step3, R.id.listviewstep3, 3);
		TestApp.await(() -> AppData.INSTANCE.appState != MidAppConst.AppState.ACTIVATING);
	}

	/** The message of the dialog shown last, or null. */
	private static String message() {
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null : TestApp.shownMessage();
	}

	private static BigInteger serial() throws Exception {
		return CryptoUtils.parseCertificate(UserDataStore.getInstance().readCertificate(USER)).getSerialNumber();
	}

	@Test
	public void activationFromTheMainScreenStoresTheUser() throws Exception {
		RalriRixAndroid main = main();
		main.findViewById(R.id.btnmobilesignatureactivation).performClick();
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
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		main = TestApp.awaitNext(step1, RalriRixAndroid.class);
		TestApp.await(() -> AppData.INSTANCE.appUserIdList != null && AppData.INSTANCE.appUserIdList.contains(USER));
		TestApp.idle(300);

		// the main screen offers the signature login now; its password screen links to re-activation
		assertEquals(View.VISIBLE, main.findViewById(R.id.mobilbankcepimza).getVisibility());
		main.findViewById(R.id.btncepimza).performClick();
		PinScreen pins = TestApp.next(main, PinScreen.class);
		TestApp.views(row(pins, R.id.listviewpin, 6), TextView.class).get(0)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		activate(TestApp.next(pins, MobileSignatureActivationStep1.class), "135790");

		assertEquals("\n" + main.getString(R.string.app_reactivated) + "\n", message());
		assertEquals(Collections.singletonList(USER), UserDataStore.getInstance().listUsers());
		assertEquals(first, serial());
	}

	@Test
	public void aWrongOtpIsRefusedByTheBank() throws Exception {
		RalriRixAndroid main = main();
		main.findViewById(R.id.btnmobilesignatureactivation).performClick();
		MobileSignatureActivationStep1 step1 = TestApp.next(main, MobileSignatureActivationStep1.class);
		type(step1, R.id.listviewstep1, 1, CUSTOMER);
		type(step1, R.id.listviewstep1, 2, "123456");
		press(step1, R.id.listviewstep1, 3);
		MobileSignatureActivationStep2 step2 = TestApp.awaitNext(step1, MobileSignatureActivationStep2.class);
		type(step2, R.id.listviewstep1, 1, "111111");
		press(step2, R.id.listviewstep1, 2);
		TestApp.await(() -> message() != null);

		assertEquals(step2.getString(R.string.str_wrong_enter_please_reenter_afther_control_all_unite), message());
		assertNull(Shadows.shadowOf(step2).getNextStartedActivity());
	}

	@Test
	public void aWrongInternetPasswordIsRefusedByTheBank() throws Exception {
		RalriRixAndroid main = main();
		main.findViewById(R.id.btnmobilesignatureactivation).performClick();
		MobileSignatureActivationStep1 step1 = TestApp.next(main, MobileSignatureActivationStep1.class);
		type(step1, R.id.listviewstep1, 1, CUSTOMER);
		type(step1, R.id.listviewstep1, 2, "654321");
		press(step1, R.id.listviewstep1, 3);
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
		type(step1, R.id.listviewstep1, 1, "100000000025");
		type(step1, R.id.listviewstep1, 2, "246810");
		press(step1, R.id.listviewstep1, 3);
		MobileSignatureActivationStep3 step3 = TestApp.awaitNext(step1, MobileSignatureActivationStep3.class);
		type(step3, R.id.listviewstep3, 1, "12345678");
		type(step3, R.id.listviewstep3, 2, "246802");
		type(step3, R.id.listviewstep3, 3, "246802");
		press(step3, R.id.listviewstep3, 4);
		TestApp.await(() -> AppData.INSTANCE.appState != MidAppConst.AppState.ACTIVATING);

		assertTrue(message(), message().startsWith("\n" + step3.getString(R.string.app_not_activated)));
		assertTrue(UserDataStore.getInstance().listUsers().isEmpty());
		assertFalse(ssms.isRegistered("1000000000250"));
	}

	@Test
	public void anEmptyCustomerNumberIsRefusedByTheForm() throws Exception {
		RalriRixAndroid main = main();
		main.findViewById(R.id.btnmobilesignatureactivation).performClick();
		MobileSignatureActivationStep1 step1 = TestApp.next(main, MobileSignatureActivationStep1.class);
		type(step1, R.id.listviewstep1, 2, "123456");
		press(step1, R.id.listviewstep1, 3);
		TestApp.idle(300);

		assertEquals(step1.getString(R.string.str_enter_your_mus_number), message());
		assertNull(Shadows.shadowOf(step1).getNextStartedActivity());
	}
}
