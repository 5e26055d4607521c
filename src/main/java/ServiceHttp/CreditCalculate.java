package ServiceHttp;

import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Loan calculation: the instalment plan summary for a credit type, amount, maturity, payment type,
 * loan period, grace period and insurance code ("E" with insurance, "H" without). The result is
 * flat, like DepositInterestRateCalculateList's; myMap gets one row per creditAmountField found.
 */
public class CreditCalculate extends serviceCommonStrings
{
	public String StrcreditTypeField = "";
	public String StrcreditAmountField = "";
	public String StrmaturityPeriodField = "";
	public String StrpaymentTypeField = "";
	public String StrloanPeriodField = "";
	/**
	 * Grace period defaults to "0" and the insurance code to "H", so a plan without grace period
	 * and insurance needs neither field set.
	 */
	public String StrgracePeriodField = "0";
	public String StrinsuranceCodeField = "H";

	public List<Map<String, String>> myMap;

	private byte[] callSOAPServer() 
	{
		// The elements go into the request body in alphabetical order of their names.
		return postSoap("CreditCalculate",
				"<d:creditAmountField>" + StrcreditAmountField + "</d:creditAmountField>"
				+ "<d:creditTypeField>" + StrcreditTypeField + "</d:creditTypeField>"
				+ "<d:gracePeriodField>" + StrgracePeriodField + "</d:gracePeriodField>"
				+ "<d:insuranceCodeField>" + StrinsuranceCodeField + "</d:insuranceCodeField>"
				+ "<d:loanPeriodField>" + StrloanPeriodField + "</d:loanPeriodField>"
				+ "<d:maturityPeriodField>" + StrmaturityPeriodField + "</d:maturityPeriodField>"
				+ "<d:paymentTypeField>" + StrpaymentTypeField + "</d:paymentTypeField>");
	}

	public void callWebService() 
	{
		// creditAmountField drives the row count.
		String[] fields = { k.creditAmountField, k.bSMVRateField, k.creditTypeField,
				k.gracePeriodField, k.installmentAmountField, k.installmentCountField, k.insuranceCodeField,
				k.interestRateField, k.kKDFRateField, k.maturityPeriodField, k.maturityStartDateField,
				k.paymentPeriodField, k.paymentPlanCountField, k.totalInstallmentAmountField };

		try {
			// Any failure is only logged; myMap then keeps the list of the last successful call,
			// or null if there was none.
			myMap = rows(parse(callSOAPServer()), "/Envelope/Body/CreditCalculateResponse/CreditCalculateResult/", fields);
		} catch (Exception e) {
			Log.i("Error:", "" + e.toString());
			e.printStackTrace();
		}
	}
}
