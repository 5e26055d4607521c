/*
 * Checks the static text helpers of APPMethods under Robolectric: money amounts grouped with a
 * comma every three digits, fraction digits padded or cut, trailing zeros dropped, dates
 * reformatted, and the fixed counts and option arrays the forms read. Each test calls the helpers
 * directly with literal inputs and compares exact strings, so any change in a separator or in
 * padding fails an equality. Some checks chain two helpers, passing one's output straight into the
 * next. The date test changes the JVM's default locale and restores it before it ends.
 */
package com.soltatec.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The number, money and date texts of the public screens, and the fixed lists their forms read. */
@RunWith(RobolectricTestRunner.class)
public class APPMethodsTest {

	@Test
	public void moneyTextGroupsThousandsAndKeepsTheFraction() {
		// The integer part gets a comma every three digits while the fraction passes through
		// untouched: 1234567.5 becomes 1,234,567.5.
		assertEquals("1,234,567.5", APPMethods.currencyConversionType("1234567.5"));
		// The minus sign stays in front and is not counted as a digit, so -1000 gets one separator
		// and no leading comma.
		assertEquals("-1,000", APPMethods.currencyConversionType("-1000"));
		// Six digits give exactly one separator; three or fewer give none, so no comma appears
		// before the first group.
		assertEquals("100,000", APPMethods.currencyConversionType("100000"));
		assertEquals("999", APPMethods.currencyConversionType("999"));
		// A comma in the input is read as the decimal mark, so 1234,5 comes out with a dot
		// fraction and a comma group.
		assertEquals("1,234.5", APPMethods.currencyConversionType("1234,5"));
		// Blank, empty and null inputs come back as they went in, so callers may pass service
		// fields without checking them first.
		assertEquals(" ", APPMethods.currencyConversionType(" "));
		assertEquals("", APPMethods.currencyConversionType(""));
		assertNull(APPMethods.currencyConversionType(null));
		// The deposit rate rows: service amounts with a decimal comma and dot grouping.
		assertEquals("1,234,567.89", APPMethods.currencyConversionType(APPMethods.strReplaceKomaWithNumberAndPutManyFormat("1.234.567,89")));
		// A value with dots and no comma is returned as it is, not regrouped.
		assertEquals("101.250", APPMethods.strReplaceKomaWithNumberAndPutManyFormat("101.250"));
		// The gold rows: grouped first, then five fraction digits.
		assertEquals("18,620.00000", APPMethods.strAfterDot_MadeExpectedLength(APPMethods.currencyConversionType("18620.00"), 5));
	}

	@Test
	public void fractionDigitsArePaddedCutOrDropped() {
		// Zeros are appended up to the requested length: 1.5 at three digits gives 1.500.
		assertEquals("1.500", APPMethods.strAfterDot_MadeExpectedLength("1.5", 3));
		assertEquals("2.12", APPMethods.strAfterDot_MadeExpectedLength("2.123456", 2));
		// A value with no dot gets one added before the padding zeros.
		assertEquals("7.00", APPMethods.strAfterDot_MadeExpectedLength("7", 2));
		// A length of zero drops the dot as well, and 3.7 gives 3 rather than 4, so surplus digits
		// are cut, not rounded.
		assertEquals("3", APPMethods.strAfterDot_MadeExpectedLength("3.7", 0));
		assertEquals("", APPMethods.strAfterDot_MadeExpectedLength("", 2));
		assertNull(APPMethods.strAfterDot_MadeExpectedLength(null, 2));

		// Only trailing zeros after the separator are removed.
		assertEquals("1,5", APPMethods.strAftherKommaUnNecessaryZero("1,5000"));
		// When every fraction digit is zero the separator goes too, leaving the integer part.
		assertEquals("2", APPMethods.strAftherKommaUnNecessaryZero("2,00"));
		assertEquals("0", APPMethods.strAftherKommaUnNecessaryZero("0,00"));
		// A dot separator is handled the same way as a comma.
		assertEquals("3.25", APPMethods.strAftherKommaUnNecessaryZero("3.250"));
		assertEquals("10,05", APPMethods.strAftherKommaUnNecessaryZero("10,05"));
		// Without a separator the integer's own zeros are kept: 100 stays 100.
		assertEquals("100", APPMethods.strAftherKommaUnNecessaryZero("100"));
	}

	@Test
	public void datesForTheScreensAndTheServices() throws Exception {
		// Index 0 turns a year-month-day date into day.month.year; a trailing time is dropped and
		// an already dotted date passes through.
		assertEquals("05.03.2024", APPMethods.dateFormatter("2024-03-05", 0));
		assertEquals("05.03.2024", APPMethods.dateFormatter("2024-03-05T10:20:30", 0));
		assertEquals("05.03.2024", APPMethods.dateFormatter("05.03.2024", 0));
		assertEquals("", APPMethods.dateFormatter("", 0));
		// Index 1 pads a day or month to two digits, while index 2 leaves the value as it is.
		assertEquals("05", APPMethods.dateFormatter("5", 1));
		assertEquals("12", APPMethods.dateFormatter("12", 1));
		assertEquals("5", APPMethods.dateFormatter("5", 2));
		assertNull(APPMethods.dateFormatter(null, 0));

		// The services read ASCII digits whatever the phone's language.
		Locale before = Locale.getDefault();
		// Arabic for Egypt is a locale whose default number formatting can use non-ASCII digits,
		// so a formatter that followed the default locale would fail the pattern below.
		Locale.setDefault(new Locale("ar", "EG"));
		try {
			String lastYear = APPMethods.strDateLastYearWithFormat();
			String now = APPMethods.strDateNowWithFormat();
			// The produced text is the assertion's message, so a failure shows what came out.
			assertTrue(now, now.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}"));
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			Calendar expected = Calendar.getInstance();
			// Both texts are parsed with Locale.US, and the expected instant is now stepped back
			// one calendar year.
			expected.setTime(format.parse(now));
			expected.add(Calendar.YEAR, -1);
			long gap = expected.getTimeInMillis() - format.parse(lastYear).getTime();
			// The last-year value is taken first, so it may trail the expected instant by up to a
			// second but never lead it.
			assertTrue(lastYear + " a year before " + now, gap >= 0 && gap <= 1000);
		} finally {
			// Restored in finally so the Arabic default cannot leak into other tests run in the
			// same JVM.
			Locale.setDefault(before);
		}
	}

	@Test
	public void rowCountsAndFormOptionLists() {
		// Codes 1 to 4 give fixed row counts, 3 giving zero rows; any other code, including 0 and
		// negatives, falls back to 10.
		assertEquals(11, APPMethods.IntLengthForList(1));
		assertEquals(4, APPMethods.IntLengthForList(2));
		assertEquals(0, APPMethods.IntLengthForList(3));
		assertEquals(6, APPMethods.IntLengthForList(4));
		assertEquals(10, APPMethods.IntLengthForList(0));
		assertEquals(10, APPMethods.IntLengthForList(-1));

		// Each deposit range pairs with the amount sent for it, one above its lower bound.
		String[] ranges = APPMethods.returnStaticStringArray(0);
		assertEquals(5, ranges.length);
		for (int i = 0; i < ranges.length; i++) {
			// The first word of a range text is its lower bound written with dot grouping;
			// stripping the dots makes it an int, so a bound written 10.000 becomes 10000 and must
			// pair with 10001.
			int lower = Integer.parseInt(ranges[i].trim().split(" ")[0].replace(".", ""));
			assertEquals(String.valueOf(lower + 1), APPMethods.selectedMean(i));
		}
		// Index 5, one past the five ranges, gives an empty string rather than failing.
		assertEquals("", APPMethods.selectedMean(5));
		assertArrayEquals(new String[] { "TL", "USD", "EUR" }, APPMethods.returnStaticStringArray(1));
		String[] periods = APPMethods.returnStaticStringArray(4);
		// Only the order is checked: the first period is not larger than the last.
		assertTrue(Integer.parseInt(periods[0]) <= Integer.parseInt(periods[periods.length - 1]));
		assertEquals(1, APPMethods.returnStaticStringArray(5).length);
		// Indexes outside 0 to 5 give null.
		assertNull(APPMethods.returnStaticStringArray(6));
		assertNull(APPMethods.returnStaticStringArray(-1));
	}
}
