/*
 * Sends a GetFundList SOAP request built from the inherited request fields plus a fund type and a
 * transaction time. Each FundInfo in the response becomes a map of buy amount, fund type and sell
 * amount in myMap. callWebService calls callSOAPServer for the raw bytes, parses them as XML,
 * evaluates one XPath per field, and pairs the three node lists by index. Callers set the public
 * fields, call callWebService, then read myMap.
 */
package ServiceHttp;

import android.util.Log;

import com.soltatec.helper.APPMethods;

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

public class GetFundList extends serviceCommonStrings {

    //Initializers
    public List<Map<String, String>> myMap; //LISTE BURADA
    /**
     * Concatenated into the request XML as is, between the user code and the transaction time.
     */
    public String StrfundTypeField = "";
    /**
     * Evaluated once when the object is constructed, so a reused instance keeps sending its
     * creation time unless this field is reassigned.
     */
    public String StrtransactionTimeField = APPMethods.strDateNowWithFormat();

    /**
     * Performs the same exchange as GetEuroBondList but with the GetFundList action. It returns
     * null when no entity comes back, or on any exception, which is logged with its message and
     * not rethrown.
     */
    private byte[] callSOAPServer() {

	byte[] result = null;

	//Defining Timouts
	HttpParams httpParameters = new BasicHttpParams();
	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	// Initializing HTTP Client
	DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

	HttpPost httppost = new HttpPost(StrHttp);

	// Setting Header Values

	httppost.setHeader("soapaction", StrSoapAction + "GetFundList");
	httppost.setHeader("Content-Type", StrConstType);

	//Setting XML
	String requestXML =
		"<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"><v:Header/><v:Body><GetFundList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\"><request><d:discardHistoryLoggingField>" +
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
		"</d:userCodeField><d:fundTypeField>" +
		StrfundTypeField +
		"</d:fundTypeField><d:transactionTimeField>" +
		StrtransactionTimeField +
		"</d:transactionTimeField>" +
		"</request></GetFundList></v:Body></v:Envelope>";

	StringBuffer soap = new StringBuffer();
	soap.append("" + requestXML);

	try {

	    // Setting the String entity of SOAP String
	    HttpEntity entity = new StringEntity(soap.toString(), "UTF-8");

	    httppost.setEntity(entity);

	    // Making HTTP Request
	    HttpResponse response = httpclient.execute(httppost);

	    HttpEntity r_entity = response.getEntity();

	    // A null result makes the String constructor in callWebService throw, and its catch logs
	    // that.
	    if (r_entity != null) {
		result = EntityUtils.toByteArray(r_entity);
	    }

	} catch (Exception e) {
	    Log.i("Exception While Connecting", "" + e.getMessage());
	    e.printStackTrace();
	}

	// Delete connection
	httpclient.getConnectionManager().shutdown();
	// The connection manager was shut down after the try, so this happens on every path.
	return result;
    }

    /**
     * Failures at any stage are logged and swallowed. If they happen before the list is created,
     * myMap keeps its previous value.
     */
    public void callWebService() {
	try {
	    // calling service
	    String _response = new String(callSOAPServer(), "UTF-8");

	    String xml = _response;
	    InputSource inputSource = new InputSource(new StringReader(xml));
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    Document doc = db.parse(inputSource);

	    XPathFactory factory = XPathFactory.newInstance();
	    XPath xPath = factory.newXPath();

	    // Every expression below is an absolute path from the document root under this result
	    // element.
	    String xpth = "/Envelope/Body/GetFundListResponse/GetFundListResult/";

	    String expressionbuyAmountField = xpth + "fundListField/FundInfo/buyAmountField";
	    String expressionfundTypeField = xpth + "fundListField/FundInfo/fundTypeField";
	    String expressionsellAmountField = xpth + "fundListField/FundInfo/sellAmountField";

	    NodeList nodeListbuyAmountField = ((NodeList) xPath.compile(expressionbuyAmountField).evaluate(doc, XPathConstants.NODESET));
	    NodeList nodeListfundTypeField = ((NodeList) xPath.compile(expressionfundTypeField).evaluate(doc, XPathConstants.NODESET));
	    NodeList nodeListsellAmountField = ((NodeList) xPath.compile(expressionsellAmountField).evaluate(doc, XPathConstants.NODESET));

	    //Parsing Elements to list

	    myMap = new ArrayList<Map<String, String>>(); //burada nesnenin üretilmesi.

	    // There is no status-only fallback here: zero buyAmountField nodes leave myMap as an empty
	    // list.
	    for (int i = 0; i < nodeListbuyAmountField.getLength(); i++)
	    {

		Map<String, String> map = new HashMap<String, String>();

		// Each field is read inside its own try, so a missing child, or a list with no item at i,
		// throws and is replaced with a single space. A null node value is stored as null. For
		// example, a FundInfo with an empty fundTypeField element yields a fund type of a single
		// space.
		boolean erronbuyAmountField = false;
		try
		{
		    map.put(k.buyAmountField, nodeListbuyAmountField.item(i).getFirstChild().getNodeValue());
		}
		catch (Exception e)
		{
		    erronbuyAmountField = true;
		}

		if (erronbuyAmountField)
		{
		    map.put(k.buyAmountField, " ");
		}

		boolean eronfundTypeField = false;
		try
		{
		    map.put(k.fundTypeField, nodeListfundTypeField.item(i).getFirstChild().getNodeValue());
		}
		catch (Exception e)
		{
		    eronfundTypeField = true;
		}

		if (eronfundTypeField)
		{
		    map.put(k.fundTypeField, " ");
		}

		boolean eronsellAmountField = false;
		try
		{
		    map.put(k.sellAmountField, nodeListsellAmountField.item(i).getFirstChild().getNodeValue());
		}
		catch (Exception e)
		{
		    eronsellAmountField = true;
		}

		if (eronsellAmountField)
		{
		    map.put(k.sellAmountField, " ");
		}

		// Maps are added in the document order of the buyAmountField nodes, so index i in myMap
		// matches the i-th buy amount found.
		myMap.add(map);
	    }
	} catch (Exception e) {
	    Log.i("Error:", "" + e.toString());
	    e.printStackTrace();
	}
    }
}
