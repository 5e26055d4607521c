/*
 * Walks the market screens reached from the Markets menu, against the bank service that TestApp
 * serves, and derives every expected row from the data file instead of fixed strings. Helpers
 * repeat the app's arithmetic and formatting with BigDecimal, such as a stock's change from its
 * last two closes, a bill's price from its rate and the days to maturity, fx ratios and grouped
 * gold amounts, so that rows compare as exact strings. marketMenu, open and detail chain the
 * navigation that most tests start with, each launching a fresh main screen. Chart series and bill
 * prices depend on LocalDate.now(), so their expectations change from day to day along with the
 * app's output.
 */
package com.soltatec.markets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ralririx.mobile.R;
import com.ralririx.mobile.TestApp;
import com.soltatec.helper.Polygon;
import com.soltatec.listscreens.ListScreen;
import com.soltatec.listscreens.ListScreenForGoldDetail;
import com.soltatec.listscreens.ListScreenForResult;

import ServiceHttp.GetStockHistoryList;
import ServiceHttp.HelpStaticHashMaps;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The market screens, from the main screen's Markets menu, over the bank service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MarketScreensTest {

	/** From the main screen: the Markets menu, then the given row of the market menu (0 my page, 1 markets). */
	private static Activity marketMenu(int row) throws Exception {
		// Launches a new main screen on every call; row 0 opens MyPage and any other row opens a
		// further ListScreen.
		Activity main = TestApp.launch();
		main.findViewById(R.id.market).performClick();
		ListScreen menu = TestApp.next(main, ListScreen.class);
		TestApp.clickRow(list(menu), row);
		return row == 0 ? TestApp.next(menu, MyPage.class) : TestApp.next(menu, ListScreen.class);
	}

	private static ListView list(Activity screen) {
		// ListScreen shows listView1, while the table screens this class reads, such as
		// ListScreenForGoldDetail and ListScreenForResult, show listViewForDetail.
		return (ListView) screen.findViewById(screen instanceof ListScreen ? R.id.listView1 : R.id.listViewForDetail);
	}

	/** Taps a row of a list screen and waits for the market table it opens. */
	private static ListScreenForGoldDetail open(ListScreen from, int row) throws Exception {
		TestApp.clickRow(list(from), row);
		return TestApp.awaitNext(from, ListScreenForGoldDetail.class);
	}

	/** The stock detail of one symbol, found with the search of the all-symbols list. */
	private static TrentsActivity detail(String code) throws Exception {
		// Clearing the cached name list makes the all-symbols screen load it again; typing the
		// code filters the list, so row 0 is the first match.
		HelpStaticHashMaps.myMapStockNameList = null;
		ListScreenForGoldDetail all = open((ListScreen) marketMenu(1), 0);
		((EditText) all.findViewById(R.id.editSearchBist)).setText(code);
		TestApp.clickRow(list(all), 0);
		return TestApp.awaitNext(all, TrentsActivity.class);
	}

	/** Each stock of the data file as {code, kind, last close, change from the close before in %}. */
	private static List<String[]> stocks() throws Exception {
		List<String[]> stocks = new ArrayList<String[]>();
		for (Map<String, String> stock : TestApp.data("stock")) {
			// Closes are separated by whitespace and need at least two entries. For closes "10 11"
			// the last is 11 and the change is (11 − 10) × 100 / 10 = 10.00; the change is rounded
			// half up to two decimals, so 1/3 gives 33.33.
			String[] closes = stock.get("closes").split("\\s+");
			BigDecimal last = new BigDecimal(closes[closes.length - 1]);
			BigDecimal before = new BigDecimal(closes[closes.length - 2]);
			stocks.add(new String[] { stock.get("code"), stock.get("kind"), last.toPlainString(),
					last.subtract(before).multiply(BigDecimal.valueOf(100)).divide(before, 2, RoundingMode.HALF_UP).toPlainString() });
		}
		return stocks;
	}

	/** The rows {code, last, change} of one kind moving one way, the biggest move first. */
	private static List<List<String>> movers(String kind, int sign) throws Exception {
		List<String[]> movers = new ArrayList<String[]>();
		for (String[] stock : stocks()) {
			// A change of exactly zero matches neither sign, so such stocks appear in neither
			// list.
			if (stock[1].equals(kind) && new BigDecimal(stock[3]).signum() == sign) {
				movers.add(stock);
			}
		}
		// Sorts by the size of the change, largest first; List.sort is stable, so equal moves keep
		// the data file's order.
		movers.sort(Comparator.comparing((String[] s) -> new BigDecimal(s[3]).abs()).reversed());
		List<List<String>> rows = new ArrayList<List<String>>();
		for (String[] stock : movers) {
			rows.add(Arrays.asList(stock[0], stock[2], stock[3]));
		}
		return rows;
	}

	/**
	 * A year of one stock's closes as the chart gets them: one a calendar day, a Friday's close
	 * also on the Saturday and Sunday after it. The data file's last close is the latest trading day.
	 */
	private static List<Float> yearOfCloses(String code) throws Exception {
		String[] closes = null;
		for (Map<String, String> stock : TestApp.data("stock")) {
			if (stock.get("code").equals(code)) {
				closes = stock.get("closes").split("\\s+");
			}
		}
		// Walks back from today, skipping Saturdays and Sundays, so the last close falls on today
		// or the weekday before it; with today a Sunday, the last close is on Friday and the one
		// before on Thursday.
		LocalDate[] days = new LocalDate[closes.length];
		LocalDate day = LocalDate.now();
		for (int i = closes.length - 1; i >= 0; i--) {
			while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
				day = day.minusDays(1);
			}
			days[i] = day;
			day = day.minusDays(1);
		}
		List<Float> series = new ArrayList<Float>();
		for (int i = 0; i < closes.length; i++) {
			// Only closes dated within the last year are kept, and a Friday close is added three
			// times, so closes on Thursday and Friday give Thursday, Friday, Friday, Friday.
			if (!days[i].isBefore(LocalDate.now().minusYears(1))) {
				int copies = days[i].getDayOfWeek() == DayOfWeek.FRIDAY ? 3 : 1;
				for (int c = 0; c < copies; c++) {
					series.add(Float.parseFloat(closes[i]));
				}
			}
		}
		return series;
	}

	private static List<Float> chart() {
		List<Float> points = new ArrayList<Float>();
		// Boxing the chart's values into a List<Float> lets assertEquals compare them with
		// yearOfCloses.
		for (float point : Polygon.getDegrees()) {
			points.add(point);
		}
		return points;
	}

	@Test
	public void allSymbolsAreListedAndSearched() throws Exception {
		HelpStaticHashMaps.myMapStockNameList = null;
		ListScreenForGoldDetail all = open((ListScreen) marketMenu(1), 0);
		List<List<String>> expected = new ArrayList<List<String>>();
		List<List<String>> found = new ArrayList<List<String>>();
		for (String[] stock : stocks()) {
			expected.add(Arrays.asList(stock[0], stock[2], stock[3]));
			// The search below types lower case "krm", so the expected match ignores case.
			if (stock[0].contains("KRM")) {
				found.add(Arrays.asList(stock[0], stock[2], stock[3]));
			}
		}
		// Unfiltered, the list shows every stock in the data file's order as {code, last, change}.
		assertEquals(expected, TestApp.rows(list(all)));

		((EditText) all.findViewById(R.id.editSearchBist)).setText("krm");
		assertEquals(found, TestApp.rows(list(all)));
	}

	@Test
	public void risingAndFallingStocksAndWarrants() throws Exception {
		ListScreen markets = (ListScreen) marketMenu(1);
		// Market rows 1 to 4 are rising stocks, falling stocks, rising warrants and falling
		// warrants.
		assertEquals(movers("stock", 1), TestApp.rows(list(open(markets, 1))));
		assertEquals(movers("stock", -1), TestApp.rows(list(open(markets, 2))));
		assertEquals(movers("warrant", 1), TestApp.rows(list(open(markets, 3))));
		assertEquals(movers("warrant", -1), TestApp.rows(list(open(markets, 4))));
	}

	@Test
	public void stockDetailShowsTheSessionTheChartsAndTogglesTheFavourite() throws Exception {
		TrentsActivity trents = detail("ADBGRE");
		// Data row 0 is taken to be ADBGRE, the symbol opened above.
		Map<String, String> stock = TestApp.data("stock").get(0);
		String[] closes = stock.get("closes").split("\\s+");
		BigDecimal last = new BigDecimal(closes[closes.length - 1]);
		BigDecimal before = new BigDecimal(closes[closes.length - 2]);
		List<String> values = new ArrayList<String>();
		for (List<String> row : TestApp.rows((ListView) trents.findViewById(R.id.listViewForMarketsDetail))) {
			values.add(row.get(1));
		}
		// The second and third values are the previous close times 0.9 and 1.1, rounded half up to
		// two decimals; a previous close of 10 gives 9.00 and 11.00.
		assertEquals(Arrays.asList(stock.get("aOFField"), before.multiply(new BigDecimal("0.9")).setScale(2, RoundingMode.HALF_UP).toPlainString(),
				before.multiply(new BigDecimal("1.1")).setScale(2, RoundingMode.HALF_UP).toPlainString(), stocks().get(0)[3],
				last.toPlainString(), before.toPlainString(), last.subtract(before).toPlainString(), stock.get("highestField"),
				stock.get("lowestField"), stock.get("lastBuyField"), stock.get("lastSellField")), values);

		// The year chart holds every close; the month and week charts are the last 32 and 8 days.
		List<Float> year = yearOfCloses("ADBGRE");
		assertEquals(year, chart());
		// drawn again, as after any invalidate, the chart keeps its values and its size
		float width = Polygon.CanvasW;
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
		trents.findViewById(R.id.poly4).draw(canvas);
		trents.findViewById(R.id.poly4).draw(canvas);
		assertEquals(year, chart());
		assertEquals(width, Polygon.CanvasW, 0f);
		trents.findViewById(R.id.btnMenuMount).performClick();
		assertEquals(year.subList(year.size() - 32, year.size()), chart());
		trents.findViewById(R.id.btnMenuWeek).performClick();
		assertEquals(year.subList(year.size() - 8, year.size()), chart());
		trents.findViewById(R.id.btnMenuYear).performClick();
		assertEquals(year, chart());

		Button favourite = (Button) trents.findViewById(R.id.but_put_my_trents2);
		// Each click flips the button's text and shows a message, first for the addition and then
		// for the removal.
		assertEquals(trents.getString(R.string.str_add_to_your_favorites), favourite.getText().toString());
		favourite.performClick();
		assertEquals(trents.getString(R.string.str_remove_from_your_favorites), favourite.getText().toString());
		assertEquals(trents.getString(R.string.str_saved_successfully_favorites), TestApp.shownMessage());
		favourite.performClick();
		assertEquals(trents.getString(R.string.str_add_to_your_favorites), favourite.getText().toString());
		assertEquals(trents.getString(R.string.str_was_removed_from_your_favorites_), TestApp.shownMessage());
	}

	@Test
	public void myPageListsOpensAndDeletesFavourites() throws Exception {
		// Adds TRSBNK as a favourite before My page is opened, so it is the only row.
		detail("TRSBNK").findViewById(R.id.but_put_my_trents2).performClick();
		MyPage myPage = (MyPage) marketMenu(0);
		ListView favourites = (ListView) myPage.findViewById(R.id.listForMyPage);
		// The adapter is set only once the favourites have loaded.
		TestApp.await(() -> favourites.getAdapter() != null);
		assertEquals(Arrays.asList(Arrays.asList("TRSBNK")), TestApp.rows(favourites));

		TestApp.clickRow(favourites, 0);
		TrentsActivity trents = TestApp.awaitNext(myPage, TrentsActivity.class);
		// The fifth row is the last trade, TRSBNK's last close.
		String[] closes = TestApp.data("stock").get(5).get("closes").split("\\s+");
		assertEquals(closes[closes.length - 1], TestApp.rows((ListView) trents.findViewById(R.id.listViewForMarketsDetail)).get(4).get(1));

		// The first click on edit enters the edit mode, and the second deletes the checked rows,
		// which here leaves only the empty-list message.
		Button edit = (Button) myPage.findViewById(R.id.butDuzenle);
		edit.performClick();
		((CheckBox) favourites.getAdapter().getView(0, null, favourites).findViewById(R.id.checkBox1)).setChecked(true);
		edit.performClick();
		assertEquals(Arrays.asList(Arrays.asList(myPage.getString(R.string.str_non_info_for_list))), TestApp.rows(favourites));
	}

	@Test
	public void aRowTheListReusesMarksItsOwnFavourite() throws Exception {
		// The favourites are listed in the order they were added.
		detail("TRSBNK").findViewById(R.id.but_put_my_trents2).performClick();
		detail("ADBGRE").findViewById(R.id.but_put_my_trents2).performClick();
		MyPage myPage = (MyPage) marketMenu(0);
		ListView favourites = (ListView) myPage.findViewById(R.id.listForMyPage);
		TestApp.await(() -> favourites.getAdapter() != null);
		assertEquals(Arrays.asList(Arrays.asList("TRSBNK"), Arrays.asList("ADBGRE")), TestApp.rows(favourites));

		Button edit = (Button) myPage.findViewById(R.id.butDuzenle);
		edit.performClick();
		// The list hands the first row's view back for the second, as when it scrolls.
		View row = favourites.getAdapter().getView(0, null, favourites);
		((CheckBox) row.findViewById(R.id.checkBox1)).setChecked(true);
		// Binding row 1 into the view checked for row 0 must show row 1's own unchecked state, not
		// the leftover check.
		CheckBox box = (CheckBox) favourites.getAdapter().getView(1, row, favourites).findViewById(R.id.checkBox1);
		assertFalse(box.isChecked());
		box.setChecked(true);
		// Binding row 0 again shows its check, so each row keeps its own mark; after row 0 is
		// unchecked only ADBGRE is deleted.
		box = (CheckBox) favourites.getAdapter().getView(0, row, favourites).findViewById(R.id.checkBox1);
		assertTrue(box.isChecked());
		box.setChecked(false);
		edit.performClick();
		assertEquals(Arrays.asList(Arrays.asList("TRSBNK")), TestApp.rows(favourites));
	}

	@Test
	public void billsAndBondsArePricedForToday() throws Exception {
		List<List<String>> expected = new ArrayList<List<String>>();
		for (Map<String, String> bill : TestApp.data("bill")) {
			// Bills that are due today or earlier give days ≤ 0 and are left out of the expected
			// rows.
			LocalDate end = LocalDate.parse(bill.get("maturityEndField"));
			long days = ChronoUnit.DAYS.between(LocalDate.now(), end);
			if (days > 0) {
				expected.add(Arrays.asList(bill.get("bondTypeField"), price(bill.get("buyInterestField"), days), price(bill.get("sellInterestField"), days),
						"Maturity:" + end.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), "% " + bill.get("buyInterestField"), "% " + bill.get("sellInterestField")));
			}
		}
		// Row 6 of the market list opens the bills and bonds.
		assertEquals(expected, TestApp.rows(list(open((ListScreen) marketMenu(1), 6))));
	}

	/** What 100 due in the given days is worth at the yearly simple rate, four decimals. */
	private static String price(String rate, long days) {
		// The price is 100 / (1 + rate × days / 36500); a rate of 36.5 over 100 days gives a
		// factor of 1.1 and a price of 90.9091. DECIMAL64 keeps 16 digits in the inner division
		// before the final four-decimal rounding.
		BigDecimal factor = BigDecimal.ONE.add(new BigDecimal(rate).multiply(BigDecimal.valueOf(days)).divide(BigDecimal.valueOf(36500), MathContext.DECIMAL64));
		return BigDecimal.valueOf(100).divide(factor, 4, RoundingMode.HALF_UP).toPlainString();
	}

	@Test
	public void eurobondsAreListedOrRefused() throws Exception {
		ListScreen markets = (ListScreen) marketMenu(1);
		List<List<String>> expected = new ArrayList<List<String>>();
		for (Map<String, String> bond : TestApp.data("eurobond")) {
			// Only bonds with status "01" and a buy amount are listed, and the yyyy-mm-dd end date
			// is reversed to dd.mm.yyyy.
			if (bond.get("status").equals("01") && !bond.get("buyAmountField").isEmpty()) {
				String[] end = bond.get("periodEndField").split("-");
				expected.add(Arrays.asList(bond.get("currenyTypeField"), bond.get("buyAmountField") + " TL", bond.get("sellAmountField") + " TL",
						"ISIN : " + bond.get("outIsinField"), "Vade: " + end[2] + "." + end[1] + "." + end[0]));
			}
		}
		assertEquals(expected, TestApp.rows(list(open(markets, 7))));

		// A bond with status "02" makes row 7 show the not-salable message instead of the list.
		try (AutoCloseable bank = TestApp.bankWith("<bank><eurobond outIsinField=\"US900123BH78\" currenyTypeField=\"USD\" buyAmountField=\"88.420\""
				+ " sellAmountField=\"89.380\" periodEndField=\"2036-02-17\" status=\"02\"/></bank>")) {
			TestApp.clickRow(list(markets), 7);
			TestApp.await(() -> markets.getString(R.string.str_eurobonds_are_not_salable).equals(TestApp.shownMessage()));
		}
		// An empty buy amount makes row 7 show the message that prices have not been set.
		try (AutoCloseable bank = TestApp.bankWith("<bank><eurobond outIsinField=\"XS1843443273\" currenyTypeField=\"EUR\" buyAmountField=\"\""
				+ " sellAmountField=\"\" periodEndField=\"2030-01-22\" status=\"01\"/></bank>")) {
			TestApp.clickRow(list(markets), 7);
			TestApp.await(() -> markets.getString(R.string.str_treasury_prices_have_not_been_determined).equals(TestApp.shownMessage()));
		}
	}

	@Test
	public void freeMarketShowsFxRatesAndGoldPricesWithADetail() throws Exception {
		ListScreen markets = (ListScreen) marketMenu(1);
		// Row 5 opens the free market, whose row 0 lists fx rates and row 1 gold prices.
		TestApp.clickRow(list(markets), 5);
		ListScreen freeMarket = TestApp.next(markets, ListScreen.class);

		List<List<String>> rates = new ArrayList<List<String>>();
		BigDecimal usd = null;
		for (Map<String, String> fx : TestApp.data("fx")) {
			// The mid rate is (buy + sell) / 2; the first fx row's mid is the base, so that row's
			// ratio is 1.00000. The ratio is rounded half up to six decimals and then cut to five,
			// so 2 / 3 gives 0.666667 and then 0.66666.
			BigDecimal mid = new BigDecimal(fx.get("fxBuyField")).add(new BigDecimal(fx.get("fxSellField"))).divide(BigDecimal.valueOf(2));
			usd = usd == null ? mid : usd;
			rates.add(Arrays.asList(fx.get("fxTypeField"), five(fx.get("fxBuyField")), five(fx.get("fxSellField")),
					fx.get("fxTypeField") + "/USD :" + mid.divide(usd, 6, RoundingMode.HALF_UP).setScale(5, RoundingMode.DOWN).toPlainString()));
		}
		assertEquals(rates, TestApp.rows(list(open(freeMarket, 0))));

		ListScreenForGoldDetail golds = open(freeMarket, 1);
		List<Map<String, String>> data = TestApp.data("gold");
		List<List<String>> prices = new ArrayList<List<String>>();
		for (Map<String, String> gold : data) {
			// The list shows buy and sell amounts grouped with "000" added at the end.
			prices.add(Arrays.asList(gold.get("goldNameField"), money(gold.get("lastBuyAmountField")) + "000", money(gold.get("lastSellAmountField")) + "000"));
		}
		assertEquals(prices, TestApp.rows(list(golds)));

		// Row 1's detail lists its values in the second column, compared in order with data row 1.
		TestApp.clickRow(list(golds), 1);
		ListScreenForResult detail = TestApp.next(golds, ListScreenForResult.class);
		Map<String, String> gold = data.get(1);
		List<String> values = new ArrayList<String>();
		for (List<String> row : TestApp.rows(list(detail))) {
			values.add(row.get(1));
		}
		assertEquals(Arrays.asList(gold.get("goldNameField"), money(gold.get("sellBeforeClosingField")) + " TL/gr", money(gold.get("buyBottomField")) + " TL/gr",
				money(gold.get("buyTopField")) + " TL/gr", change(gold.get("lastBuyAmountField"), gold.get("buyBeforeClosingField")) + " %",
				change(gold.get("lastSellAmountField"), gold.get("sellBeforeClosingField")) + " %", money(gold.get("lastBuyAmountField")) + " TL/gr",
				money(gold.get("lastSellAmountField")) + " TL/gr", money(gold.get("buyBeforeClosingField")) + " TL/gr",
				money(gold.get("sellTopField")) + " TL/gr", money(gold.get("sellBottomField")) + " TL/gr"), values);
	}

	/** A rate with five decimals, cut or padded. */
	private static String five(String rate) {
		// "1.2" gives "1.20000" and "1.234567" gives "1.23456".
		return new BigDecimal(rate).setScale(5, RoundingMode.DOWN).toPlainString();
	}

	/** An amount grouped by thousands with ',' (the data's amounts are under a million). */
	private static String money(String amount) {
		// The amount must contain a '.', or substring throws; "12345.67" gives "12,345.67", and
		// "999.5" stays as it is.
		int dot = amount.indexOf('.');
		String whole = amount.substring(0, dot);
		return (whole.length() > 3 ? whole.substring(0, whole.length() - 3) + "," + whole.substring(whole.length() - 3) : whole) + amount.substring(dot);
	}

	/** The change from before to now in %, two decimals. */
	private static String change(String now, String before) {
		// A now of 105 and a before of 100 give 5.00.
		BigDecimal b = new BigDecimal(before);
		return new BigDecimal(now).subtract(b).multiply(BigDecimal.valueOf(100)).divide(b, 2, RoundingMode.HALF_UP).toPlainString();
	}

	@Test
	public void aStockDetailWithTheServiceDownTellsSoAndTheListStays() throws Exception {
		HelpStaticHashMaps.myMapStockNameList = null;
		ListScreenForGoldDetail all = open((ListScreen) marketMenu(1), 0);
		// With the service unreachable, tapping a symbol shows the error, and the already loaded
		// list keeps one row for each stock.
		try (AutoCloseable down = TestApp.bankAt(TestApp.closedUrl())) {
			TestApp.clickRow(list(all), 0);
			TestApp.await(() -> all.getString(R.string.str_unaccepted_response_from_service).equals(TestApp.shownMessage()));
		}
		assertEquals(stocks().size(), list(all).getAdapter().getCount());
	}

	@Test
	public void theHistoryCarriesEachFridayIntoItsWeekend() throws Exception {
		TestApp.bank();
		// Calls the history service directly, without any screen.
		GetStockHistoryList history = new GetStockHistoryList();
		history.StrinStockField = "MRVENJ";
		history.callWebService();
		DateTimeFormatter ymd = DateTimeFormatter.ofPattern("yyyyMMdd");
		// Each date must be the day after the previous one, so the history has no gaps, and a
		// Saturday or Sunday repeats the close before it.
		for (int i = 1; i < history.myMap.size(); i++) {
			LocalDate day = LocalDate.parse(history.myMap.get(i).get("outDateField"), ymd);
			assertEquals(LocalDate.parse(history.myMap.get(i - 1).get("outDateField"), ymd).plusDays(1), day);
			if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
				assertEquals(history.myMap.get(i - 1).get("lastTransactionAmountField"), history.myMap.get(i).get("lastTransactionAmountField"));
			}
		}
		// The history has as many days as the series yearOfCloses builds for the same symbol.
		assertEquals(yearOfCloses("MRVENJ").size(), history.myMap.size());
	}
}
