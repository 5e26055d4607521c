/*
 * Holds one enum constant, KEYS, that carries fixed string keys as public final String fields plus
 * two date-related strings. There are no methods and no mutable state; callers read a value as
 * APPKeys.KEYS.fieldName and get the literal assigned here. The fields fall into groups: short
 * keys whose text differs from the field name, keys whose text repeats the field name, copies of
 * those names prefixed with EX_, upper-case EX_ keys, str-prefixed keys, and a date pattern with a
 * matching time string. Because every field is final and holds a literal, all threads see the same
 * values.
 */
package com.soltatec.helper;

/**
 * As an enum, the JVM creates exactly one instance per declared constant when the class
 * initializes, and reflection cannot create more. The fields are instance fields, not static ones,
 * so they are reached through that constant; for example, APPKeys.KEYS.key_otp yields "otp".
 */
public enum APPKeys {
	/**
	 * KEYS is the only constant. A second constant would get its own copy of every field, and the
	 * copies would hold the same literals, so callers would see no difference between the two.
	 */
	KEYS;

	
	/**
	 * In this first group the text usually differs from the field name; for example,
	 * key_list_currency holds "doviz". To trace where a key is read, search for its value as well
	 * as its name. Changing a literal changes the key that every caller gets, while renaming the
	 * field affects only source references.
	 */
	public final String key_list_currency 	= "doviz";
	public final String key_gise_web 		= "giseWeb";
	public final String key_list_history 	= "tarih";
	/**
	 * key_brn_calclate and key_hesapla, declared further down, both hold "hesapla". Any code that
	 * compares only the value cannot tell them apart.
	 */
	public final String key_brn_calclate 	= "hesapla";
	public final String key_brn_many_type 	= "paraBirimi";
	public final String key_text_amount 	= "miktar";
	public final String key_btn_calculate 	= "hesaplama";
	public final String key_list_date 		= "date";
	public final String key_list_day_count 	= "gunSayisi";
	public final String key_list_amount 	= "tutar";
	public final String key_btn_interest 	= "faiz";
	public final String key_list_fund_type 	= "fonTipi";
	public final String key_list_maturity 	= "vade";
	public final String key_list_period 	= "period";
	public final String key_list_grace 		= "odemesiz";
	/**
	 * key_radio_box_kasko holds "social", which shares no part with its name. A text search for
	 * the name alone will miss places where the literal is used directly.
	 */
	public final String key_radio_box_kasko	= "social";
	public final String key_customerNumber	= "customerNumber";
	public final String key_word			= "word";
	public final String key_password		= "password";
	public final String key_userCode		= "userCode";
	public final String key_hesapla			= "hesapla";
	/**
	 * key_ling holds "ling", the same text as the field ling declared later, so both resolve to
	 * one key.
	 */
	public final String key_ling			= "ling";
	/**
	 * _CusNum and _CusCode begin with an underscore. That keeps them distinct from the
	 * customerNumber and userCode keys, even though their names are related.
	 */
	public final String key_CusNum			= "_CusNum";
	public final String key_CusCode			= "_CusCode";
	public final String key_activation		= "activation";
	public final String key_repassword		= "repassword";
	public final String key_send			= "gonder";
	public final String key_enter			= "giris";
	public final String key_sifre			= "sifre";
	public final String key_otp				= "otp";
	
	
	/*
	 * App Keys
	 */
	
	public final String discardHistoryLoggingField 	= "discardHistoryLoggingField";
	/**
	 * From here through errorTypeField, most values repeat their own field name exactly; for
	 * example, amountField holds "amountField". For those keys, a search by name also finds uses
	 * of the literal.
	 */
	public final String transactionDateField		= "transactionDateField";
	public final String transactionMessageField		= "transactionMessageField";
	public final String transactionStatusField		= "transactionStatusField";
	public final String mobilePhoneNumberField		= "mobilePhoneNumberField";
	/**
	 * Capitalisation inside a name is kept exactly in its value, as in bSMVRateField and
	 * kKDFRateField. String comparison is case sensitive, so "BSMVRateField" would be a different
	 * key.
	 */
	public final String bSMVRateField				= "bSMVRateField";
	public final String creditAmountField			= "creditAmountField";
	public final String creditNameField				= "creditNameField";
	public final String creditTypeField				= "creditTypeField";
	public final String gracePeriodField			= "gracePeriodField";
	public final String installmentAmountField		= "installmentAmountField";
	public final String installmentCountField		= "installmentCountField";
	public final String insuranceCodeField			= "insuranceCodeField";
	public final String interestRateField 			= "interestRateField";
	public final String kKDFRateField 				= "kKDFRateField";
	public final String maturityPeriodField			= "maturityPeriodField";
	public final String maturityStartDateField		= "maturityStartDateField";
	public final String paymentPeriodField			= "paymentPeriodField";
	public final String paymentPlanCountField 		= "paymentPlanCountField";
	public final String installmentBSMVField		= "installmentBSMVField";
	public final String installmentInterestField	= "installmentInterestField";
	public final String installmentKKDFField		= "installmentKKDFField";
	public final String installmentMainBalanceField	= "installmentMainBalanceField";
	public final String mainBalanceField			= "mainBalanceField";
	public final String maturityDateField			= "maturityDateField";
	public final String tEMInterestRateField 		= "tEMInterestRateField";
	public final String totalInstallmentAmountField = "totalInstallmentAmountField";
	public final String amountField					= "amountField";
	/**
	 * currencyTypeField and currenyTypeField, declared further down, hold different texts. They
	 * are therefore separate keys, and using one in place of the other reaches a different entry.
	 */
	public final String currencyTypeField			= "currencyTypeField";
	public final String maturityDateCountField 		= "maturityDateCountField";
	public final String maturityFinishAmountField	= "maturityFinishAmountField";
	public final String activeField					= "activeField";
	public final String addressField				= "addressField";
	public final String admin7Field					= "admin7Field";
	public final String admin8Field					= "admin8Field";
	public final String admin9Field					= "admin9Field";
	public final String faxField 					= "faxField";
	public final String idField 					= "idField";
	public final String latitudeField 				= "latitudeField";
	public final String longitudeField				= "longitudeField";
	public final String nameField					= "nameField";
	/**
	 * The numbered keys here are p01, p02 and p09 to p12. No field exists for p03 to p08, so a key
	 * in that range needs a new field.
	 */
	public final String p01Field					= "p01Field";
	public final String p02Field					= "p02Field";
	public final String p09Field					= "p09Field";
	public final String p10Field					= "p10Field";
	public final String p11Field					= "p11Field";
	public final String p12Field					= "p12Field";
	public final String telephoneField				= "telephoneField";
	public final String coordinate_XField			= "coordinate_XField";
	public final String coordinate_YField			= "coordinate_YField";
	public final String parentIDField				= "parentIDField";
	public final String creditTypeNameField			= "creditTypeNameField";
	public final String instalmentPeriodField		= "instalmentPeriodField";
	public final String insuranceFlagField			= "insuranceFlagField";
	public final String loanPeriodField				= "loanPeriodField";
	public final String maturityPeriodBottomField 	= "maturityPeriodBottomField";
	public final String maturityPeriodTopField		= "maturityPeriodTopField";
	public final String maxCreditAmountField  		= "maxCreditAmountField";
	public final String maxGracePeriodField			= "maxGracePeriodField";
	public final String minCreditAmountField		= "minCreditAmountField";
	public final String paymentTypeField			= "paymentTypeField";
	public final String buyAmountField				= "buyAmountField";
	public final String maturityAmountField			= "maturityAmountField";
	public final String buyBeforeClosingField		= "buyBeforeClosingField";
	public final String buyBottomField				= "buyBottomField";
	public final String buyTopField					= "buyTopField";
	public final String changeBuyField				= "changeBuyField";
	public final String changeSellField				= "changeSellField";
	public final String goldNameField				= "goldNameField";
	public final String goldTypeField				= "goldTypeField";
	public final String lastBuyAmountField			= "lastBuyAmountField";
	public final String lastSellAmountField			= "lastSellAmountField";
	public final String outIsinField 				= "outIsinField";
	public final String sellBeforeClosingField 		= "sellBeforeClosingField";
	public final String sellBottomField				= "sellBottomField";
	public final String sellTopField				= "sellTopField";
	public final String currenyTypeField			= "currenyTypeField";
	public final String periodEndField				= "periodEndField";
	public final String sellAmountField 			= "sellAmountField";
	public final String fundTypeField				= "fundTypeField";
	public final String crossCurrencyField			= "crossCurrencyField";
	public final String fxBuyField					= "fxBuyField";
	public final String fxSellField 				= "fxSellField";
	public final String fxTypeField					= "fxTypeField";
	public final String transactionTimeField 		= "transactionTimeField";
	public final String createByField				= "createByField";
	public final String createDateField 			= "createDateField";
	public final String cultureField			 	= "cultureField";
	public final String deviceTypeField 			= "deviceTypeField";
	public final String endDateField 				= "endDateField";
	public final String highImagePathField 			= "highImagePathField";
	public final String ipField						= "ipField";
	public final String isShowField					= "isShowField";
	public final String lightImagePathField 		= "lightImagePathField";
	public final String modifyByField 				= "modifyByField";
	public final String modifyDateField 			= "modifyDateField";
	public final String normalImagePathField 		= "normalImagePathField";
	public final String productDescriptionField  	= "productDescriptionField";
	public final String productDetailField  		= "productDetailField";
	public final String productDetailImagePathField = "productDetailImagePathField";
	public final String productIdField  			= "productIdField";
	public final String productNameField 			= "productNameField";
	public final String productSubIdField 			= "productSubIdField";
	public final String productTypeField 			= "productTypeField";
	public final String startDateField				= "startDateField";
	public final String transactionGroupNameField 	= "transactionGroupNameField";
	public final String channelNameField 			= "channelNameField";
	public final String descriptionField 			= "descriptionField";
	public final String maximumAmountField 			= "maximumAmountField";
	public final String maximumRateField 			= "maximumRateField";
	public final String minimumAmountField 			= "minimumAmountField";
	public final String minimumRateField 			= "minimumRateField";
	public final String updateDateField 			= "updateDateField";
	public final String expenseNameField  			= "expenseNameField";
	public final String interestCountField 			= "unitCurrencyNameField";
	public final String transactionNameField 		= "transactionNameField";
	public final String unitCurrencyNameField 		= "tarih";
	public final String dateCountField				= "dateCountField";
	/**
	 * Each interest_ key puts its two numbers in its name and value, separated by an underscore;
	 * for example, interest_10_15Field holds "interest_10_15Field". A new range needs a new field
	 * written in the same form.
	 */
	public final String interest_0_1Field			= "interest_0_1Field";
	public final String interest_10_15Field 		= "interest_10_15Field";
	public final String interest_15_20Field 		= "interest_15_20Field";
	public final String interest_1_5Field 			= "interest_1_5Field";
	public final String interest_5_10Field 			= "interest_5_10Field";
	public final String percentField 				= "percentField";
	public final String sessionField 				= "sessionField";
	public final String stockField	 				= "stockField";
	public final String lastTransactionAmountField  = "lastTransactionAmountField";
	public final String outDateField	     		= "outDateField";
	public final String aOFField	     			= "aOFField";
	public final String baseField 					= "baseField";
	public final String ceilingField	     		= "ceilingField";
	public final String changeField	     			= "changeField";
	public final String closingField	     		= "closingField";
	public final String differenceField 			= "differenceField";
	public final String highestField     			= "highestField";
	public final String lastBuyField	     		= "lastBuyField";
	public final String lastSellField	     		= "lastSellField";
	public final String lastTransactionField    	= "lastTransactionField";
	public final String lowestField	     			= "lowestField";
	public final String stockDateField	     		= "stockDateField";
	public final String stockTimeField	     		= "stockTimeField";
	public final String stockCodeField 				= "stockCodeField";
	public final String outDegisimField 			= "outDegisimField";
	public final String seansCodeField 				= "seansCodeField";
	public final String keyFlagField 				= "keyFlagField";
	public final String passwordFlagField 			= "passwordFlagField";
	public final String maturityRangeField 			= "maturityRangeField";
	public final String productTypeIdField 			= "productTypeIdField";
	public final String bondNumberField 			= "bondNumberField";
	public final String bondTypeField 				= "bondTypeField";
	public final String buyInterestField 			= "buyInterestField";
	public final String buyUnitField 				= "buyUnitField";
	public final String sellInterestField 			= "sellInterestField";
	public final String sellUnitField 				= "sellUnitField";
	public final String maturityEndField 			= "maturityEndField";
	public final String activationCodeField 		= "activationCodeField";
	public final String errorTypeField 				= "errorTypeField";
	
	// EXTEND
	
	public final String EX_buyBeforeClosingField    = "EX_buyBeforeClosingField";
	/**
	 * Each value in this group is its own field name, which is an earlier field's name with EX_ in
	 * front; EX_amountField pairs with amountField. The prefix makes the two keys distinct, so
	 * reading one never returns what was stored under the other.
	 */
	public final String EX_buyBottomField 			= "EX_buyBottomField";
	public final String EX_buyTopField 				= "EX_buyTopField";
	public final String EX_changeBuyField 			= "EX_changeBuyField";
	public final String EX_changeSellField 			= "EX_changeSellField";
	public final String EX_goldNameField 			= "EX_goldNameField";
	public final String EX_goldTypeField 			= "EX_goldTypeField";
	public final String EX_lastBuyAmountField 		= "EX_lastBuyAmountField";
	public final String EX_lastSellAmountField 		= "EX_lastSellAmountField";
	public final String EX_sellBeforeClosingField	= "EX_sellBeforeClosingField";
	public final String EX_sellBottomField			= "EX_sellBottomField";
	public final String EX_sellTopField  			= "EX_sellTopField";
	public final String EX_amountField				= "EX_amountField";
	public final String EX_currencyTypeField		= "EX_currencyTypeField";
	public final String EX_interestRateField		= "EX_interestRateField";
	public final String EX_maturityDateCountField 	= "EX_maturityDateCountField";
	public final String EX_maturityFinishAmountField = "EX_maturityFinishAmountField";
	public final String EX_descriptionField			= "EX_descriptionField";
	public final String EX_maximumRateField			= "EX_maximumRateField";
	public final String EX_maximumAmountField		= "EX_maximumAmountField";
	public final String EX_minimumRateField			= "EX_minimumRateField";
	public final String EX_minimumAmountField		= "EX_minimumAmountField";
	public final String EX_updateDateField			= "EX_updateDateField";
	public final String EX_unitCurrencyNameField 	= "EX_unitCurrencyNameField";
	/**
	 * The credit-related EX_ keys continue the same pairing, from EX_creditAmountField to
	 * EX_bSMVRateField, and each matches a field in the group above. Keep both halves of a pair in
	 * step when renaming.
	 */
	public final String EX_creditAmountField		= "EX_creditAmountField";
	public final String EX_creditNameField			= "EX_creditNameField";
	public final String EX_creditTypeField			= "EX_creditTypeField";
	public final String EX_gracePeriodField			= "EX_gracePeriodField";
	public final String EX_installmentAmountField	= "EX_installmentAmountField";
	public final String EX_installmentCountField	= "EX_installmentCountField";
	public final String EX_insuranceCodeField		= "EX_insuranceCodeField";
	public final String EX_kKDFRateField			= "EX_kKDFRateField";
	public final String EX_maturityPeriodField		= "EX_maturityPeriodField";
	public final String EX_maturityStartDateField	= "EX_maturityStartDateField";
	public final String EX_paymentPeriodField		= "EX_paymentPeriodField";
	public final String EX_paymentPlanCountField 	= "EX_paymentPlanCountField";
	public final String EX_totalInstallmentAmountField	= "EX_totalInstallmentAmountField";
	public final String EX_bSMVRateField			= "EX_bSMVRateField";
	
	// Kredi
	
	public final String EX_VADE_MAX					= "EX_VADE_MAX";
	/**
	 * These upper-case keys also hold their own names. EX_VADE and EX_MIK each come as a MAX and
	 * MIN pair, while EX_ODE has only a MAX entry.
	 */
	public final String EX_VADE_MIN					= "EX_VADE_MIN";
	public final String EX_MIK_MAX					= "EX_MIK_MAX";
	public final String EX_ODE_MAX					= "EX_ODE_MAX";
	/**
	 * EX_TYPE, EX_MONY_TYPE and EX_INSUR have no MAX or MIN suffix. Each is a single key rather
	 * than one end of a pair.
	 */
	public final String EX_TYPE						= "EX_TYPE";
	public final String EX_MONY_TYPE				= "EX_MONY_TYPE";
	public final String EX_INSUR					= "EX_INSUR";
	public final String EX_MIK_MIN					= "EX_MIK_MIN";
	
	// Daha sorma
	public final String remind 						= "remind";
	
	// Dil Burada Tutulacak
	public final String ling 						= "ling";
	
	// Favori icin Record tutuyoruz
	public final String fav_REC 					= "fav_REC";
	
	/**
	 * _List holds "_List", with the same leading underscore as _CusNum and _CusCode. Like the
	 * other keys, it is compared as an exact string.
	 */
	public final String _List  						= "_List";
	
	/**
	 * brackets holds the two characters ":)". Go by this value rather than by the field name when
	 * matching it.
	 */
	public final String brackets 					= ":)";
	
	// Uzaklik
	public final String strDistance					= "strDistance";
	/**
	 * Every value in this group equals its own name. strlatitudeField, strlongitudeField and
	 * strp01Field are "str" joined to latitudeField, longitudeField and p01Field, which keeps them
	 * distinct from those keys.
	 */
	public final String strBranch					= "strBranch";
	public final String strPhone					= "strPhone";
	public final String strAdress					= "strAdress";
	/**
	 * Because the prefix is "str" with no separator, each combined name has a lower-case letter
	 * right after "str". This differs from the capitalised strBranch and strPhone, and the case
	 * must match exactly when the key is compared.
	 */
	public final String strlatitudeField			= "strlatitudeField";
	public final String strlongitudeField			= "strlongitudeField";
	public final String strp01Field					= "strp01Field";
	
	// ****** Hisse Senetleri ****** // 
	  
	public final String date_of_odd_lot ="10:00:00 +0300";
	  
	/**
	 * simple_date_format is a java.text.SimpleDateFormat pattern. In it, yyyy-MM-dd gives the
	 * date, HH the hour from 00 to 23, and Z an offset written as a sign plus four digits, so
	 * +0300 means three hours ahead of UTC. date_of_odd_lot, declared just above, follows the same
	 * "HH:mm:ss Z" layout as the tail of that pattern. Writing a date in yyyy-MM-dd form and a
	 * space in front of it therefore gives text the full pattern can parse.
	 */
	public final String simple_date_format ="yyyy-MM-dd HH:mm:ss Z";
}
