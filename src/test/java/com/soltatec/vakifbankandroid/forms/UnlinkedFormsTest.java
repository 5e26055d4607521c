package com.soltatec.vakifbankandroid.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ralririx.mobile.R;
import com.ralririx.mobile.TestApp;
import com.soltatec.listscreens.ListScreenForGoldDetail;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The repo rates, currency converter and fund price forms, which no screen starts: each is started
 * by its manifest entry, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlinkedFormsTest {

	/**
	 * The intent names only the form class and carries no extras, so the form starts the way the
	 * system would launch it from its manifest entry.
	 */
	private static <T extends Activity> T start(Class<T> form) throws Exception {
		TestApp.bank();
		return Robolectric.buildActivity(form, new Intent(RuntimeEnvironment.getApplication(), form)).setup().get();
	}

	/** The view of one element of the form (its row in the form's list). */
	private static View element(Activity form, int row) {
		// Passing null as the recycled view asks the adapter for a new row, so a read after a
		// change shows the form's current value and not a view kept from an earlier call.
		ListView elements = (ListView) form.findViewById(R.id.listviewConverter);
		return elements.getAdapter().getView(row, null, elements);
	}

	/**
	 * Only an ACTION_DOWN is sent, with no matching up event; the fields open their picker dialog
	 * on that alone.
	 */
	private static void touch(Activity form, int row) {
		TestApp.views(element(form, row), EditText.class).get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/** Picks an option of a list field: a touch opens its dialog, a tap on the option closes it. */
	private static void choose(Activity form, int row, int option) {
		touch(form, row);
		TestApp.clickRow(TestApp.views(TestApp.shownDialog(), ListView.class).get(0), option);
	}

	private static void press(Activity form, int row) {
		TestApp.views(element(form, row), Button.class).get(0).performClick();
	}

	/** The title and the lines of the answer dialog. */
	private static List<Object> answer() {
		ListView lines = TestApp.views(TestApp.shownDialog(), ListView.class).get(0);
		return Arrays.asList(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), TestApp.rows(lines));
	}

	@Test
	public void repoRatesForAPickedDate() throws Exception {
		formRepoRates form = start(formRepoRates.class);
		touch(form, 0);
		// The picker takes a zero-based month while LocalDate's is one-based, so March (3) is set
		// as 2.
		LocalDate day = LocalDate.now().plusDays(24);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle(50);
		// The field shows day.month.year with two-digit day and month, so the 5th of March shows
		// as "05.03." followed by the year.
		assertEquals(String.format("%02d.%02d.%d", day.getDayOfMonth(), day.getMonthValue(), day.getYear()),
				TestApp.views(element(form, 0), EditText.class).get(0).getText().toString());
		press(form, 1);
		ListScreenForGoldDetail rates = TestApp.awaitNext(form, ListScreenForGoldDetail.class);

		// The shortest maturity covering the days is a month's; the days are counted to 10:00
		// Turkish time of the day after the date, so before that hour of today one more.
		Map<String, String> month = TestApp.data("repo").get(3);
		List<List<String>> rows = TestApp.rows((ListView) rates.findViewById(R.id.listViewForDetail));
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).get(0), rows.get(0).get(0).equals("24") || rows.get(0).get(0).equals("25"));
		// Column 0 holds the day count checked above, and columns 1 to 5 hold the five interest
		// bands in the order of the data record.
		assertEquals(Arrays.asList(month.get("interest_0_1Field"), month.get("interest_1_5Field"), month.get("interest_5_10Field"),
				month.get("interest_10_15Field"), month.get("interest_15_20Field")), rows.get(0).subList(1, 6));
	}

	@Test
	public void currencyConverterAnswersForTheChosenCurrency() throws Exception {
		formCurrencyConverter form = start(formCurrencyConverter.class);
		// Rows 0 and 2 are list fields and row 3 holds the button; the expected title and figures
		// follow from the options at those positions in the test data.
		choose(form, 0, 0);
		choose(form, 2, 1);
		press(form, 3);
		// This form separates label and figure with " :", while the fund price form uses ":" with
		// no space; both separators are pinned.
		assertEquals(Arrays.asList("EUR", Arrays.asList(Arrays.asList(form.getString(R.string.str_currency_buying) + " :1002"),
				Arrays.asList(form.getString(R.string.str_currency_sales) + " :1003"), Arrays.asList(form.getString(R.string.str_quotes) + " :1002"))), answer());
	}

	@Test
	public void fundPriceFormAnswersForTheChosenFund() throws Exception {
		formFonPrices form = start(formFonPrices.class);
		choose(form, 1, 1);
		press(form, 2);
		assertEquals(Arrays.asList("B Tipi", Arrays.asList(Arrays.asList(form.getString(R.string.str_purchase_price) + ":1002"),
				Arrays.asList(form.getString(R.string.str_sale_price) + ":1003"))), answer());
	}
}
