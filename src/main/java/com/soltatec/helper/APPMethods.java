package com.soltatec.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralririx.mobile.R;
import com.soltatec.vakifbankandroid.MidAppConst;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shared state flags and static helpers of the public screens: text styles, number, money and
 * date formatting, the fixed option lists of the forms and the image of each list and map pin.
 * Every member is static, so it is reachable without an instance (ServiceHttp field initialisers
 * call the date helpers off the UI thread).
 */
public class APPMethods extends Definations {

	/** Selected item of the tablet's left menu, 0 for none (Definations.SEL_*). */
	public static int selectedMenuItem = 0;
	/** True while the main screen may kill the app when it stops; cleared before in-app navigation. */
	public static boolean bKillable = false;
	public static boolean bKillableSecond = false;
	/** The campaign banner of the main screen has been loaded in this process. */
	public static boolean bMainImagesInit = false;
	/** Activation was opened from the "re-activate" link. */
	public static Boolean bFromReActivateLing = false;
	/** Activation was opened from the "forgot my password" link. */
	public static Boolean bFromForgatPasswordLing = false;
	/** Set when a mobile signature screen was shown; the main screen restarts itself on return. */
	public static Boolean bFromSignaturetoScreen = false;
	public static boolean isAciveteDoneOneTime = false;
	/** 1 when the last activation ended with INVALID_STATE or INVALID_USER_ID, else 0. */
	public static int appStatus = 0;
	/** One of Definations.RE_ACTIVATION_NONE, RE_ACTIVATION_VALID, RE_ACTIVATION_REJECT. */
	public static int iReActiationStatus = RE_ACTIVATION_NONE;
	/** Row layout of ListCellAdapter: 0 common list, 1 detail list, 3 map list. */
	public static int IWINumber = 0;
	/** Screen width in pixels, stored by the main screen. */
	public static int windowsW = 0;
	/** Suffix of amounts in Turkish lira. */
	public static String currency = " TL";
	/** Suffix of gold prices, lira per gram. */
	public static String currencyWihtGram = " TL/gr";

	/** Every text style uses the first font of MidAppConst.FONT_FAMILY, from assets/fonts/. */
	private static final String FONT_PATH = "fonts/" + MidAppConst.FONT_FAMILY[0];
	/**
	 * Shared by every styled view. It stays null until the first style call supplies a Context.
	 */
	private static Typeface typeface = null;

	/**
	 * There is no zone and no milliseconds, so the text is in device local time with whole
	 * seconds.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Large and extra large screens (about 600 dp and more on the short side) count as tablets.
	 */
	public static boolean isTablet(Context context) {
		// The mask keeps only the size bits, and SIZE_LARGE is below SIZE_XLARGE, so ">=" takes
		// both large and extra large screens.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Loaded once from the assets of the first view styled. */
	private static Typeface appTypeface(Context context) {
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
		}
		return typeface;
	}

	/**
	 * When the font has no bold face, Android fakes the bold for the BOLD style.
	 */
	public static void setDoxBoldStyle(TextView textView) {
		textView.setTypeface(appTypeface(textView.getContext()), Typeface.BOLD);
	}

	public static void setDoxSystemStyle(TextView textView) {
		textView.setTypeface(appTypeface(textView.getContext()), Typeface.NORMAL);
	}

	/**
	 * Button, EditText and RadioButton are TextViews, so these wrappers only pass the view on.
	 */
	public static void setDoxBoldStyleForButtonText(Button button) {
		setDoxBoldStyle(button);
	}

	public static void setDoxSystemStyleForButtonText(Button button) {
		setDoxSystemStyle(button);
	}

	public static void setDoxBoldStyleForEditText(EditText editText) {
		setDoxBoldStyle(editText);
	}

	public static void setDoxSystemStyleEditText(EditText editText) {
		setDoxSystemStyle(editText);
	}

	public static void setDoxBoldStyleForRadioButton(RadioButton radioButton) {
		setDoxBoldStyle(radioButton);
	}

	/**
	 * Money text of a plain number: the integer part grouped by thousands with ',' and the
	 * fraction kept as given after '.', e.g. "1234567.5" gives "1,234,567.5" and "-1000" gives
	 * "-1,000". A comma is read as the decimal mark when the text has no dot. Text that is no
	 * number (null, empty, " ") comes back unchanged.
	 */
	public static String currencyConversionType(String number) {
		if (number == null) {
			return null;
		}
		String plain = number.trim();
		// The comma is read as a decimal mark only when the text has no dot. "1234,5" becomes
		// "1234.5", but "1.234,5" keeps its comma, fails to parse and comes back unchanged.
		if (plain.indexOf('.') < 0) {
			plain = plain.replace(',', '.');
		}
		try {
			// toPlainString writes exponent forms out in full ("1E+3" gives "1000"). It drops a
			// leading '+' and leading zeros ("007" gives "7") and keeps trailing zeros ("1.50"
			// stays "1.50").
			plain = new BigDecimal(plain).toPlainString();
		} catch (NumberFormatException e) {
			// This is the caller's text as given, not trimmed.
			return number;
		}
		String sign = "";
		// The sign is taken off before grouping. Otherwise it counts as a digit, and "-100" would
		// become "-,100".
		if (plain.startsWith("-")) {
			sign = "-";
			plain = plain.substring(1);
		}
		int dot = plain.indexOf('.');
		String integer = dot < 0 ? plain : plain.substring(0, dot);
		String fraction = dot < 0 ? "" : plain.substring(dot);
		StringBuilder grouped = new StringBuilder();
		for (int i = 0; i < integer.length(); i++) {
			// A comma goes before each digit whose count of remaining digits is a multiple of
			// three. "1234567" gets commas before indexes 1 and 4.
			if (i > 0 && (integer.length() - i) % 3 == 0) {
				grouped.append(',');
			}
			grouped.append(integer.charAt(i));
		}
		return sign + grouped + fraction;
	}

	/**
	 * Pads with zeros or cuts the digits after the last '.' to exactly the given count, e.g.
	 * ("1.5", 3) gives "1.500" and ("2.123456", 2) gives "2.12"; with no '.', one is added. A count
	 * of 0 drops the fraction and the dot. Null and blank text come back unchanged.
	 */
	public static String strAfterDot_MadeExpectedLength(String number, int length) {
		if (number == null || number.trim().length() == 0) {
			return number;
		}
		// The last dot is the decimal mark, so "1.2.34" keeps "1.2" as its integer part.
		int dot = number.lastIndexOf('.');
		String integer = dot < 0 ? number : number.substring(0, dot);
		StringBuilder fraction = new StringBuilder(dot < 0 ? "" : number.substring(dot + 1));
		// Extra digits are cut, not rounded: ("2.129", 2) gives "2.12". A negative length throws
		// from setLength.
		if (fraction.length() > length) {
			fraction.setLength(length);
		}
		while (fraction.length() < length) {
			fraction.append('0');
		}
		// This check comes after padding, so ("7.9", 0) gives "7".
		if (length == 0) {
			return integer;
		}
		return integer + "." + fraction;
	}

	/**
	 * Turns a number written with a decimal comma and dot grouping ("1.234,56") into the plain
	 * form the other helpers read ("1234.56"). Text without a comma comes back unchanged.
	 */
	public static String strReplaceKomaWithNumberAndPutManyFormat(String number) {
		if (number == null || number.indexOf(',') < 0) {
			return number;
		}
		// Dots go first. Replacing the comma first would turn it into a dot that is then removed:
		// "1.234,56" must become "1234.56", not "123456".
		return number.replace(".", "").replace(',', '.');
	}

	/**
	 * Drops the zeros that end the fraction of a rate, and the decimal mark with them when nothing
	 * is left: "1,5000" gives "1,5", "2,00" gives "2" and "3.250" gives "3.25". Either ',' or '.'
	 * counts as the decimal mark (the last one in the text); whole numbers come back unchanged.
	 */
	public static String strAftherKommaUnNecessaryZero(String number) {
		if (number == null) {
			return null;
		}
		// The later of the two marks wins, so "1.234,500" gives "1.234,5".
		int mark = Math.max(number.lastIndexOf(','), number.lastIndexOf('.'));
		if (mark < 0) {
			return number;
		}
		int end = number.length();
		// This stops at the first digit after the mark, so zeros before the mark stay: "10,0"
		// gives "10".
		while (end > mark + 1 && number.charAt(end - 1) == '0') {
			end--;
		}
		if (end == mark + 1) {
			end = mark;
		}
		return number.substring(0, end);
	}

	/**
	 * Mode 0 turns a service date ("yyyy-MM-dd" with or without a time after it) into
	 * "dd.MM.yyyy"; text of another shape comes back unchanged. Mode 1 pads a day or month number
	 * to two digits ("5" gives "05"). Any other mode returns the text unchanged.
	 */
	public static String dateFormatter(String date, int mode) {
		if (date == null) {
			return null;
		}
		switch (mode) {
		case 0:
			// The length is checked before charAt so short text cannot index out of range. A time
			// after the date is dropped, since only the first ten characters are read.
			if (date.length() >= 10 && date.charAt(4) == '-' && date.charAt(7) == '-') {
				return date.substring(8, 10) + "." + date.substring(5, 7) + "." + date.substring(0, 4);
			}
			return date;
		case 1:
			// Only one-character text is padded, so "" stays "".
			return date.length() == 1 ? "0" + date : date;
		default:
			return date;
		}
	}

	/** Two-digit day or month text: 5 gives "05", 12 gives "12". */
	public static String dateF(int value) {
		// Negative values are not padded: -5 gives "-5".
		return value < 10 && value >= 0 ? "0" + value : String.valueOf(value);
	}

	/** Now, as the services expect it: yyyy-MM-dd'T'HH:mm:ss. */
	public static String strDateNowWithFormat() {
		// Each call makes a new SimpleDateFormat because the class is not thread-safe and these
		// helpers run off the UI thread. Locale.US keeps the digits ASCII whatever the device
		// language.
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(Calendar.getInstance().getTime());
	}

	/** The same moment one year ago, in the format of strDateNowWithFormat. */
	public static String strDateLastYearWithFormat() {
		Calendar calendar = Calendar.getInstance();
		// Calendar.add moves 29 February to 28 February of the year before.
		calendar.add(Calendar.YEAR, -1);
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(calendar.getTime());
	}

	/**
	 * Row count of ListScreenForResult for a screen id: 1 gold detail 11, 2 deposit calculation 4,
	 * 3 deposit rates 0 (the caller then counts its list), 4 fee detail 6, any other id the credit
	 * result's 10.
	 */
	public static int IntLengthForList(int backscrinId) {
		switch (backscrinId) {
		case 1:
			return 11;
		case 2:
			return 4;
		case 3:
			return 0;
		case 4:
			return 6;
		default:
			return 10;
		}
	}

	/**
	 * Fixed option lists of the forms: 0 deposit amount ranges, 1 deposit currencies (the text is
	 * sent to the service), 2 fund types, 3 currencies of the converter, 4 instalment periods in
	 * months (first the minimum, last the maximum), 5 the activation info text. Other indexes give
	 * null.
	 */
	public static String[] returnStaticStringArray(int index) {
		switch (index) {
		case 0:
			// Every call returns a new array, so a caller may change its copy.
			return new String[] { INT_VALUE_BETWEEN_INDEX_A, INT_VALUE_BETWEEN_INDEX_B, INT_VALUE_BETWEEN_INDEX_C,
					INT_VALUE_BETWEEN_INDEX_D, INT_VALUE_BETWEEN_INDEX_E };
		case 1:
			return new String[] { STR_VALUE_CURRENCY_INDEX_TL, STR_VALUE_CURRENCY_INDEX_USD, STR_VALUE_CURRENCY_INDEX_EUR };
		case 2:
			return new String[] { "A Tipi", "B Tipi" };
		case 3:
			return new String[] { STR_VALUE_CURRENCY_INDEX_USD, STR_VALUE_CURRENCY_INDEX_EUR, STR_VALUE_CURRENCY_INDEX_GBP,
					STR_VALUE_CURRENCY_INDEX_RUB, STR_VALUE_CURRENCY_INDEX_CHF, STR_VALUE_CURRENCY_INDEX_SAR,
					STR_VALUE_CURRENCY_INDEX_JPY, STR_VALUE_CURRENCY_INDEX_DKK, STR_VALUE_CURRENCY_INDEX_NOK,
					STR_VALUE_CURRENCY_INDEX_SEK, STR_VALUE_CURRENCY_INDEX_CAD, STR_VALUE_CURRENCY_INDEX_AUD };
		case 4:
			return new String[] { "1", "2", "3" };
		case 5:
			return new String[] { "Aktivasyon için müşteri numaranızı ve internet bankacılığı şifrenizi giriniz." };
		default:
			return null;
		}
	}

	/** Amount sent for a deposit range picked from list 0, one above the range's lower bound. */
	public static String selectedMean(int index) {
		switch (index) {
		case 0:
			return String.valueOf(INT_VALUE_AMOUNT_INDEX_A);
		case 1:
			return String.valueOf(INT_VALUE_AMOUNT_INDEX_B);
		case 2:
			return String.valueOf(INT_VALUE_AMOUNT_INDEX_C);
		case 3:
			return String.valueOf(INT_VALUE_AMOUNT_INDEX_D);
		case 4:
			return String.valueOf(INT_VALUE_AMOUNT_INDEX_E);
		default:
			// An index outside list 0 gives an empty amount, not null.
			return "";
		}
	}

	/**
	 * Row icons of a ListScreen level: 1 campaign categories (four icons), 11 market menu, 21
	 * calculation menu. Other levels have no icons and give null.
	 */
	public static int[] bringRightImageAdress(int listTransaction) {
		switch (listTransaction) {
		case 1:
			return new int[] { R.drawable.icon_campaign_0, R.drawable.icon_campaign_1, R.drawable.icon_campaign_2,
					R.drawable.icon_campaign_3 };
		case 11:
			return new int[] { R.drawable.markets_icon_mypage, R.drawable.markets_icon_markets };
		case 21:
			return new int[] { R.drawable.calculation_credit, R.drawable.calculation_depositin,
					R.drawable.calculation_currency, R.drawable.calculation_fundprice, R.drawable.calculation_productand };
		default:
			return null;
		}
	}

	/** Map pin of a point: type 1 (ATM) the ATM pin, any other type (0, branch) the branch pin. */
	public static int bringAtmBranchImage(int p01) {
		return p01 == 1 ? R.drawable.atmpin : R.drawable.branchpin;
	}

	/** Distance in metres into results[0] and bearings into results[1..2], as Location computes them. */
	public static void computeDistanceAndBearing(double lat1, double lon1, double lat2, double lon2, float[] results) {
		// results needs at least one element, or distanceBetween throws IllegalArgumentException.
		// The initial bearing is written only when results has two elements, and the final bearing
		// only when it has three.
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
	}

	/** The SIM's line number, or "" when the phone has none or does not tell it. */
	public static String getPhoneNumber(Context context) {
		try {
			// getLine1Number needs the phone-state permission. Without it the SecurityException is
			// caught and "" is returned.
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = manager == null ? null : manager.getLine1Number();
			return number == null ? "" : number;
		} catch (SecurityException e) {
			return "";
		}
	}

	/** Maker and model, e.g. "samsung GT-I9300". */
	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
