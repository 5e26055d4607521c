package com.soltatec.calculation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralririx.mobile.R;
import com.ralririx.mobile.TestApp;
import com.soltatec.listscreens.ListScreen;
import com.soltatec.listscreens.ListScreenForGoldDetail;
import com.soltatec.listscreens.ListScreenForResult;
import com.soltatec.vakifbankandroid.forms.formDeposit1;
import com.soltatec.vakifbankandroid.forms.formDeposit2;
import com.soltatec.vakifbankandroid.forms.formKrediCalculation;

import ServiceHttp.HelpStaticHashMaps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calculation screens, from the main screen's Calculation tools menu, over the bank service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CalculationScreensTest {

	/** From the main screen: the Calculation tools menu, then one of its rows. */
	private static ListScreen calculationMenu() throws Exception {
		// launch shuts down an SDK left by an earlier test and starts the manifest's launcher
		// activity, so every test begins on a fresh main screen.
		Activity main = TestApp.launch();
		main.findViewById(R.id.calculationtools).performClick();
		return TestApp.next(main, ListScreen.class);
	}

	private static ListView list(Activity screen) {
		// Menu levels are ListScreen and use listView1; result and detail screens use
		// listViewForDetail.
		return (ListView) screen.findViewById(screen instanceof ListScreen ? R.id.listView1 : R.id.listViewForDetail);
	}

	/** The value column of each row of a result or detail list. */
	private static List<String> values(Activity screen) {
		List<String> values = new ArrayList<String>();
		for (List<String> row : TestApp.rows(list(screen))) {
			// A row's texts come in layout order, so the last one is its value and any label comes
			// before it.
			values.add(row.get(row.size() - 1));
		}
		return values;
	}

	/** The view of one element of a form (its row in the form's list). */
	private static View element(Activity form, int row) {
		// Only these three form classes keep their elements in elementListView; every other form
		// is looked up in listviewConverter.
		ListView elements = (ListView) form.findViewById(form instanceof formKrediCalculation || form instanceof formDeposit1
				|| form instanceof formDeposit2 ? R.id.elementListView : R.id.listviewConverter);
		return elements.getAdapter().getView(row, null, elements);
	}

	/** Picks an option of a list field: a touch opens its dialog, a tap on the option closes it. */
	private static void choose(Activity form, int row, int option) {
		// The field reacts to a touch, not a click, so a single ACTION_DOWN event at time 0 and
		// point (0, 0) opens its dialog. The option is then tapped by position in the first
		// ListView of the dialog shown last.
		TestApp.views(element(form, row), EditText.class).get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		TestApp.clickRow(TestApp.views(TestApp.shownDialog(), ListView.class).get(0), option);
	}

	@Test
	public void loanCalculatorShowsTheInstalmentsOfTheChosenCreditAndSliders() throws Exception {
		// Cleared before the menu opens, so this test cannot see a credit list that an earlier
		// test left in the static map.
		HelpStaticHashMaps.myMapCreditList = null;
		ListScreenForResult.backscrinId = 3; // as the deposit rates left it when their result was closed by the home button
		ListScreen menu = calculationMenu();
		TestApp.clickRow(list(menu), 0);
		// The credit list screen starts only after the service answers, hence awaitNext rather
		// than next.
		ListScreen credits = TestApp.awaitNext(menu, ListScreen.class);
		List<List<String>> names = new ArrayList<List<String>>();
		List<Map<String, String>> individual = new ArrayList<Map<String, String>>();
		for (Map<String, String> credit : TestApp.data("credit")) {
			// Only segment B credits are expected, kept in data-file order, so individual.get(2)
			// is the credit on the row tapped below.
			if (credit.get("segment").equals("B")) {
				names.add(Arrays.asList(credit.get("creditNameField")));
				individual.add(credit);
			}
		}
		assertEquals(names, TestApp.rows(list(credits)));

		// A housing loan: maturity, amount and grace sliders, the insurance choice (the right one, code E).
		TestApp.clickRow(list(credits), 2);
		formKrediCalculation form = TestApp.next(credits, formKrediCalculation.class);
		Map<String, String> credit = individual.get(2);
		// Slider progress counts up from the credit's lowest value, so 24 minus the bottom lands
		// on 24 months; a bottom of 3 gives progress 21. The next line does the same to land the
		// amount on 100,000.
		TestApp.slide(TestApp.views(element(form, 0), SeekBar.class).get(0), 24 - Integer.parseInt(credit.get("maturityPeriodBottomField")));
		TestApp.slide(TestApp.views(element(form, 1), SeekBar.class).get(0), 100000 - Integer.parseInt(credit.get("minCreditAmountField")));
		// Two grace months; the expected figures below assume them.
		TestApp.slide(TestApp.views(element(form, 3), SeekBar.class).get(0), 2);
		// The insurance element holds two texts, and the half whose text is str_casco_from_other
		// is chosen by clicking its parent view.
		for (TextView half : TestApp.views(element(form, 4), TextView.class)) {
			if (half.getText().toString().equals(form.getString(R.string.str_casco_from_other))) {
				((View) half.getParent()).performClick();
			}
		}
		TestApp.views(element(form, 5), Button.class).get(0).performClick();
		ListScreenForResult result = TestApp.awaitNext(form, ListScreenForResult.class);

		// The rate is a monthly percent turned into a fraction. Two grace months add interest to
		// the principal, and the instalment is an annuity over the remaining 22 months. For
		// example, 1.5 gives 0.015, a principal of 103,022.50 and an instalment of 103022.5 ×
		// 0.015 / (1 − 1.015^-22).
		double rate = Double.parseDouble(credit.get("insuredRate")) / 100;
		double principal = 100000 * Math.pow(1 + rate, 2);
		BigDecimal instalment = BigDecimal.valueOf(principal * rate / (1 - Math.pow(1 + rate, -22))).setScale(2, RoundingMode.HALF_UP);
		// The result list shows each value with a leading space, and the total is the rounded
		// instalment times 22.
		assertEquals(Arrays.asList(" " + credit.get("creditNameField"), " 100,000.00", " 24", " 1", " 2", " " + credit.get("insuredRate"),
				" " + credit.get("kkdf"), " " + credit.get("bsmv"), " " + money(instalment) + " TL",
				" " + money(instalment.multiply(BigDecimal.valueOf(22))) + " TL"), values(result));
	}

	/** An amount grouped by thousands with ','. */
	private static String money(BigDecimal amount) {
		// Locale.US makes the grouping ',' and the decimal point '.', whatever the machine's
		// default; 5533.1 becomes "5,533.10".
		return String.format(java.util.Locale.US, "%,.2f", amount);
	}

	@Test
	public void depositRatesByCurrencyAndAmountRange() throws Exception {
		ListScreen menu = calculationMenu();
		TestApp.clickRow(list(menu), 1);
		ListScreen deposits = TestApp.next(menu, ListScreen.class);
		TestApp.clickRow(list(deposits), 0);
		formDeposit1 form = TestApp.next(deposits, formDeposit1.class);
		// These picks must match the data row filtered below: USD and the amount range that starts
		// at 100001.
		choose(form, 0, 1);
		choose(form, 1, 2);
		TestApp.views(element(form, 2), Button.class).get(0).performClick();
		ListScreenForResult result = TestApp.awaitNext(form, ListScreenForResult.class);

		String[] rates = null;
		for (Map<String, String> deposit : TestApp.data("deposit")) {
			if (deposit.get("currency").equals("USD") && deposit.get("from").equals("100001")) {
				rates = deposit.get("rates").split("\\s+");
			}
		}
		// The first depositMaturities entry lists the band starts. Row 0 is the demand deposit
		// "Vadesiz", every other row is its band plus the day word, and rates are shown with a
		// decimal comma.
		String[] bands = TestApp.data("depositMaturities").get(0).get("ranges").split("\\s+");
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i < rates.length; i++) {
			rows.add(Arrays.asList(i == 0 ? "Vadesiz" : bands[i] + " " + result.getString(R.string.str_day), rates[i].replace('.', ',')));
		}
		assertEquals(rows, TestApp.rows(list(result)));
	}

	@Test
	public void depositCalculatorShowsTheAmountAtMaturity() throws Exception {
		ListScreen menu = calculationMenu();
		TestApp.clickRow(list(menu), 1);
		ListScreen deposits = TestApp.next(menu, ListScreen.class);
		TestApp.clickRow(list(deposits), 1);
		formDeposit2 form = TestApp.next(deposits, formDeposit2.class);
		choose(form, 0, 1);
		TestApp.views(element(form, 1), EditText.class).get(0).setText("32");
		TestApp.views(element(form, 3), EditText.class).get(0).setText("10000");
		TestApp.views(element(form, 4), Button.class).get(0).performClick();
		ListScreenForResult result = TestApp.awaitNext(form, ListScreenForResult.class);

		// USD, 1.001-25.000, 32-44 days.
		String rate = TestApp.data("deposit").get(5).get("rates").split("\\s+")[5];
		// Simple interest per year of 365 days on a percent rate, hence 36500. A rate of 2.5 gives
		// 10000 × 2.5 × 32 / 36500 = 21.92, shown as "10,021.92 USD".
		BigDecimal interest = new BigDecimal("10000").multiply(new BigDecimal(rate)).multiply(BigDecimal.valueOf(32)).divide(BigDecimal.valueOf(36500), 2, RoundingMode.HALF_UP);
		assertEquals(Arrays.asList("10,000.00 USD", "32", rate + " %", money(interest.add(new BigDecimal("10000"))) + " USD"), values(result));
	}

	@Test
	public void fundPrices() throws Exception {
		ListScreen menu = calculationMenu();
		TestApp.clickRow(list(menu), 3);
		ListScreenForGoldDetail funds = TestApp.awaitNext(menu, ListScreenForGoldDetail.class);
		List<List<String>> rows = new ArrayList<List<String>>();
		for (Map<String, String> fund : TestApp.data("fund")) {
			// Prices are shown with '.' for ',' and cut to seven characters, so "1,2345678" is
			// expected as "1.234567".
			rows.add(Arrays.asList(fund.get("fundTypeField"), fund.get("buyAmountField").replace(',', '.').substring(0, 7),
					fund.get("sellAmountField").replace(',', '.').substring(0, 7)));
		}
		assertEquals(rows, TestApp.rows(list(funds)));
	}

	@Test
	public void fundPricesSentInChunksWithoutALengthAreReadWhole() throws Exception {
		TestApp.bank().chunked = true;
		try {
			fundPrices();
		} finally {
			TestApp.bank().chunked = false;
		}
	}

	@Test
	public void anEmptyFundListTellsThePricesAreNotSet() throws Exception {
		ListScreen menu = calculationMenu();
		// A data file with no rows gives an empty fund list, and the app shows the not-determined
		// message instead of a screen.
		try (AutoCloseable empty = TestApp.bankWith("<bank/>")) {
			TestApp.clickRow(list(menu), 3);
			TestApp.await(() -> menu.getString(R.string.str_treasury_prices_have_not_been_determined).equals(TestApp.shownMessage()));
		}
		TestApp.clickRow(list(menu), 3);
		TestApp.awaitNext(menu, ListScreenForGoldDetail.class);
	}

	@Test
	public void withTheBankDownTheLoanListOpensEmptyAndTheRatesAreNotSet() throws Exception {
		HelpStaticHashMaps.myMapCreditList = null;
		ListScreen menu = calculationMenu();
		// closedUrl gives a port where nothing listens. The credit list still opens, but with no
		// adapter, and the rates row shows the not-determined message.
		try (AutoCloseable down = TestApp.bankAt(TestApp.closedUrl())) {
			TestApp.clickRow(list(menu), 0);
			assertEquals(null, list(TestApp.awaitNext(menu, ListScreen.class)).getAdapter());
			TestApp.clickRow(list(menu), 2);
			TestApp.await(() -> menu.getString(R.string.str_treasury_prices_have_not_been_determined).equals(TestApp.shownMessage()));
		}
	}

	/** Product and service fees: group, transaction and channel lists, then the fee's dialog. */
	private static ListScreen fees() throws Exception {
		HelpStaticHashMaps.myMapProduct = null;
		ListScreen menu = calculationMenu();
		TestApp.clickRow(list(menu), 4);
		return TestApp.awaitNext(menu, ListScreen.class);
	}

	@Test
	public void feeTreeDownToAFeesDialog() throws Exception {
		ListScreen groups = fees();
		assertEquals(Arrays.asList(Arrays.asList("Hesap İşlemleri"), Arrays.asList("Kart İşlemleri"), Arrays.asList("Kredi İşlemleri")), TestApp.rows(list(groups)));
		TestApp.clickRow(list(groups), 0);
		ListScreen transactions = TestApp.next(groups, ListScreen.class);
		assertEquals(Arrays.asList(Arrays.asList("Havale"), Arrays.asList("EFT"), Arrays.asList("Döviz Transferi")), TestApp.rows(list(transactions)));
		TestApp.clickRow(list(transactions), 1);
		ListScreen channels = TestApp.next(transactions, ListScreen.class);
		assertEquals(Arrays.asList(Arrays.asList("Şube"), Arrays.asList("İnternet ve Mobil Şube")), TestApp.rows(list(channels)));
		TestApp.clickRow(list(channels), 0);
		ListScreen expenses = TestApp.next(channels, ListScreen.class);
		assertEquals(Arrays.asList(Arrays.asList("EFT Ücreti (50.000 TL'ye kadar)"), Arrays.asList("EFT Ücreti (50.000 TL üzeri)")), TestApp.rows(list(expenses)));

		TestApp.clickRow(list(expenses), 1);
		List<String> shown = new ArrayList<String>();
		// The dialog's texts alternate label and value, so the odd indexes 1 to 11 are its six
		// values.
		for (int i = 1; i < 12; i += 2) { // label, value, label, value...
			shown.add(TestApp.dialogTexts().get(i).trim());
		}
		assertEquals(Arrays.asList("42.00 TL", "0 %", "42.00 TL", "0 %", "Tek seferde 50.000 TL üzeri EFT", "01.07.2026"), shown);
	}

	@Test
	public void goingBackALevelOfFeesKeepsItsNamesForTheNextPick() throws Exception {
		ListScreen groups = fees();
		TestApp.clickRow(list(groups), 0);
		ListScreen transactions = TestApp.next(groups, ListScreen.class);
		TestApp.clickRow(list(transactions), 1);
		// Going back from one transaction's channels and picking another must show only that
		// transaction's channel names.
		TestApp.next(transactions, ListScreen.class).onBackPressed();
		TestApp.clickRow(list(transactions), 2);
		assertEquals(Arrays.asList(Arrays.asList("Şube")), TestApp.rows(list(TestApp.next(transactions, ListScreen.class))));
	}

	@Test
	public void anEmptyFeeListOpensAnEmptyLevelToGoBackFrom() throws Exception {
		HelpStaticHashMaps.myMapProduct = null;
		ListScreen menu = calculationMenu();
		try (AutoCloseable empty = TestApp.bankWith("<bank/>")) {
			TestApp.clickRow(list(menu), 4);
			ListScreen groups = TestApp.awaitNext(menu, ListScreen.class);
			// An empty answer still opens the groups level, with no adapter, and back finishes it.
			assertEquals(null, list(groups).getAdapter());
			groups.onBackPressed();
			assertTrue(groups.isFinishing());
		} finally {
			// Cleared in finally so the empty map from this file does not reach later tests.
			HelpStaticHashMaps.myMapProduct = null;
		}
	}
}
