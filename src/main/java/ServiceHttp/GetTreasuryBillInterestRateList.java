/*
 * Fetches treasury bill interest rates from a SOAP web service and stores them as a list of string
 * maps in the instance field myMap. callWebService calls callSOAPServer, which POSTs an envelope
 * built from the inherited request fields plus a bond number and a transaction date, and returns
 * the raw response bytes. The response is parsed into a DOM, seven parallel node lists are
 * selected with XPath, and the lists are zipped by index into one map per rate entry. Callers
 * invoke callWebService and then read myMap.
 */
package ServiceHttp;

import android.util.Log;

import com.soltatec.helper.APPMethods;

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

public class GetTreasuryBillInterestRateList extends serviceCommonStrings {

	/**
	 * Sent as the bond number element; it starts empty, and as a package-private field it can only
	 * be set from this package before the call.
	 */
	String StrbondNumberField="";
	/**
	 * Captured once when the object is created, not when the request is sent, so a long-lived
	 * instance sends its creation date.
	 */
	public String StrtransactionTimeField = APPMethods.strDateNowWithFormat();
	 /**
	  * Holds the parsed rows after callWebService; it stays at its earlier value when the call
	  * fails before parsing completes.
	  */
	 public List<Map<String, String>> myMap;
	 
	 /**
	  * Sends the request and returns the response body bytes, or null when the POST throws or the
	  * response has no entity.
	  */
	 private byte[] callSOAPServer() {
	
		 	byte[]  result =null;;
		  HttpParams httpParameters = new BasicHttpParams();
		  // The timeout values are inherited fields, so this class shares its limits with the
		  // other service calls that use them.
		  HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		  HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		
		  DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		  HttpPost httppost = new HttpPost(StrHttp);
		  httppost.setHeader("soapaction", StrSoapAction+"GetTreasuryBillInterestRateList");
		  httppost.setHeader("Content-Type", StrConstType);
	
		  	// The transaction date is the part of StrtransactionTimeField before the first "T", so
		  	// "abcTdef" sends "abc"; with no "T", indexOf returns -1 and substring throws. That
		  	// happens before the try block, so the exception propagates to callWebService's catch.
		  	String body = "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"><v:Header/><v:Body><GetTreasuryBillInterestRateList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\"><request>"+
						"<d:discardHistoryLoggingField>"+StrdiscardHistoryLoggingField+"</d:discardHistoryLoggingField>"+	  					
						"<d:callIDField>"+StrcallIDField+"</d:callIDField>"+
						"<d:cardNumberField>"+StrcardNumberField+"</d:cardNumberField>"+
						"<d:channelIDField>"+StrchannelIDField+"</d:channelIDField>"+
						"<d:customerNumberField>"+StrcustomerNumberField+"</d:customerNumberField>"+
						"<d:dateField>"+StrdateField+"</d:dateField>"+
						"<d:deviceBrandField>"+StrdeviceBrandField+"</d:deviceBrandField>"+
						"<d:deviceModelField>"+StrdeviceModelField+"</d:deviceModelField>"+
						"<d:deviceOSField>"+StrdeviceOSField+"</d:deviceOSField>"+
						"<d:deviceTypeField>"+StrdeviceTypeField+"</d:deviceTypeField>"+
						"<d:iPNoField>"+StriPNoField+"</d:iPNoField>" +
						"<d:idField>"+StridField+"</d:idField>" +
						"<d:phoneNumberField>"+StrphoneNumberField+"</d:phoneNumberField>" +
						"<d:userCodeField>"+StruserCodeField+"</d:userCodeField>"+
						"<d:bondNumberField>"+StrbondNumberField+"</d:bondNumberField>" +
						"<d:transactionDateField>"+StrtransactionTimeField.substring(0, StrtransactionTimeField.indexOf("T"))+"</d:transactionDateField>"+
	  					"</request></GetTreasuryBillInterestRateList></v:Body></v:Envelope>" ;
		  	
		  	StringBuffer soap = new StringBuffer();
	
				soap.append("" + body);
				try {
					
					   HttpEntity entity = new StringEntity(soap.toString(), HTTP.UTF_8);
					    httppost.setEntity(entity);
					           
					    // Blocks until a response arrives or one of the timeouts expires.
					    HttpResponse response = httpclient.execute(httppost);         	
					    HttpEntity r_entity  = response.getEntity();
					    
					    if (r_entity!=null){
						    		result = EntityUtils.toByteArray(r_entity);
						    
					    }
					    
				} catch (Exception E) {
					// The failure is only logged; result stays null and the connection manager is
					// still shut down below.
					Log.i("Exception While Connecting", "" + E.getMessage());
					 E.printStackTrace();
					 
					 
				}
		      
		  // Close the connection
		  httpclient.getConnectionManager().shutdown();
		  
		  return result;
	
	 }
	
	/**
	 * Runs the request, parses the response, and rebuilds myMap with one map per rate entry, using
	 * the key names of the XPath variables below.
	 */
	public void callWebService(){
		String s=null;
	try {
		 // A null result from callSOAPServer makes this constructor throw; the catch at the end
		 // logs it and myMap keeps its previous value.
		 s = new String(callSOAPServer(), HTTP.UTF_8);
	    
		 String xml =s ;
		    InputSource mysource = new InputSource(new StringReader(xml));
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document doc = builder.parse(mysource);
		    XPath xPath = XPathFactory.newInstance().newXPath();
		 
		     // All seven paths select sibling children of each TreasuryBillInterestRateInfo
		     // element, so index i in every list refers to the same entry only when each entry has
		     // all seven children.
		     String bondNumberField = "/Envelope/Body/GetTreasuryBillInterestRateListResponse/GetTreasuryBillInterestRateListResult/treasuryBillInterestRateListField/TreasuryBillInterestRateInfo/bondNumberField"; 
		     String bondTypeField = "/Envelope/Body/GetTreasuryBillInterestRateListResponse/GetTreasuryBillInterestRateListResult/treasuryBillInterestRateListField/TreasuryBillInterestRateInfo/bondTypeField"; 
		     String buyInterestField = "/Envelope/Body/GetTreasuryBillInterestRateListResponse/GetTreasuryBillInterestRateListResult/treasuryBillInterestRateListField/TreasuryBillInterestRateInfo/buyInterestField"; 
		     String buyUnitField = "/Envelope/Body/GetTreasuryBillInterestRateListResponse/GetTreasuryBillInterestRateListResult/treasuryBillInterestRateListField/TreasuryBillInterestRateInfo/buyUnitField"; 
		     String sellInterestField = "/Envelope/Body/GetTreasuryBillInterestRateListResponse/GetTreasuryBillInterestRateListResult/treasuryBillInterestRateListField/TreasuryBillInterestRateInfo/sellInterestField"; 
		     String sellUnitField = "/Envelope/Body/GetTreasuryBillInterestRateListResponse/GetTreasuryBillInterestRateListResult/treasuryBillInterestRateListField/TreasuryBillInterestRateInfo/sellUnitField"; 
		     String maturityEndField = "/Envelope/Body/GetTreasuryBillInterestRateListResponse/GetTreasuryBillInterestRateListResult/treasuryBillInterestRateListField/TreasuryBillInterestRateInfo/maturityEndField"; 
		    		
	  
		       
		    
		    NodeList  nbondNumberField    = (NodeList)xPath.compile(bondNumberField).evaluate(doc, XPathConstants.NODESET);
		    NodeList  nbondTypeField    = (NodeList)xPath.compile(bondTypeField).evaluate(doc, XPathConstants.NODESET);
		    NodeList  nbuyInterestField    = (NodeList)xPath.compile(buyInterestField).evaluate(doc, XPathConstants.NODESET);
		    NodeList  nbuyUnitField    = (NodeList)xPath.compile(buyUnitField).evaluate(doc, XPathConstants.NODESET);
		    NodeList  nsellInterestField    = (NodeList)xPath.compile(sellInterestField).evaluate(doc, XPathConstants.NODESET);
		    NodeList  nsellUnitField    = (NodeList)xPath.compile(sellUnitField).evaluate(doc, XPathConstants.NODESET);
		    NodeList  nmaturityEndField    = (NodeList)xPath.compile(maturityEndField).evaluate(doc, XPathConstants.NODESET);
		    
		
			 // myMap is replaced only once the document has parsed and every XPath query has
			 // succeeded.
			 myMap = new ArrayList<Map<String, String>>();
			 
			    // The bond number list alone sets the row count; any other list that is shorter
			    // yields a single space for the missing rows through the catches below.
			    for (int i = 0; i < nbondNumberField.getLength(); i++) {
				
				    Map<String, String> newItem = new HashMap<String, String>();
					// missing or empty nodes are stored as a single space
					boolean isEmpty=false;
					// Catches any exception, such as item(i) returning null past the end of a list
					// or an element with no text child, and records the field as a single space
					// instead.
					try {
						newItem.put("bondNumberField", nbondNumberField.item(i).getFirstChild().getNodeValue());
						} catch (Exception npe) {
							isEmpty=true;
						}
						if(isEmpty){					
							newItem.put("bondNumberField", " ");
							isEmpty=false;
						}
						
						
						try {
							newItem.put("bondTypeField", nbondTypeField.item(i).getFirstChild().getNodeValue());
						}catch (Exception npe) {
							isEmpty=true;
						}
						if(isEmpty){							
							newItem.put("bondTypeField", " ");
							isEmpty=false;
						}

						try {
							newItem.put("buyInterestField", nbuyInterestField.item(i).getFirstChild().getNodeValue());
						}catch (Exception npe) {
							isEmpty=true;
						}
						if(isEmpty){							
							newItem.put("buyInterestField", " ");
							isEmpty=false;
						}
						
						try {
							newItem.put("buyUnitField", nbuyUnitField.item(i).getFirstChild().getNodeValue());
						}catch (Exception npe) {
							isEmpty=true;
						}
						if(isEmpty){							
							newItem.put("buyUnitField", " ");
							isEmpty=false;
						}

						try {
							newItem.put("sellInterestField", nsellInterestField.item(i).getFirstChild().getNodeValue());
						}catch (Exception npe) {
							isEmpty=true;
						}
						if(isEmpty){							
							newItem.put("sellInterestField", " ");
							isEmpty=false;
						}
					
						try {
							newItem.put("sellUnitField", nsellUnitField.item(i).getFirstChild().getNodeValue());
						}catch (Exception npe) {
							isEmpty=true;
						}
						if(isEmpty){							
							newItem.put("sellUnitField", " ");
							isEmpty=false;
						}
						
						try {
							newItem.put("maturityEndField", nmaturityEndField.item(i).getFirstChild().getNodeValue());
						}catch (Exception npe) {
							isEmpty=true;
						}
						if(isEmpty){							
							newItem.put("maturityEndField", " ");
							isEmpty=false;
						}
				    
				     // Every row always carries all seven keys, because each failed lookup is
				     // replaced with a single space.
				     myMap.add(newItem);
				}
		    } catch (Exception e) {
				// Any failure in the request or parse stage lands here; it is logged and not
				// rethrown, so callers cannot tell it apart from an empty result.
				Log.i("Error:", "" + e.toString());	
				e.printStackTrace();
				
		}
	 
}
}
