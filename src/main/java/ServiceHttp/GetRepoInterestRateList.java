package ServiceHttp;

import android.util.Log;

import com.soltatec.helper.APPMethods;

import java.util.List;
import java.util.Map;

/**
 * Repo interest rates for the transaction date: one row per maturity (dateCountField) with the
 * rates of the amount bands 0-1, 1-5, 5-10, 10-15 and 15-20.
 */
public class GetRepoInterestRateList extends serviceCommonStrings
{
	/**
	 * The default date is taken when the object is built, not when callWebService runs.
	 */
	public String StrtransactionTimeField = APPMethods.strDateNowWithFormat();

	public List<Map<String, String>> myMap;

	private byte[] callSOAPServer() 
	{
		return postSoap("GetRepoInterestRateList",
				"<d:transactionTimeField>" + StrtransactionTimeField + "</d:transactionTimeField>");
	}

	public void callWebService() 
	{
		// dateCountField drives the row count: every RepoInterestRateInfo row carries every field.
		String[] fields = { k.dateCountField, k.interest_0_1Field, k.interest_1_5Field,
				k.interest_5_10Field, k.interest_10_15Field, k.interest_15_20Field };

		try {
			// Failures are only logged; myMap keeps its earlier list, or null.
			myMap = rows(parse(callSOAPServer()), "/Envelope/Body/GetRepoInterestRateListResponse/GetRepoInterestRateListResult/repoInterestRateListField/RepoInterestRateInfo/", fields);
		} catch (Exception e) {
			Log.i("Error:", "" + e.toString());
			e.printStackTrace();
		}
	}
}
