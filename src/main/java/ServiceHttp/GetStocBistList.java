/*
 * Fetches four lists of stock and warrant movement rows from a SOAP service and turns them into
 * string maps for callers to read. callWebService is the entry point: it calls callSOAPServer to
 * post the GetStockBistList envelope and get the raw bytes, parses them as XML, pulls percent,
 * session and stock values with XPath for each of the stockDown, stockUp, warrantDown and
 * warrantUp groups, and rebuilds the four public lists. Callers should read the lists only after
 * callWebService returns; they stay null until a call gets past parsing. Connection settings and
 * most request field values are inherited from serviceCommonStrings.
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
import javax.xml.parsers.ParserConfigurationException;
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

public class GetStocBistList extends serviceCommonStrings{
	
	/**
	 * Evaluated once when the instance is created, so unless reassigned, every request sent by the
	 * same instance carries that construction-time timestamp in transactionDateField.
	 */
	public String StrtransactionTimeField = APPMethods.strDateNowWithFormat();
	/**
	 * Each of the four lists holds one map per StockBISTInfo entry with keys percentField,
	 * sessionField, stockField and status; the status value (down, up, wdown or wup) tags which
	 * group the row came from.
	 */
	public List<Map<String, String>> myMapDown;
	public List<Map<String, String>> myMapUp;
	public List<Map<String, String>> myMapWDown;
	public List<Map<String, String>> myMapWUp;
		
	/**
	 * Posts the request and returns the whole response body as bytes, or null if no entity came
	 * back or any exception was thrown; failures are only logged, so the caller receives null
	 * rather than an exception.
	 */
	private byte[] callSOAPServer(){  		
		byte[] result = null;
		HttpParams httpParameters = new BasicHttpParams();
		// Both timeouts are in milliseconds; the socket timeout bounds each wait for data once the
		// connection is open.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				
		HttpPost httppost = new HttpPost(StrHttp);
		// The SOAP action is the inherited prefix followed by the operation name, which must match
		// the GetStockBistList element placed in the body.
		httppost.setHeader("soapaction", StrSoapAction + "GetStockBistList");
		httppost.setHeader("Content-Type", StrConstType);
		
        // Each value is inserted between its tags exactly as held in the field; the transaction
        // date uses this instance's timestamp rather than an inherited field.
        String req ="<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"><v:Header/><v:Body><GetStockBistList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\"><request><d:discardHistoryLoggingField>"+StrdiscardHistoryLoggingField+"</d:discardHistoryLoggingField>"+
			         	"<d:callIDField>"+StrcallIDField+"</d:callIDField>"+
			         	"<d:cardNumberField>"+StrcardNumberField+"</d:cardNumberField>"+
			         	"<d:channelIDField>"+StrchannelIDField+"</d:channelIDField>"+
			         	"<d:customerNumberField>"+StrcustomerNumberField+"</d:customerNumberField>"+    
		                 "<d:dateField>"+StrdateField+"</d:dateField>"+
		                 "<d:deviceBrandField>"+StrdeviceBrandField+"</d:deviceBrandField>"+
		                 "<d:deviceModelField>"+StrdeviceModelField+"</d:deviceModelField>"+
		                 "<d:deviceOSField>"+StrdeviceOSField+"</d:deviceOSField>"+
		                 "<d:deviceTypeField>"+StrdeviceTypeField+"</d:deviceTypeField>"+
		                 "<d:iPNoField>"+StriPNoField+"</d:iPNoField>"+
		                 "<d:idField>"+StridField+"</d:idField>"+
		                 "<d:phoneNumberField>"+StrphoneNumberField+"</d:phoneNumberField>"+    
		                 "<d:userCodeField>"+StruserCodeField+"</d:userCodeField>"+
		                 "<d:transactionDateField>"+StrtransactionTimeField+"</d:transactionDateField></request></GetStockBistList></v:Body></v:Envelope>";

    		StringBuffer soap = new StringBuffer(); 
    				
    		soap.append(req);		
    				
    		// Any exception from encoding, sending or reading lands in the catch below, leaving
    		// result null.
    		try{
    			// Set the body of the request
    			HttpEntity entity = new StringEntity(soap.toString(), "UTF-8");			
    			// The body is encoded as UTF-8, the same charset callWebService uses to decode the
    			// reply.
    			httppost.setEntity(entity);
    			
    			// Execute request
    			HttpResponse response = httpclient.execute(httppost);
    			HttpEntity r_entity = response.getEntity();		
    			// Read response
    			if (r_entity != null) {
    				// Reads the entire body into memory and consumes the entity in the process.
    				result = EntityUtils.toByteArray(r_entity);
    			}
    		}catch(Exception E){
    			Log.i("Exception While Connecting", E.getMessage() + "");
    			E.printStackTrace();
    		}
    		
    		// Runs after both success and a caught failure, releasing the client's connections; a
    		// new client is built on every call, so nothing is reused between requests.
    		httpclient.getConnectionManager().shutdown();
    		
    		return result;
    	}
	
	/**
	 * Refreshes the four public lists from a fresh server response. If callSOAPServer returns
	 * null, the String constructor throws, the outer catch logs it, and the lists keep whatever
	 * they held before, which is null on the first call.
	 */
	public void callWebService(){
		try{
			byte[] bytesOfResponse = callSOAPServer();
			// Decodes as UTF-8 regardless of any charset the response declares.
			String responseText = new String(bytesOfResponse, "UTF-8");

			String xml = responseText;

		    InputSource source = new InputSource(new StringReader(xml));
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    // Reject DTDs so the response cannot pull in external entities
		    try{
		    	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    }catch(ParserConfigurationException ex){
		    	// the parser does not know this feature
		    }
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    // A malformed or empty response throws here and jumps to the outer catch before the
		    // lists are reset.
		    Document document = db.parse(source);

			XPath xpath = XPathFactory.newInstance().newXPath();
			// Each group has three parallel paths; the i-th node of the percent, session and stock
			// lists is taken to belong to the same StockBISTInfo entry.
			String expressionbuypercentField = "/Envelope/Body/GetStockBistListResponse/GetStockBistListResult/stockDownField/StockBISTInfo/percentField";
			String expressionsessionField = "/Envelope/Body/GetStockBistListResponse/GetStockBistListResult/stockDownField/StockBISTInfo/sessionField";
			String expressionsellstockField = "/Envelope/Body/GetStockBistListResponse/GetStockBistListResult/stockDownField/StockBISTInfo/stockField";
				
			String UponbuypercentField = "/Envelope/Body/GetStockBistListResponse/GetStockBistListResult/stockUpField/StockBISTInfo/percentField";
			String UpsessionField = "/Envelope/Body/GetStockBistListResponse/GetStockBistListResult/stockUpField/StockBISTInfo/sessionField";
			String UpsellstockField = "/Envelope/Body/GetStockBistListResponse/GetStockBistListResult/stockUpField/StockBISTInfo/stockField";
				
			String WDownonbuypercentField = "/Envelope/Body/GetStockBistListResponse/GetStockBistListResult/warrantDownField/StockBISTInfo/percentField";
			String WDownsessionField = "/Envelope/Body/GetStockBistListResponse/GetStockBistListResult/warrantDownField/StockBISTInfo/sessionField";
			String WDownsellstockField = "/Envelope/Body/GetStockBistListResponse/GetStockBistListResult/warrantDownField/StockBISTInfo/stockField";
				
			String WUponbuypercentField = "/Envelope/Body/GetStockBistListResponse/GetStockBistListResult/warrantUpField/StockBISTInfo/percentField";
			String WUpsessionField = "/Envelope/Body/GetStockBistListResponse/GetStockBistListResult/warrantUpField/StockBISTInfo/sessionField";
			String WUpsellstockField = "/Envelope/Body/GetStockBistListResponse/GetStockBistListResult/warrantUpField/StockBISTInfo/stockField";
			
			// With NODESET, a path that matches nothing yields an empty NodeList rather than an
			// error, so a missing group simply produces an empty list below.
			NodeList nodeListbuypercentField = (NodeList) xpath.compile(expressionbuypercentField).evaluate(document, XPathConstants.NODESET);
			NodeList nodeListsessionField = (NodeList) xpath.compile(expressionsessionField).evaluate(document, XPathConstants.NODESET);
			NodeList nodeListsellstockField = (NodeList) xpath.compile(expressionsellstockField).evaluate(document, XPathConstants.NODESET);
				
			NodeList upnodeListbuypercentField = (NodeList) xpath.compile(UponbuypercentField).evaluate(document, XPathConstants.NODESET);
			NodeList upnodeListsessionField = (NodeList) xpath.compile(UpsessionField).evaluate(document, XPathConstants.NODESET);
			NodeList upnodeListsellstockField = (NodeList) xpath.compile(UpsellstockField).evaluate(document, XPathConstants.NODESET);
				
			NodeList WDnodeListbuypercentField = (NodeList) xpath.compile(WDownonbuypercentField).evaluate(document, XPathConstants.NODESET);
			NodeList WDnodeListsessionField = (NodeList) xpath.compile(WDownsessionField).evaluate(document, XPathConstants.NODESET);
			NodeList WDnodeListsellstockField = (NodeList) xpath.compile(WDownsellstockField).evaluate(document, XPathConstants.NODESET);
				
			NodeList WunodeListbuypercentField = (NodeList) xpath.compile(WUponbuypercentField).evaluate(document, XPathConstants.NODESET);
			NodeList WunodeListsessionField = (NodeList) xpath.compile(WUpsessionField).evaluate(document, XPathConstants.NODESET);
			NodeList WunodeListsellstockField = (NodeList) xpath.compile(WUpsellstockField).evaluate(document, XPathConstants.NODESET);
				
			// Fresh lists are assigned only here, after every lookup has succeeded, so a failure
			// earlier in this method leaves the previous results in place.
			myMapDown = new ArrayList<Map<String, String>>();
			myMapUp = new ArrayList<Map<String, String>>();
			myMapWDown = new ArrayList<Map<String, String>>();
			myMapWUp = new ArrayList<Map<String, String>>();
			
			// The loop count comes from the percent nodes only; if the session or stock list is
			// shorter, item(i) returns null, the call throws, and that field falls back to a
			// single space.
			for (int i = 0; i < nodeListbuypercentField.getLength(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				boolean hasException = false;
				//Yüzde Bilgisi
				try{
					// getFirstChild() is null for an empty element, so an empty tag throws here
					// and is stored as " " instead.
					map.put("percentField", nodeListbuypercentField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					hasException = true;
				}
				// The flag is cleared after each fallback so the next field's check starts from
				// false.
				if(hasException){
					hasException = false;
					map.put("percentField", " ");
				}
				//Seans Bilgisi
				try{
					map.put("sessionField", nodeListsessionField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					hasException = true;
				}
				if(hasException){
					hasException = false;
					map.put("sessionField", " ");
				}
				//Hisse Kodu Bilgisi
				try{
					map.put("stockField", nodeListsellstockField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					hasException = true;
				}
				if(hasException){
					hasException = false;
					map.put("stockField", " ");
				}
				
				// Added after the three fields, so every row in myMapDown carries all four keys.
				map.put("status", "down");
				myMapDown.add(map);
			}
			
			// Same extraction as the down loop, applied to the stockUp nodes and tagged up.
			for (int i = 0; i < upnodeListbuypercentField.getLength(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				boolean hasException = false;
				//Yüzde Bilgisi
				try{
					map.put("percentField", upnodeListbuypercentField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					hasException = true;
				}
				if(hasException){
					hasException = false;
					map.put("percentField", " ");
				}
				//Seans Bilgisi
				try{
					map.put("sessionField", upnodeListsessionField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					hasException = true;
				}
				if(hasException){
					hasException = false;
					map.put("sessionField", " ");
				}
				//Hisse Kodu Bilgisi
				try{
					map.put("stockField", upnodeListsellstockField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					hasException = true;
				}
				if(hasException){
					hasException = false;
					map.put("stockField", " ");
				}
				
				map.put("status", "up");
				myMapUp.add(map);
			}
			
			// Same extraction applied to the warrantDown nodes and tagged wdown.
			for (int i = 0; i < WDnodeListbuypercentField.getLength(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				boolean hasException = false;
				//Yüzde Bilgisi
				try{
					map.put("percentField", WDnodeListbuypercentField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					hasException = true;
				}
				if(hasException){
					hasException = false;
					map.put("percentField", " ");
				}
				//Seans Bilgisi
				try{
					map.put("sessionField", WDnodeListsessionField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					hasException = true;
				}
				if(hasException){
					hasException = false;
					map.put("sessionField", " ");
				}
				//Hisse Kodu Bilgisi
				try{
					map.put("stockField", WDnodeListsellstockField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					hasException = true;
				}
				if(hasException){
					hasException = false;
					map.put("stockField", " ");
				}
				
				map.put("status", "wdown");
				myMapWDown.add(map);
			}
			
			// Same extraction applied to the warrantUp nodes and tagged wup.
			for (int i = 0; i < WunodeListbuypercentField.getLength(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				boolean hasException = false;
				//Yüzde Bilgisi
				try{
					map.put("percentField", WunodeListbuypercentField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					hasException = true;
				}
				if(hasException){
					hasException = false;
					map.put("percentField", " ");
				}
				//Seans Bilgisi
				try{
					map.put("sessionField", WunodeListsessionField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					hasException = true;
				}
				if(hasException){
					hasException = false;
					map.put("sessionField", " ");
				}
				//Hisse Kodu Bilgisi
				try{
					map.put("stockField", WunodeListsellstockField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					hasException = true;
				}
				if(hasException){
					hasException = false;
					map.put("stockField", " ");
				}
				
				map.put("status", "wup");
				myMapWUp.add(map);
			}
			
		}catch(Exception e){ 
			// Failures in fetching, decoding, parsing or XPath are only logged; the method returns
			// normally, so callers can tell a failure only by null or unchanged lists.
			Log.i("Error:", e.toString() + "");
			e.printStackTrace();
		}
	}
	
}
