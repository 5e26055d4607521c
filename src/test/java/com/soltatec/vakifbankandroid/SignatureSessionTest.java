/*
 * Drives a logged-in mobile signature session through the real screens under Robolectric. Each
 * test logs in on an activated app, has the SsmsServer queue a transaction, message or PIN
 * request, and then checks both the screen the app opens and the answer the server records for
 * that request's id. The SDK's replies arrive asynchronously, so the tests poll with TestApp.await
 * and idle instead of reading results at once. waiting() and changePin() are the shared ways into
 * the session and its PIN change form, and dialogs() taken before an action lets message() and
 * alert() pick out only the dialog that action caused.
 */
package com.soltatec.vakifbankandroid;

import static com.ralririx.mobile.TestApp.PIN;
import static com.ralririx.mobile.TestApp.USER;
import static com.ralririx.mobile.TestApp.activated;
import static com.ralririx.mobile.TestApp.alert;
import static com.ralririx.mobile.TestApp.dialogs;
import static com.ralririx.mobile.TestApp.login;
import static com.ralririx.mobile.TestApp.message;
import static com.ralririx.mobile.TestApp.press;
import static com.ralririx.mobile.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralririx.mobile.R;
import com.ralririx.mobile.TestApp;
import com.soltatec.mainscreen.RalriRixAndroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.SsmsServer;

/**
 * A logged-in mobile signature session, reached through the app's own activation and login, with
 * the SDK server stand-in: a transaction the server asks the user to confirm, a message it shows,
 * a PIN it asks for, and the user's change of the app password from the session menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureSessionTest {

	/**
	 * Assigned in start() before each test; tests queue requests through it and read back the
	 * answer recorded under each request id.
	 */
	private SsmsServer ssms;

	@Before
	public void start() throws Exception {
		ssms = TestApp.signatureStart();
	}

	/**
	 * JUnit runs this after every test, passing or failing, so the server started in start() is
	 * always ended.
	 */
	@After
	public void exit() throws Exception {
		TestApp.signatureEnd();
	}

	/** The waiting screen of a user logged in to the mobile signature. */
	private static MessageSignActivity waiting() throws Exception {
		// Uses the mobile signature button (btncepimza) with the app PIN; the mobile banking
		// button would lead to the portal instead, as the first test shows.
		return TestApp.awaitNext(login(activated(), R.id.btncepimza, PIN), MessageSignActivity.class);
	}

	@Test
	public void aTransactionIsConfirmedOverThePortal() throws Exception {
		// Logged in through the mobile banking button, so the transaction screen opens over the
		// MobilBankPhoneGap portal rather than the waiting screen.
		MobilBankPhoneGap portal = TestApp.awaitNext(login(activated(), R.id.btnmobilbank, PIN), MobilBankPhoneGap.class);
		// Queues a 60-second transaction whose \b; pair marks "100 TL" bold. With the flags
		// true,false the confirm screen opens; the PIN tests pass false,true and get the PIN form
		// instead.
		int id = ssms.queueTransaction(USER, "Transfer \\b;100 TL\\b; to 1234", 60, true, false);
		TransactionActivity confirm = TestApp.awaitNext(portal, TransactionActivity.class);
		// Idles 1.2 s so the countdown has advanced at least one step before the progress bar is
		// read.
		TestApp.idle(1200);

		// the display tags are formatting: the bold span covers the amount
		CharSequence text = ((TextView) confirm.findViewById(R.id.text)).getText();
		assertEquals("Transfer 100 TL to 1234", text.toString());
		// The first StyleSpan is the one the \b; pair produced; its range must cover exactly the 6
		// characters of "100 TL" once the tags are removed.
		StyleSpan bold = ((Spanned) text).getSpans(0, text.length(), StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, bold.getStyle());
		assertEquals("100 TL", text.subSequence(((Spanned) text).getSpanStart(bold), ((Spanned) text).getSpanEnd(bold)).toString());
		// A CustomTypefaceSpan is laid over the text as well; only its presence is checked.
		assertTrue(((Spanned) text).getSpans(0, text.length(), CustomTypefaceSpan.class).length > 0);
		// the countdown runs over the server's time
		ProgressBar progress = (ProgressBar) confirm.findViewById(R.id.progress_bar);
		// The bar's maximum equals the 60 seconds passed to queueTransaction.
		assertEquals(60, progress.getMax());
		// The progress value is the assert message, so a failure shows how far the bar got.
		assertTrue(String.valueOf(progress.getProgress()), progress.getProgress() >= 1);
		confirm.findViewById(R.id.btn_accept).performClick();
		// Accepting answers the server asynchronously, so the test polls until an answer for this
		// id is recorded.
		TestApp.await(() -> ssms.getAnswer(id) != null);

		assertEquals("ACCEPTED", ssms.getAnswer(id));
		// In the portal case the app also tells the web page, through the static CordovaWebView
		// cwv, that the transaction is completed.
		assertEquals("javascript:processState('Completed');", Shadows.shadowOf(MobilBankPhoneGap.cwv).getLastEvaluatedJavascript());
		TestApp.await(() -> confirm.isFinishing());
	}

	@Test
	public void aDeniedTransactionIsRecordedAsDenied() throws Exception {
		MessageSignActivity waiting = waiting();
		int id = ssms.queueTransaction(USER, "Pay 20 TL", 60, true, false);
		TransactionActivity confirm = TestApp.awaitNext(waiting, TransactionActivity.class);
		confirm.findViewById(R.id.btn_deny).performClick();
		TestApp.await(() -> ssms.getAnswer(id) != null);

		assertEquals("DENIED", ssms.getAnswer(id));
		TestApp.await(() -> confirm.isFinishing());
		// Once the deny has been sent, the accept button is left disabled.
		assertFalse(confirm.findViewById(R.id.btn_accept).isEnabled());
	}

	@Test
	public void anUnansweredTransactionTimesOut() throws Exception {
		MessageSignActivity waiting = waiting();
		// Only 2 seconds to answer and nothing is clicked, so the recorded answer comes from the
		// limit running out.
		int id = ssms.queueTransaction(USER, "Pay 30 TL", 2, true, false);
		TransactionActivity confirm = TestApp.awaitNext(waiting, TransactionActivity.class);
		TestApp.await(() -> ssms.getAnswer(id) != null);

		assertEquals("TIMED_OUT", ssms.getAnswer(id));
		TestApp.await(() -> confirm.isFinishing());
	}

	@Test
	public void aMessageIsShownAndItsButtonClosesIt() throws Exception {
		MessageSignActivity waiting = waiting();
		// The \i; pair marks "renewed" italic; the INFORMATION type is shown under the short title
		// INFO.
		int id = ssms.queueMessage(USER, "Your card is \\i;renewed\\i;", "INFORMATION");
		DisplayMessageActivity shown = TestApp.awaitNext(waiting, DisplayMessageActivity.class);
		// the screen formats its text once its window has the focus, as the system gives it when shown
		shown.onWindowFocusChanged(true);
		TestApp.await(() -> ssms.getAnswer(id) != null);

		CharSequence text = ((TextView) shown.findViewById(R.id.text)).getText();
		assertEquals("Your card is renewed", text.toString());
		// "Your card is " is 13 characters, so index 13 is the "r" of "renewed" and the span found
		// there must be the italic one.
		assertEquals(Typeface.ITALIC, ((Spanned) text).getSpans(13, 14, StyleSpan.class)[0].getStyle());
		assertEquals("INFO", ((TextView) shown.findViewById(R.id.display_message_title)).getText().toString());
		// SHOWN is recorded once the message is displayed, before the user presses anything.
		assertEquals("SHOWN", ssms.getAnswer(id));
		shown.findViewById(R.id.btn_accept).performClick();
		assertTrue(shown.isFinishing());
		// Closing the message also clears AppData's appMessageIsShown flag.
		assertFalse(AppData.INSTANCE.appMessageIsShown);
	}

	/** The session menu's change of the app password, the PIN change screen the SDK's answer opens. */
	private static MobileSignatureActivationStep3 changePin(MessageSignActivity waiting) throws Exception {
		Shadows.shadowOf(waiting).clickMenuItem(R.id.item_changepin);
		return TestApp.awaitNext(waiting, MobileSignatureActivationStep3.class);
	}

	/** The current and the new password (twice) typed and sent. */
	private static void send(MobileSignatureActivationStep3 form, String current, String pin) {
		// Rows 1 to 3 of listviewstep3 take the current password and the new one twice; row 4 is
		// the send button.
		type(form, R.id.listviewstep3, 1, current);
		type(form, R.id.listviewstep3, 2, pin);
		type(form, R.id.listviewstep3, 3, pin);
		press(form, R.id.listviewstep3, 4);
	}

	@Test
	public void thePinIsChangedFromTheSessionMenu() throws Exception {
		MessageSignActivity waiting = waiting();
		MobileSignatureActivationStep3 form = changePin(waiting);
		// Dialogs shown so far; message(before) and alert(before) then look only at a dialog shown
		// after this point.
		int before = dialogs();
		// 135790 becomes the new password, which the login later in this test must accept.
		send(form, PIN, "135790");
		TestApp.await(() -> message(before) != null);
		assertEquals("\n" + form.getString(R.string.pin_changed_ok) + "\n", message(before));
		alert(before).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle(100);
		assertTrue(form.isFinishing());

		// the next login takes the new password
		Shadows.shadowOf(waiting).clickMenuItem(R.id.item_logout);
		RalriRixAndroid main = TestApp.awaitNext(waiting, RalriRixAndroid.class);
		// Waits until AppData's appUserIdList is loaded and holds USER before logging in again
		// with the new password.
		TestApp.await(() -> AppData.INSTANCE.appUserIdList != null && AppData.INSTANCE.appUserIdList.contains(USER));
		TestApp.awaitNext(login(main, R.id.btncepimza, "135790"), MessageSignActivity.class);
		assertEquals(MidAppConst.AppState.LOGGED_IN, AppData.INSTANCE.appState);
	}

	@Test
	public void aWrongCurrentPinIsRefusedWithTheTriesLeft() throws Exception {
		MobileSignatureActivationStep3 form = changePin(waiting());
		int before = dialogs();
		// 111111 is a wrong current password, so the SDK refuses the change.
		send(form, "111111", "135790");
		TestApp.await(() -> message(before) != null);

		// The message joins the failure and wrong PIN texts with the retries text, ending in 2
		// tries left after this one miss.
		assertEquals(form.getString(R.string.pin_change_failure) + " " + form.getString(R.string.err_wrong_pin) + "\n"
				+ form.getString(R.string.err_retries) + " 2", message(before).trim());
		assertEquals(MidAppConst.AppState.SOFTWARE_PIN_CHANGE_FAILED, AppData.INSTANCE.appState);
		// its button asks the SDK for a PIN change again
		alert(before).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MobileSignatureActivationStep3 again = TestApp.awaitNext(form, MobileSignatureActivationStep3.class);
		assertTrue(TestApp.texts(again).contains(again.getString(R.string.menu_changepin)));
		assertEquals(MidAppConst.AppState.SOFTWARE_PIN_CHANGE_BEGIN, AppData.INSTANCE.appState);
	}

	@Test
	public void aNewPinBreakingThePinRuleIsRefusedByTheForm() throws Exception {
		MobileSignatureActivationStep3 form = changePin(waiting());
		int before = dialogs();
		// 12345a contains a letter, so the form's own PIN rule check refuses it and the state
		// stays at SOFTWARE_PIN_CHANGE_BEGIN.
		send(form, PIN, "12345a");
		// Nothing is awaited here; idling 300 ms lets the form's error dialog appear.
		TestApp.idle(300);

		assertEquals(form.getString(R.string.err_pin_regexp), message(before));
		assertEquals(MidAppConst.AppState.SOFTWARE_PIN_CHANGE_BEGIN, AppData.INSTANCE.appState);
	}

	@Test
	public void aPinRequestIsAnsweredWithTheAppPassword() throws Exception {
		MessageSignActivity waiting = waiting();
		// With flags false,true the server asks for the PIN instead of a confirm; the same form
		// opens with the password at row 1 and send at row 2.
		int id = ssms.queueTransaction(USER, "Pay 40 TL", 60, false, true);
		MobileSignatureActivationStep3 form = TestApp.awaitNext(waiting, MobileSignatureActivationStep3.class);
		type(form, R.id.listviewstep3, 1, PIN);
		press(form, R.id.listviewstep3, 2);
		TestApp.await(() -> ssms.getAnswer(id) != null);

		assertEquals("ACCEPTED", ssms.getAnswer(id));
		TestApp.await(() -> form.isFinishing());
	}

	@Test
	public void aWrongPinForAPinRequestShowsTheTriesLeft() throws Exception {
		MessageSignActivity waiting = waiting();
		int id = ssms.queueTransaction(USER, "Pay 50 TL", 60, false, true);
		MobileSignatureActivationStep3 form = TestApp.awaitNext(waiting, MobileSignatureActivationStep3.class);
		int before = dialogs();
		type(form, R.id.listviewstep3, 1, "111111");
		press(form, R.id.listviewstep3, 2);
		TestApp.await(() -> message(before) != null);
		assertEquals(form.getString(R.string.err_wrong_pin) + "\n" + form.getString(R.string.err_retries) + " 2", message(before).trim());
		// A wrong PIN records no answer yet, so the same request can still be answered.
		assertNull(ssms.getAnswer(id));
		// the screen stays for another try
		alert(before).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dialog close before the form is typed into again.
		TestApp.idle(200);
		type(form, R.id.listviewstep3, 1, PIN);
		press(form, R.id.listviewstep3, 2);
		TestApp.await(() -> ssms.getAnswer(id) != null);

		assertEquals("ACCEPTED", ssms.getAnswer(id));
	}
}
