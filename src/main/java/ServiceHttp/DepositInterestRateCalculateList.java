/*
 * Requests a deposit interest calculation over SOAP and turns the reply into a list of string
 * maps, one per returned result row. callSOAPServer posts an envelope built from this class's five
 * request fields plus inherited ones and returns the raw reply bytes or null. callWebService
 * decodes those bytes as UTF-8, parses them into a DOM, selects five result fields by XPath and
 * pairs them by position into myMap. Callers set the request fields, call callWebService, then
 * read myMap. Failures are logged or printed and never thrown, so a caller sees them only as a
 * missing or unchanged myMap.
 */
package ServiceHttp;

import android.util.Log;

import java.io.DataInputStream;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DepositInterestRateCalculateList extends serviceCommonStrings{
	/**
	 * Written into the last five envelope elements after escapeXml; the "0" and empty defaults are
	 * sent as they are unless a caller overwrites them before callWebService.
	 */
	public String StraccountTypeField = "0";
	public String StramountField = "";
	public String StrcurrencyTypeField = "";
	public String StrinterestRateField = "0";
	public String StrmaturityDateCountField = "";
	
	/**
	 * Result rows, replaced on each successful parse; null until the first one.
	 */
	public List<Map<String, String>> myMap; 

	/**
	 * Returns the full response body as bytes, or null when the post fails or the reply has no
	 * entity; a fresh client with the inherited timeouts is built on each call.
	 */
	private byte[] callSOAPServer() {
		byte[] result = null;
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(StrHttp);
		// The action header is the inherited prefix plus the operation name, the same name used
		// for the body element.
		httppost.setHeader("soapaction", StrSoapAction + "DepositInterestRateCalculateList");
		httppost.setHeader("Content-Type", StrConstType);
		// Inherited header fields come first, then this class's five; every value passes through
		// escapeXml before concatenation.
		String body=
				"<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"><v:Header/><v:Body><DepositInterestRateCalculateList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\"><request><d:discardHistoryLoggingField>"+escapeXml(StrdiscardHistoryLoggingField)+"</d:discardHistoryLoggingField><d:callIDField>"+escapeXml(StrcallIDField)+"</d:callIDField><d:cardNumberField>"+escapeXml(StrcardNumberField)+"</d:cardNumberField><d:channelIDField>"+escapeXml(StrchannelIDField)+"</d:channelIDField><d:customerNumberField>"+escapeXml(StrcustomerNumberField)+"</d:customerNumberField><d:dateField>"+escapeXml(StrdateField)+"</d:dateField><d:deviceBrandField>"+escapeXml(StrdeviceBrandField)+"</d:deviceBrandField><d:deviceModelField>"+escapeXml(StrdeviceModelField)+"</d:deviceModelField><d:deviceOSField>"+escapeXml(StrdeviceOSField)+"</d:deviceOSField><d:deviceTypeField>"+escapeXml(StrdeviceTypeField)+"</d:deviceTypeField><d:iPNoField>"+escapeXml(StriPNoField)+"</d:iPNoField><d:idField>"+escapeXml(StridField)+"</d:idField><d:phoneNumberField>"+escapeXml(StrphoneNumberField)+"</d:phoneNumberField><d:userCodeField>"+escapeXml(StruserCodeField)+"</d:userCodeField><d:accountTypeField>"+escapeXml(StraccountTypeField)+"</d:accountTypeField><d:amountField>"+escapeXml(StramountField)+"</d:amountField><d:currencyTypeField>"+escapeXml(StrcurrencyTypeField)+"</d:currencyTypeField><d:interestRateField>"+escapeXml(StrinterestRateField)+"</d:interestRateField><d:maturityDateCountField>"+escapeXml(StrmaturityDateCountField)+"</d:maturityDateCountField></request></DepositInterestRateCalculateList></v:Body></v:Envelope>";
				
		StringBuffer soap = new StringBuffer();
		soap.append("" +
				body);
        try {
			// Encoded as UTF-8, the charset callWebService later uses to decode the reply.
			HttpEntity entity = new StringEntity(soap.toString(), HTTP.UTF_8);
			httppost.setEntity(entity);
	        HttpResponse response;
			response = httpclient.execute(httppost);
			HttpEntity r_entity = response.getEntity();
			if (r_entity != null) {
				// The body is read fully into memory before the connection manager shutdown below,
				// which would otherwise leave the stream unreadable.
				result = EntityUtils.toByteArray(r_entity);
			}
        } catch (Exception e) {
			// Only the stack trace is printed here, with no Log call; result stays null.
			e.printStackTrace();
        }
        // Runs after both success and a caught exception, releasing the client's connections.
        httpclient.getConnectionManager().shutdown();
		return result;
	}

	public void callWebService() {
		String xml;
		String amountField , currencyTypeField , interestRateField , maturityDateCountField , maturityFinishAmountField; 
		
		try { 
			byte[] result = callSOAPServer();
			// A null result makes this constructor throw; the outer catch logs it and myMap keeps
			// whatever an earlier call left there.
			xml = new String(result,"UTF-8");
			InputSource source = new InputSource(new StringReader(xml));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = factory.newDocumentBuilder();
			Document document = db.parse(source);

			XPathFactory xfactory = XPathFactory.newInstance();
			XPath xpath = xfactory.newXPath();
			
			// Each path names the response and result elements by operation name; the document
			// factory is left at its defaults.
			amountField = "/Envelope/Body/DepositInterestRateCalculateListResponse/DepositInterestRateCalculateListResult/amountField";
			currencyTypeField = "/Envelope/Body/DepositInterestRateCalculateListResponse/DepositInterestRateCalculateListResult/currencyTypeField";
			interestRateField = "/Envelope/Body/DepositInterestRateCalculateListResponse/DepositInterestRateCalculateListResult/interestRateField";
			maturityDateCountField = "/Envelope/Body/DepositInterestRateCalculateListResponse/DepositInterestRateCalculateListResult/maturityDateCountField";
			maturityFinishAmountField = "/Envelope/Body/DepositInterestRateCalculateListResponse/DepositInterestRateCalculateListResult/maturityFinishAmountField";
			NodeList namountField = ((NodeList) xpath.compile(amountField).evaluate(document, XPathConstants.NODESET));
			NodeList ncurrencyTypeField = ((NodeList) xpath.compile(currencyTypeField).evaluate(document, XPathConstants.NODESET));
			NodeList ninterestRateField = ((NodeList) xpath.compile(interestRateField).evaluate(document, XPathConstants.NODESET));
			NodeList nmaturityDateCountField = ((NodeList) xpath.compile(maturityDateCountField).evaluate(document, XPathConstants.NODESET));
			NodeList nmaturityFinishAmountField = ((NodeList) xpath.compile(maturityFinishAmountField).evaluate(document, XPathConstants.NODESET));
			// A new list is built only once parsing and selection have succeeded, so a failure
			// before this point keeps the old rows.
			myMap = new ArrayList<Map<String, String>>();
			// The amountField matches alone set the row count, and the other four lists are read
			// at the same index. Three amount nodes and two interest rate nodes give three maps,
			// the third holding " " as its rate, because item(2) returns null and the dereference
			// throws.
			for (int i = 0; i < namountField.getLength(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				try{
					// An element with no child text throws as well, since getFirstChild returns
					// null; the catch stores a single space.
					map.put(k.amountField, namountField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					map.put(k.amountField, " ");
				}
				try{
					map.put(k.currencyTypeField, ncurrencyTypeField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					map.put("currencyTypeField", " ");
				}
				
				try{
					map.put(k.interestRateField, ninterestRateField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					map.put(k.interestRateField, " ");
				}
				try{
					map.put(k.maturityDateCountField, nmaturityDateCountField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					map.put(k.maturityDateCountField, " ");
				}
				try{
					// maturityFinishAmountField is read only from the reply; the request sends no
					// such element.
					map.put(k.maturityFinishAmountField, nmaturityFinishAmountField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					map.put(k.maturityFinishAmountField, " ");
				}
				myMap.add(map);
			}
		} catch (Exception ex) {
			// Any parse, XPath or decoding failure ends here and is only logged, so the caller
			// gets no signal besides myMap.
			Log.i("Error:", ex.toString()+"");
			ex.printStackTrace();
		}

	}
}
