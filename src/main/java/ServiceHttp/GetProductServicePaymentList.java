package ServiceHttp;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Product and service fees. The flat rows (group, transaction, channel, one expense each) are
 * folded into HelpStaticHashMaps.myMapProduct: one single-entry map per group name whose value maps
 * "transaction#i" to a map of "channel#j" to the expense map. The expense map holds, for the n-th
 * expense of that channel, expenseNameField n and the expense's amounts, rates, description,
 * update date and currency (under unitCurrencyNameField's key) with n appended. The #indices and n
 * count up from 0 in the order the rows come.
 */
public class GetProductServicePaymentList extends serviceCommonStrings
{

	private byte[] callSOAPServer() 
	{
		return postSoap("GetProductServicePaymentList", "");
	}

	public void callWebService() 
	{
		// transactionGroupNameField drives the row count: every row carries every field.
		String[] elements = { "transactionGroupNameField", "transactionNameField", "channelNameField",
				"expenseNameField", "minimumAmountField", "minimumRateField", "maximumAmountField",
				"maximumRateField", "descriptionField", "updateDateField", "unitCurrencyNameField" };
		// Keys of the expense map, from expenseNameField on, in the order of elements.
		String[] keys = { k.expenseNameField, k.minimumAmountField, k.minimumRateField,
				k.maximumAmountField, k.maximumRateField, k.descriptionField, k.updateDateField,
				k.unitCurrencyNameField };

		try {
			// Groups keep the order in which their names first appear in the response, each as its
			// own single-entry map.
			List<Map<String, Map>> groups = new ArrayList<Map<String, Map>>();
			for (Map<String, String> row : rows(parse(callSOAPServer()), "/Envelope/Body/GetProductServicePaymentListResponse/GetProductServicePaymentListResult/productServicePaymentListField/ProductServicePaymentInfo/", elements)) {
				String[] values = new String[elements.length];
				for (int f = 0; f < elements.length; f++) {
					values[f] = row.get(elements[f]);
				}

				Map<String, Map> transactions = null;
				// A group name occurs only once in the list, because a group is added only when no
				// existing one holds the name.
				for (Map<String, Map> group : groups) {
					if (group.containsKey(values[0])) {
						transactions = group.get(values[0]);
					}
				}
				if (transactions == null) {
					transactions = new HashMap<String, Map>();
					Map<String, Map> group = new HashMap<String, Map>();
					group.put(values[0], transactions);
					groups.add(group);
				}
				Map<String, Map> channels = child(transactions, values[1]);
				Map<String, String> expenses = child(channels, values[2]);

				// n is the first free expense index of this channel, so the second expense row of
				// a channel gets expenseNameField1.
				int n = 0;
				while (expenses.containsKey(k.expenseNameField + n)) {
					n++;
				}
				for (int f = 3; f < elements.length; f++) {
					// keys[f - 3] pairs with elements[f] because keys begins at expenseNameField,
					// the fourth element.
					expenses.put(keys[f - 3] + n, values[f]);
				}
			}
			// The shared map is replaced only after every row is folded in; on failure it keeps
			// its earlier value.
			HelpStaticHashMaps.myMapProduct = groups;
		} catch (Exception e) {
			Log.i("Error:", "" + e.toString());
			e.printStackTrace();
		}
	}

	/** The entry "name#i" of parent, added as "name#size" when the name is new. */
	private static Map child(Map<String, Map> parent, String name)
	{
		// Each new name takes the parent's size as its index: "A" becomes "A#0", then "B" becomes
		// "B#1", and a lookup of "B" scans indices 0 and 1.
		for (int i = 0; i < parent.size(); i++) {
			if (parent.containsKey(name + "#" + i)) {
				return parent.get(name + "#" + i);
			}
		}
		Map map = new HashMap();
		parent.put(name + "#" + parent.size(), map);
		return map;
	}
}
