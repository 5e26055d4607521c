/*
 * Sends a SOAP GetStockList request over HTTP POST and turns the reply into a list of string maps,
 * one per stock entry. callWebService drives the whole path. It calls callSOAPServer, which builds
 * the envelope from the inherited request strings plus the stock code and count fields, posts it
 * and returns the raw reply bytes. callWebService then decodes those bytes as UTF-8, parses them
 * into a DOM and pulls fourteen per-stock fields out with XPath. The result is left in the public
 * myMap field, so a caller sets StrstockCodeField if needed, calls callWebService, then reads
 * myMap, and errors are logged rather than thrown.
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GetStockList extends serviceCommonStrings {
	/**
	 * Holds the rows from the last parse that reached the list-building step, each map keyed by a
	 * response element name such as stockField or closingField. It is null until then, and a call
	 * that fails before that step leaves the previous list in place.
	 */
	public List<Map<String,String>> myMap;
	
	/**
	 * Stock code sent in the request's stockCodeField element; it is public so a caller can change
	 * it before calling callWebService.
	 */
	public String StrstockCodeField ="ADBGRE";
	/**
	 * Sent as the stockCountField element, inserted into the body exactly as written.
	 */
	String StrstockCountField ="1";
	 /**
	  * Builds the SOAP envelope, posts it to StrHttp and returns the whole response body as bytes,
	  * or null when the post fails or the response carries no entity. The call blocks until the
	  * reply arrives or a timeout fires.
	  */
	 private byte[] callSOAPServer() 
	  {
	  	byte[] result = null;
	  	HttpParams httpParameters = new BasicHttpParams();
	    // The connection must open within 15000 ms (15 s), and each read then waits at most 35000
	    // ms (35 s) for data, so a silent server fails here instead of hanging.
	    int timeoutConnection = 15000;
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    int timeoutSocket = 35000;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	  	DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
	  	HttpPost httppost = new HttpPost(StrHttp);
	  	
	  	// The SOAPAction header is the inherited StrSoapAction prefix with the operation name
	  	// GetStockList appended.
	  	httppost.setHeader("soapaction", StrSoapAction + "GetStockList");
	    httppost.setHeader("Content-Type", StrConstType);	    
	  	// Request fields go in a fixed element order inside the d namespace. outDegisimField and
	  	// seansCodeField are sent empty, only stockCodeField and stockCountField come from this
	  	// class, and the rest come from the superclass strings.
	  	String body = "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"><v:Header/><v:Body><GetStockList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\"><request><d:discardHistoryLoggingField>" + StrdiscardHistoryLoggingField+ "</d:discardHistoryLoggingField><d:callIDField>"
	  			+StrcallIDField + "</d:callIDField><d:cardNumberField>"
	  			+StrcardNumberField + "</d:cardNumberField><d:channelIDField>"
	  			+StrchannelIDField + "</d:channelIDField><d:customerNumberField>"
	  			+StrcustomerNumberField+ "</d:customerNumberField><d:dateField>"
	  			+StrdateField  + "</d:dateField><d:deviceBrandField>"
	  			+StrdeviceBrandField +"</d:deviceBrandField><d:deviceModelField>"
	  			+StrdeviceModelField +"</d:deviceModelField><d:deviceOSField>"
	  			+StrdeviceOSField + "</d:deviceOSField><d:deviceTypeField>"
	  			+StrdeviceTypeField+ "</d:deviceTypeField><d:iPNoField>"
	  			+StriPNoField + "</d:iPNoField><d:idField>"
	  			+StridField + "</d:idField><d:phoneNumberField>"
	  			+StrphoneNumberField +"</d:phoneNumberField><d:userCodeField>"
	  			+StruserCodeField +"</d:userCodeField><d:mobileStockField><d:MobileStock><d:outDegisimField></d:outDegisimField><d:seansCodeField></d:seansCodeField><d:stockCodeField>"
	  			+StrstockCodeField + "</d:stockCodeField></d:MobileStock></d:mobileStockField><d:stockCountField>"
	  			+StrstockCountField +"</d:stockCountField></request></GetStockList></v:Body></v:Envelope>";	  	  	
	  	StringBuffer soap = new StringBuffer();
	  	soap.append(""+ body);
	  	try 
	  	{
	  		// The body is encoded as UTF-8, the same charset callWebService later uses to decode
	  		// the reply bytes.
	  		HttpEntity entity = new StringEntity(soap.toString(),HTTP.UTF_8);
	  		httppost.setEntity(entity);	  		
	  		HttpResponse response = httpclient.execute(httppost);	  		
	  		HttpEntity r_entity = response.getEntity();	  		
	  		// With no entity in the response, result stays null.
	  		if (r_entity != null) {
	  			result = EntityUtils.toByteArray(r_entity);
	  		}
	  	} 
	  	catch (Exception E) {
	  		// Any failure in sending or reading is logged here and result keeps null, so the
	  		// caller sees the same value as for a reply without a body.
	  		Log.i("Exception While Connecting", "" + E.getMessage());
	  		E.printStackTrace();
	  	}
	  	// Shutdown sits after the try block so the client's connections are released both after a
	  	// normal reply and after a caught exception.
	  	httpclient.getConnectionManager().shutdown();
	  	return result;
	  } 

	 /**
	  * Runs the request and rebuilds myMap from the reply. If callSOAPServer returns null, the
	  * String constructor throws, the catch below logs it and myMap is not replaced.
	  */
	 public void callWebService()  {
	       try {
	    	   String str = new String(callSOAPServer(),"UTF-8");		 
	    	   String xml = str;	
	           InputSource source = new InputSource(new StringReader(xml));
	           DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	           Document document = db.parse(source);
	           XPath xpath = XPathFactory.newInstance().newXPath();	           
	           // Every path is absolute, uses element names without prefixes and selects one named
	           // child of each MobileStockList element, in document order.
	           String XMLTagAOField = "/Envelope/Body/GetStockListResponse/GetStockListResult/mobileStockListField/MobileStockList/aOFField";
	           String XMLTagBaseField = "/Envelope/Body/GetStockListResponse/GetStockListResult/mobileStockListField/MobileStockList/baseField";
	           String XMLTagCeilingField = "/Envelope/Body/GetStockListResponse/GetStockListResult/mobileStockListField/MobileStockList/ceilingField";
	           String XMLTagChangeField = "/Envelope/Body/GetStockListResponse/GetStockListResult/mobileStockListField/MobileStockList/changeField";
	           String XMLTagClosingField = "/Envelope/Body/GetStockListResponse/GetStockListResult/mobileStockListField/MobileStockList/closingField";
	           String XMLTagDifferenceField = "/Envelope/Body/GetStockListResponse/GetStockListResult/mobileStockListField/MobileStockList/differenceField";
	           String XMLTagHighestField = "/Envelope/Body/GetStockListResponse/GetStockListResult/mobileStockListField/MobileStockList/highestField";
	           String XMLTagLastBuyField = "/Envelope/Body/GetStockListResponse/GetStockListResult/mobileStockListField/MobileStockList/lastBuyField";
	           String XMLTagLastSellField = "/Envelope/Body/GetStockListResponse/GetStockListResult/mobileStockListField/MobileStockList/lastSellField";
	           String XMLTagLastTransaction = "/Envelope/Body/GetStockListResponse/GetStockListResult/mobileStockListField/MobileStockList/lastTransactionField";
	           String XMLTagLowestField = "/Envelope/Body/GetStockListResponse/GetStockListResult/mobileStockListField/MobileStockList/lowestField";
	           String XMLTagStockDate = "/Envelope/Body/GetStockListResponse/GetStockListResult/mobileStockListField/MobileStockList/stockDateField";
	           String XMLTagStockField = "/Envelope/Body/GetStockListResponse/GetStockListResult/mobileStockListField/MobileStockList/stockField";
	           String XMLTagStockTime = "/Envelope/Body/GetStockListResponse/GetStockListResult/mobileStockListField/MobileStockList/stockTimeField";
	           
	           
	           // Each list is evaluated on its own, so rows line up only by position: the i-th
	           // entry of every list is taken to belong to the same MobileStockList element.
	           NodeList node1aOField = (NodeList) xpath.compile(XMLTagAOField).evaluate(document, XPathConstants.NODESET);
	           NodeList node1baseField = (NodeList) xpath.compile(XMLTagBaseField).evaluate(document, XPathConstants.NODESET);
	           NodeList node1ceilingField = (NodeList) xpath.compile(XMLTagCeilingField).evaluate(document, XPathConstants.NODESET);
	           NodeList node1changeField = (NodeList) xpath.compile(XMLTagChangeField).evaluate(document, XPathConstants.NODESET);
	           NodeList node1closingField = (NodeList) xpath.compile(XMLTagClosingField).evaluate(document, XPathConstants.NODESET);
	           NodeList node1differenceField = (NodeList) xpath.compile(XMLTagDifferenceField).evaluate(document, XPathConstants.NODESET);
	           NodeList node1highestField = (NodeList) xpath.compile(XMLTagHighestField).evaluate(document, XPathConstants.NODESET);
	           NodeList node1lastBuyField = (NodeList) xpath.compile(XMLTagLastBuyField).evaluate(document, XPathConstants.NODESET);
	           NodeList node1lastSellField = (NodeList) xpath.compile(XMLTagLastSellField).evaluate(document, XPathConstants.NODESET);
	           NodeList node1lastTransactionField = (NodeList) xpath.compile(XMLTagLastTransaction).evaluate(document, XPathConstants.NODESET);
	           NodeList node1lowestField = (NodeList) xpath.compile(XMLTagLowestField).evaluate(document, XPathConstants.NODESET);
	           NodeList node1stockDateField = (NodeList) xpath.compile(XMLTagStockDate).evaluate(document, XPathConstants.NODESET);
	           NodeList node1stockField = (NodeList) xpath.compile(XMLTagStockField).evaluate(document, XPathConstants.NODESET);
	           NodeList node1stockTimeField = (NodeList) xpath.compile(XMLTagStockTime).evaluate(document, XPathConstants.NODESET);
	           
	           // A fresh list is assigned before the loop, so any parse that gets this far
	           // discards rows from an earlier call.
	           myMap = new ArrayList<Map<String,String>>();
	           // a missing or empty field is stored as a single space
	           for (int i = 0; i < node1aOField.getLength(); i++) {
	        	   // The row count comes from the aOFField list alone. For example, with 3
	        	   // aOFField nodes and only 2 stockField nodes, row index 2 calls item(2) on the
	        	   // shorter list, gets null, throws NullPointerException and stores a space for
	        	   // stockField.
	        	   Map<String,String> map = new HashMap<String,String>();	        	 
	        	   // getFirstChild is the element's text node, so an element with no children also
	        	   // lands in the catch. Each field has its own try, so one bad value does not
	        	   // drop the rest of the row.
	        	   try{map.put("aOFField", node1aOField.item(i).getFirstChild().getNodeValue());} catch (Exception e) {map.put("aOFField", " ");}
	        	   try{map.put("baseField", node1baseField.item(i).getFirstChild().getNodeValue());} catch (Exception e) {map.put("baseField", " ");}
	        	   try{map.put("ceilingField", node1ceilingField.item(i).getFirstChild().getNodeValue());} catch (Exception e) {map.put("ceilingField", " ");}
	        	   try{map.put("changeField", node1changeField.item(i).getFirstChild().getNodeValue());} catch (Exception e) {map.put("changeField", " ");}
	        	   try{map.put("closingField", node1closingField.item(i).getFirstChild().getNodeValue());} catch (Exception e) {map.put("closingField", " ");}
	        	   try{map.put("differenceField", node1differenceField.item(i).getFirstChild().getNodeValue());} catch (Exception e) {map.put("differenceField", " ");}
	        	   try{map.put("highestField", node1highestField.item(i).getFirstChild().getNodeValue());} catch (Exception e) {map.put("highestField", " ");}
	        	   try{map.put("lastBuyField", node1lastBuyField.item(i).getFirstChild().getNodeValue());} catch (Exception e) {map.put("lastBuyField", " ");}
	        	   try{map.put("lastSellField", node1lastSellField.item(i).getFirstChild().getNodeValue());} catch (Exception e) {map.put("lastSellField", " ");}
	        	   try{map.put("lastTransactionField", node1lastTransactionField.item(i).getFirstChild().getNodeValue());} catch (Exception e) {map.put("lastTransactionField", " ");}
	        	   try{map.put("lowestField", node1lowestField.item(i).getFirstChild().getNodeValue());} catch (Exception e) {map.put("lowestField", " ");}
	        	   try{map.put("stockDateField", node1stockDateField.item(i).getFirstChild().getNodeValue());} catch (Exception e) {map.put("stockDateField", " ");}
	        	   try{map.put("stockField", node1stockField.item(i).getFirstChild().getNodeValue());} catch (Exception e) {map.put("stockField", " ");}
	        	   try{map.put("stockTimeField", node1stockTimeField.item(i).getFirstChild().getNodeValue());} catch (Exception e) {map.put("stockTimeField", " ");}
	        	   
	        	   
           	// Rows are appended in the order of the aOFField nodes.
           	myMap.add(map);           	
	           }           
	       } catch (Exception e) {
	           // Failures before the new list is created leave myMap unchanged. Nothing is
	           // rethrown, so a caller can only judge the outcome from the contents of myMap.
	           Log.i("Error:", "" + e.toString());
	           e.printStackTrace();
	       }
	   }	

		
}
