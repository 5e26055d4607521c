/*
 * Holds shared constants as static fields: a phone number in dialing and display forms,
 * amount-band labels paired with numeric values, screen, list and cell-type selection codes,
 * currency code strings, and strFhirstLater, which turns an index into a range label. Callers read
 * the fields directly without creating an instance. The class extends Activity, but its onCreate
 * only runs the superclass setup and sets no content. INT_BTN_GREY_H and iDelay are not final, so
 * they act as mutable state shared by every reader.
 */
package com.soltatec.helper;

import android.app.Activity;
import android.os.Bundle;

public class Definations  extends Activity{
	
	/**
	 * Digits only, with no spaces; STR_PHONE_NUMBER_FOR_SCREEN holds the same eleven digits split
	 * into space-separated groups for display, so the two must be edited together.
	 */
	public static final String STR_PHONE_NUMBER = "05550000000";
	public static final String STR_PHONE_NUMBER_FOR_SCREEN = "0555 000 0 000";
	/**
	 * A literal; nothing in this class updates it from the clock, so every reader gets the same
	 * text.
	 */
	public static final String STR_DATE_FOR_FON_PRICE = "03.02.2001 09:30";
	
	/**
	 * Display labels for five amount bands, written with dots as thousands separators and a
	 * leading space; band E has the word "Üzeri" in place of an upper number.
	 */
	public static final String INT_VALUE_BETWEEN_INDEX_A = " 1.000 - 25.000";
	public static final String INT_VALUE_BETWEEN_INDEX_B = " 25.000 - 100.000";
	public static final String INT_VALUE_BETWEEN_INDEX_C = " 100.000 - 500.000";
	public static final String INT_VALUE_BETWEEN_INDEX_D = " 500.000 - 750.000";
	public static final String INT_VALUE_BETWEEN_INDEX_E = " 750.000 - Üzeri";
	
	/**
	 * Each value is one above the lower bound in the label of the same letter: " 1.000 - 25.000"
	 * pairs with 1001 and " 25.000 - 100.000" with 25001, so each value sits inside its own band
	 * rather than on the edge shared with the band below.
	 */
	public static final int INT_VALUE_AMOUNT_INDEX_A = 1001;
	public static final int INT_VALUE_AMOUNT_INDEX_B = 25001;
	public static final int INT_VALUE_AMOUNT_INDEX_C = 100001;
	public static final int INT_VALUE_AMOUNT_INDEX_D = 500001;
	public static final int INT_VALUE_AMOUNT_INDEX_E = 750001;
	
	public static final int INT_SIZE_PIXEL = 1000;
	/**
	 * Not final, unlike its neighbours, so any code can overwrite it and every later reader sees
	 * the new value.
	 */
	public static int INT_BTN_GREY_H = 16;

	public static final int INT_FORM_SEGMENT_A = 1;
	public static final int INT_FORM_SEGMENT_B = 2;
	public static final int INT_FORM_SEGMENT_C = 3;
	
	public static final int ONLIST_OPEN_LISTSCREEN_COUN = 6;
	public static final int ONLIST_OPEN_LISTSCREEN_OPEN = 1;
	public static final int ONLIST_OPEN_LISTFORGOLDDETAIL_OPEN = 2;
	public static final int ONLIST_OPEN_WEB_PAGE_OPEN = 5;
	
	public static final int PAD_MANU_WIDTH = 140;
	
	public static final int INT_CURRENCY_OF_SCREEN = 40;
	
	/**
	 * Three distinct states; an int field that is never assigned defaults to 0 and so reads as
	 * RE_ACTIVATION_NONE.
	 */
	public static final int RE_ACTIVATION_NONE = 0;
	public static final int RE_ACTIVATION_VALID = 1;
	public static final int RE_ACTIVATION_REJECT = 2;
	
	/**
	 * Screen codes and cell-type codes are separate sets: the currency screen is 1 but its cell
	 * type is 2, so the two sets must not be swapped.
	 */
	public static final int LIST_GOLD_SCREEN_FUND_PRICE = 3;
	public static final int LIST_GOLD_SCREEN_CURRENCE = 1;
	public static final int LIST_GOLD_SCREEN_GOLD_PRICE = 4;
	
	public static final int LIST_GOLD_SCREEN_TYPE_OF_CELL_FOR_CURRENCY = 2;
	public static final int LIST_GOLD_SCREEN_TYPE_OF_CELL_FOR_FUND_PRICE = 1;
	public static final int LIST_GOLD_SCREEN_TYPE_OF_CELL_FOR_REPO = 3;
	/**
	 * Maps indexes 0 to 9 to fixed labels through the switch; for example, 4 gives "30-31". The
	 * numeric ranges from index 1 upward run on without gaps, each starting one after the previous
	 * one ends (7 then 8, 364 then 365).
	 */
	public static String strFhirstLater(int index){
		String strMyCatValue;
		switch (index) {
			case 0:
				strMyCatValue = "Vadesiz";
				break;
			case 1:
				strMyCatValue = "1-7";
				break;
			case 2:
				strMyCatValue = "8-15";
				break;
			case 3:
				strMyCatValue = "16-29";
				break;
			case 4:
				strMyCatValue = "30-31";
				break;
			case 5:
				strMyCatValue = "32-44";
				break;
			case 6:
				strMyCatValue = "45-91";
				break;
			case 7:
				strMyCatValue = "92-180";
				break;
			case 8:
				strMyCatValue = "181-364";
				break;
			case 9:
				strMyCatValue = "365-750";
				break;
			// Any index outside 0 to 9, negative ones included, returns the empty string instead
			// of throwing, so a caller can pass an unchecked position.
			default:
				strMyCatValue = "";
				break;
		}
		 
		 return strMyCatValue;
	}
	
	/**
	 * Three-letter codes, except STR_VALUE_CURRENCY_INDEX_TL, which has two letters.
	 */
	public static final String STR_VALUE_CURRENCY_INDEX_USD = "USD";
	public static final String STR_VALUE_CURRENCY_INDEX_EUR = "EUR";
	public static final String STR_VALUE_CURRENCY_INDEX_GBP = "GBP";
	public static final String STR_VALUE_CURRENCY_INDEX_RUB = "RUB";
	public static final String STR_VALUE_CURRENCY_INDEX_CHF = "CHF";
	public static final String STR_VALUE_CURRENCY_INDEX_SAR = "SAR";
	public static final String STR_VALUE_CURRENCY_INDEX_JPY = "JPY";
	public static final String STR_VALUE_CURRENCY_INDEX_DKK = "DKK";
	public static final String STR_VALUE_CURRENCY_INDEX_NOK = "NOK";
	public static final String STR_VALUE_CURRENCY_INDEX_SEK = "SEK";
	public static final String STR_VALUE_CURRENCY_INDEX_CAD = "CAD";
	public static final String STR_VALUE_CURRENCY_INDEX_AUD = "AUD";
	public static final String STR_VALUE_CURRENCY_INDEX_TL = "TL";
	
	
	public static final int CAMPAIN_LIST_INNER_INDEX_COUNT = 6;
	public static final int CAMPAIN_LIST_PRODUCT_ID_FIELD_MATRIS_FIRST_COUNT = 4;
	public static final int CAMPAIN_LIST_PRODUCT_ID_FIELD_MATRIS_SECOND_COUNT = 5;
	public static final int LIST_CAMPAIN_GO_TO_WEB_SCREES = 4;

	
	
	/**
	 * Equals the number of CALCULATION_SELECTED_INDEX constants below, which run from 0 to 5.
	 */
	public static final int CALCULATION_LIST_INNER_INDEX_COUNT = 6;
	public static final int CALCULATION_SELECTED_INDEX_ZERO_CREDIT_CALCULATE = 0;
	public static final int CALCULATION_SELECTED_INDEX_ONE_RATELIST_INTEREST = 1;
	public static final int CALCULATION_SELECTED_INDEX_TWO_CURENC = 2;
	public static final int CALCULATION_SELECTED_INDEX_FUND_PRICE = 3;
	public static final int CALCULATION_SELECTED_INDEX_FIVE_PRODUCT_AND_CAMPAIN = 4;
	public static final int CALCULATION_SELECTED_INDEX_TOP_LIMIT = 5;
	
	public static final int LIST_GOLD_SCREEN_BIST = 13;
	public static final int LIST_GOLD_SCREEN_BOND = 8;
	public static final int LIST_GOLD_SCREEN_EURO_BOND = 7;
	
	public static final int LIST_GOLD_SCREEN_TYPE_OF_CELL_FOR_BIST = 4;
	public static final int LIST_GOLD_SCREEN_TYPE_OF_CELL_FOR_BONO = 6;
	public static final int LIST_GOLD_SCREEN_TYPE_OF_CELL_FOR_EUROBOND = 5;
	
	public static final int LIST_RESULT_SCREEN_GOLD_DETAIL = 1;
	
	/**
	 * Both request codes are 0, so a handler comparing against them cannot tell the two requests
	 * apart.
	 */
	public static final int CALCULATION_APPMETHODS_AMOUNT_LIST_REQUEST = 0;
	public static final int CALCULATION_APPMETHODS_CURRENCY_LIST_REQUEST = 0;
	
	
//	HOME SCREEN LIST TRANSACTION
	
	public static final int LIST_SCREEN_TRANSACTION_CAMPAIN_LIST = 1;
	public static final int LIST_SCREEN_TRANSACTION_CAMPAIN_WEB_DETAIL = 2;
	
	public static final int LIST_SCREEN_TRANSACTION_PRODUCT_AND_CAMPAIN_SELECTED = 1;
	public static final int LIST_SCREEN_TRANSACTION_PRODUCT_AND_CAMPAIN_SECOND_SELECTED = 3;
	public static final int LIST_SCREEN_TRANSACTION_PRODUCT_AND_CAMPAIN_THIRD_SELECTED = 4;
	public static final int LIST_SCREEN_TRANSACTION_PRODUCT_AND_CAMPAIN_FOUR_SELECTED = 5;
	
	public static final int LIST_SCREEN_TRANSACTION_MARKET_INFORMATIONS_BIST = 5;
	public static final int LIST_SCREEN_TRANSACTION_MARKET_INFORMATIONS_BONO = 6;
	public static final int LIST_SCREEN_TRANSACTION_MARKET_INFORMATIONS_EURO_BOND = 7;
	/**
	 * Shares the value 5 with MARKET_INFORMATIONS_BIST and PRODUCT_AND_CAMPAIN_FOUR_SELECTED, so
	 * an equality check against any one of them also matches the other two.
	 */
	public static final int LIST_SCREEN_TRANSACTION_MARKET_INFORMATIONS_FREE_MARKET = 5;
	public static final int LIST_SCREEN_TRANSACTION_MARKET_INFORMATIONS_MARKET = 12;
	public static final int LIST_SCREEN_TRANSACTION_MARKET_INFORMATIONS_MYPAGE_SELECTED = 0;
	public static final int LIST_SCREEN_TRANSACTION_MARKET_INFORMATIONS_MARKETS_SELECTED = 1;
	public static final int LIST_SCREEN_TRANSACTION_MARKET_INFORMATIONS_MARKET_FREE_MARKET_CURRENCE = 0;
	public static final int LIST_SCREEN_TRANSACTION_MARKET_INFORMATIONS_MARKET_FREE_MARKET_GOLD_PRICE = 1;
	public static final int LIST_SCREEN_TRANSACTION_MARKET_INFORMATIONS_MARKET_FREE_MARKET_SELECTED = 13;
	public static final int LIST_SCREEN_TRANSACTION_MARKET_INFORMATIONS_MARKET_FREE_MARKET_GOLD_PRICE_DETAIL_LIST = 14;
	public static final int LIST_SCREEN_TRANSACTION_MARKET_INFORMATIONS_SELECTED = 11;
	
	public static final int LIST_SCREEN_TRANSACTION_MYSCREEN_EUROBOND_SELECTED = 8;
	public static final int LIST_SCREEN_TRANSACTION_MYSCREEN_BIST_SELECTED = 13;
	
	public static final int LIST_SCREEN_TRANSACTION_CALCULATION_FIRST_SELECTION_SCREEN = 21;
	public static final int LIST_SCREEN_TRANSACTION_CALCULATION_FIRST_SELECTION_SELECTED = 22;
	public static final int LIST_SCREEN_TRANSACTION_CALCULATION_SECOND_SELECTION_SELECTED = 23;
	public static final int LIST_SCREEN_TRANSACTION_CALCULATION_THIRD_SELECTION_SELECTED = 24;
	public static final int LIST_SCREEN_TRANSACTION_CALCULATION_FOUR_SELECTION_SELECTED = 25;
	/**
	 * The bottom limit 20 and the top limit 28 bracket the calculation selection codes 21 to 26,
	 * so a range test between the limits takes in all of them.
	 */
	public static final int LIST_SCREEN_TRANSACTION_CALCULATION_SELECTION_BOTTOM_LIMIT = 20;
	public static final int LIST_SCREEN_TRANSACTION_CALCULATION_LOST_SELECTION_SELECTED = 26;
	public static final int LIST_SCREEN_TRANSACTION_CALCULATION_SELECTION_TOP_LIMIT = 28;
	
	public static final int LIST_SCREEN_TRANSACTION_MYSCREEN_SELECTED = 31;
	
	public static final int SEL_CALCULATION_TOOL_SELECTED=3;
	
	public static final int SEL_MARKET_INFO_SELECTED=2;
	public static final int SEL_NEAR_ATM_SELECTED = 1;
	public static final int SEL_PRODUCT_AND_CAMPAIN = 4;
	
	/**
	 * Only the Activity setup runs; with no setContentView call, starting this class shows no
	 * content.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	

	
	
	
	  /**
	   * Not final, so 250 is only the starting value; any code may overwrite it, and all readers
	   * share the change.
	   */
	  public static int iDelay = 250;
	


}
