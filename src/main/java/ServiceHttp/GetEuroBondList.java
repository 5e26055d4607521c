/*
 * Sends a GetEuroBondList SOAP request built from the inherited request fields plus
 * StroutIsinField, then turns the response into a list of string maps in myMap. callWebService
 * drives the flow. It calls callSOAPServer for the raw response bytes, parses them as XML, runs
 * one XPath per bond field, and builds one map per position in those node lists. When no
 * buyAmountField nodes come back, myMap instead holds a single map with only the transaction
 * status. Callers set the public fields first, call callWebService, and then read myMap.
 */
package ServiceHttp;

import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GetEuroBondList extends serviceCommonStrings {

	/**
	 * Reassigned to a new list on each call that gets past XML parsing. Until then, including
	 * after a failure earlier in the call, it keeps its previous value, which is null before the
	 * first such call.
	 */
	public List<Map<String, String>> myMap; //LISTE BURADA
	//Initializers
	public String StroutIsinField = "";


	/**
	 * Posts the envelope using the inherited endpoint, SOAP action prefix and content type, and
	 * returns the whole response body as bytes. It returns null when the response has no entity,
	 * or when any exception is thrown, which is printed and not rethrown.
	 */
	private byte[] callSOAPServer() {

		byte[] result = null;

		//Defining Timouts
		HttpParams httpParameters = new BasicHttpParams();
		// Connection and read timeouts come from inherited values, so a stalled server ends in an
		// exception that the catch below handles.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// Initializing HTTP Client
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpPost httppost = new HttpPost(StrHttp);

		// Setting Header Values

		httppost.setHeader("soapaction", StrSoapAction + "GetEuroBondList");
		httppost.setHeader("Content-Type", StrConstType);

		//Setting XML
		String requestXML =
			"<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"><v:Header/><v:Body><GetEuroBondList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\"><request><d:discardHistoryLoggingField>" +
			StrdiscardHistoryLoggingField +
			"</d:discardHistoryLoggingField><d:callIDField>" +
			StrcallIDField +
			"</d:callIDField><d:cardNumberField>" +
			StrcardNumberField +
			"</d:cardNumberField><d:channelIDField>" +
			StrchannelIDField +
			"</d:channelIDField><d:customerNumberField>" +
			StrcustomerNumberField +
			"</d:customerNumberField><d:dateField>" +
			StrdateField +
			"</d:dateField><d:deviceBrandField>" +
			StrdeviceBrandField +
			"</d:deviceBrandField><d:deviceModelField>" +
			StrdeviceModelField +
			"</d:deviceModelField><d:deviceOSField>" +
			StrdeviceOSField +
			"</d:deviceOSField><d:deviceTypeField>" +
			StrdeviceTypeField +
			"</d:deviceTypeField><d:iPNoField>" +
			StriPNoField +
			"</d:iPNoField><d:idField>" +
			StridField +
			"</d:idField><d:phoneNumberField>" +
			StrphoneNumberField +
			"</d:phoneNumberField><d:userCodeField>" +
			StruserCodeField +
			"</d:userCodeField><d:outIsinField>" +
			StroutIsinField +
			"</d:outIsinField>" +
			"</request></GetEuroBondList></v:Body></v:Envelope>";

		StringBuffer soap = new StringBuffer();
		soap.append("" + requestXML);

		try {

			// Setting the String entity of SOAP String
			HttpEntity entity = new StringEntity(soap.toString(), "UTF-8");

			httppost.setEntity(entity);

			// Making HTTP Request
			HttpResponse response = httpclient.execute(httppost);

			HttpEntity r_entity = response.getEntity();
			response.getAllHeaders();

			// Without an entity, result stays null, and the String constructor in callWebService
			// then throws into its outer catch.
			if (r_entity != null) {
				result = EntityUtils.toByteArray(r_entity);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Delete connection
		httpclient.getConnectionManager().shutdown();
		// The shutdown sits after the try, so it runs on both the success and failure paths, and
		// each call uses a fresh client.
		return result;
	}


	/**
	 * Runs the request and fills myMap. Any exception from the network call, the parsing or a
	 * field access is logged and swallowed, so callers see the outcome only through myMap.
	 */
	public void callWebService() {
		try {
			// calling service
			String _response = new String(callSOAPServer(), "UTF-8");
			// Every XPath below is an absolute path from the document root under this result
			// element.
			String _xpathPrefix = "/Envelope/Body/GetEuroBondListResponse/GetEuroBondListResult/";

			String xml = _response;
			InputSource inputSource = new InputSource(new StringReader(xml));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(inputSource);


			XPathFactory factory = XPathFactory.newInstance();
			XPath xPath = factory.newXPath();

			String expressionbuyAmountField = _xpathPrefix + "euroBondListField/EuroBondInfo/buyAmountField";
			String expressioncurrenyTypeField = _xpathPrefix + "euroBondListField/EuroBondInfo/currenyTypeField";
			String expressionoutIsinField = _xpathPrefix + "euroBondListField/EuroBondInfo/outIsinField";
			String expressionsellAmountField = _xpathPrefix + "euroBondListField/EuroBondInfo/sellAmountField";
			String expressionsellperiodEndField = _xpathPrefix + "euroBondListField/EuroBondInfo/periodEndField";
			String expressiontransactionStatusField = _xpathPrefix + "transactionStatusField";

			// Each expression yields its own node list, one node per matching element. The loop
			// below pairs them by position i, so entry i of every list is taken to belong to the
			// same bond.
			NodeList nodeListbuyAmountField = ((NodeList) xPath.compile(expressionbuyAmountField).evaluate(doc, XPathConstants.NODESET));
			NodeList nodeListcurrenyTypeField = ((NodeList) xPath.compile(expressioncurrenyTypeField).evaluate(doc, XPathConstants.NODESET));
			NodeList nodeListoutIsinField = ((NodeList) xPath.compile(expressionoutIsinField).evaluate(doc, XPathConstants.NODESET));
			NodeList nodeListsellAmountField = ((NodeList) xPath.compile(expressionsellAmountField).evaluate(doc, XPathConstants.NODESET));
			NodeList nodeListsellperiodEndField = ((NodeList) xPath.compile(expressionsellperiodEndField).evaluate(doc, XPathConstants.NODESET));
			NodeList nodeListptransactionStatusField = ((NodeList) xPath.compile(expressiontransactionStatusField).evaluate(doc, XPathConstants.NODESET));

			//Parsing Elements to list

			myMap = new ArrayList<Map<String, String>>(); //burada nesnenin üretilmesi.

			// A response with no buyAmountField nodes yields a one-element list whose map holds
			// only the transaction status.
			if (nodeListbuyAmountField.getLength() == 0)
			{

				Map<String, String> map = new HashMap<String, String>();

				// If there is no transactionStatusField node, or it has no child, the exception
				// goes to the outer catch and leaves myMap as the empty list created above.
				if (nodeListptransactionStatusField.item(0).getFirstChild().getNodeValue() != null)
				{
					map.put(k.transactionStatusField, nodeListptransactionStatusField.item(0).getFirstChild().getNodeValue());
				}
				else
				{
					map.put(k.transactionStatusField, " ");
				}
				myMap.add(map);

			}
			else
			{

				// The buy amount count decides how many maps are built. An empty element or a
				// missing child becomes a single space, so every map that is added carries all
				// five keys.
				for (int i = 0; i < nodeListbuyAmountField.getLength(); i++)
				{

					Map<String, String> map = new HashMap<String, String>();

					if (nodeListbuyAmountField.item(i).getFirstChild() != null && nodeListbuyAmountField.item(i).getFirstChild().getNodeValue() != null)
					{
						map.put(k.buyAmountField, nodeListbuyAmountField.item(i).getFirstChild().getNodeValue());
					}
					else
					{
						map.put(k.buyAmountField, " ");
					}

					// Period end and currency use try/catch instead of null checks. A shorter node
					// list or a missing child throws and falls back to a single space, while a
					// child whose value is null is stored as null.
					boolean eronsellperiodEndField = false;
					try
					{
						map.put(k.periodEndField, nodeListsellperiodEndField.item(i).getFirstChild().getNodeValue());
					}
					catch (Exception e)
					{
						eronsellperiodEndField = true;
					}

					if (eronsellperiodEndField)
					{
						map.put(k.periodEndField, " ");
					}

					try
					{
						map.put(k.currenyTypeField, nodeListcurrenyTypeField.item(i).getFirstChild().getNodeValue());
					}
					catch (Exception e)
					{
						map.put(k.currenyTypeField, " ");
					}

					// Out ISIN and sell amount call item(i) unchecked. If either list is shorter
					// than the buy amount list, the exception exits to the outer catch with myMap
					// holding only the maps built so far.
					if (nodeListoutIsinField.item(i).getFirstChild() != null && nodeListoutIsinField.item(i).getFirstChild().getNodeValue() != null)
					{
						map.put(k.outIsinField, nodeListoutIsinField.item(i).getFirstChild().getNodeValue());
					}
					else
					{
						map.put(k.outIsinField, " ");
					}

					if (nodeListsellAmountField.item(i).getFirstChild() != null && nodeListsellAmountField.item(i).getFirstChild().getNodeValue() != null)
					{
						map.put(k.sellAmountField, nodeListsellAmountField.item(i).getFirstChild().getNodeValue());
					}
					else
					{
						map.put(k.sellAmountField, " ");
					}

					myMap.add(map);//burada liste yapılan map'lerin eklenmesi.
				}
			}
		}
		catch (Exception e) {
			Log.i("Error:", "" + e.toString());
			e.printStackTrace();

		}
	}
}
