package ServiceHttp;

import android.util.Log;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Campaign names in three levels: myMap the product types (categories), myMap2 the products and
 * myMap3 the sub-products. Campaign filters myMap2 by productTypeIdField and myMap3 by
 * productIdField and productTypeIdField; every row carries nameField, productTypeIdField,
 * productIdField and productSubIdField.
 */
public class GetProductCampaignNameListNew extends serviceCommonStrings
{
	/**
	 * By default the request sends activeField "1" and "0" for both ids.
	 */
	public String StractiveField = "1";
	public String StrproductIdField = "0";
	public String StrproductTypeField = "0";

	public List<Map<String, String>> myMap;
	public List<Map<String, String>> myMap2;
	public List<Map<String, String>> myMap3;

	private byte[] callSOAPServer() 
	{
		return postSoap("GetProductCampaignNameListNew",
				"<d:activeField>" + StractiveField + "</d:activeField>"
				+ "<d:productIdField>" + StrproductIdField + "</d:productIdField>"
				+ "<d:productTypeField>" + StrproductTypeField + "</d:productTypeField>");
	}

	public void callWebService() 
	{
		try {
			// The response is parsed once, and all three lists come from this one document.
			Document doc = parse(callSOAPServer());

			String result = "/Envelope/Body/GetProductCampaignNameListNewResponse/GetProductCampaignNameListNewResult/";
			// If a later read throws, the lists already assigned hold the new rows while the rest
			// keep their earlier values.
			myMap = readNames(doc, result + "productTypeNameListField/ProductCampaignNameInfo/");
			myMap2 = readNames(doc, result + "productNameListField/ProductCampaignNameInfo/");
			myMap3 = readNames(doc, result + "productSubNameListField/ProductCampaignNameInfo/");
		} catch (Exception e) {
			Log.i("Error:", "" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads one level; row is the path of the repeated element and ends in a slash.
	 */
	private List<Map<String, String>> readNames(Document doc, String row) throws Exception
	{
		// nameField drives the row count: every row carries every field.
		String[] fields = { k.nameField, k.productTypeIdField, k.productIdField, k.productSubIdField };
		return rows(doc, row, fields);
	}
}
