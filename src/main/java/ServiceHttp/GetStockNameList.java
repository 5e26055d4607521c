/*
 * Fetches the stock name list from a SOAP web service and publishes it as a static list of string
 * maps in HelpStaticHashMaps.myMapStockNameList. callWebService drives everything: it calls
 * callSOAPServer to POST a fixed envelope and get the raw response bytes, parses them into a DOM,
 * pulls three parallel node lists out with XPath and zips them by index into one map per row.
 * Request field values come from the inherited serviceCommonStrings fields, so those must be set
 * before the call.
 */
package ServiceHttp;

import android.util.Log;

import java.io.DataInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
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

public class GetStockNameList extends serviceCommonStrings {

	 /**
	  * Builds the request, sends it and returns the whole response body as bytes, or null when the
	  * POST throws or the response has no entity.
	  */
	 private byte[] callSOAPServer() {
	
	  		byte[] result =null;
	  		
		  HttpParams httpParameters = new BasicHttpParams();
		  // Connection setup may take up to 15000 ms, and each wait for data on the socket up to
		  // 35000 ms, so a slow server can block the calling thread for that long.
		  int timeoutConnection = 15000;
		  HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		  int timeoutSocket = 35000;
		  HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		
		  DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		  HttpPost httppost = new HttpPost(StrHttp);
		  // The action header is the inherited prefix followed by the operation name, which is the
		  // same name used for the operation element inside the body below.
		  httppost.setHeader("soapaction", StrSoapAction+"GetStockNameList" );
		  httppost.setHeader("Content-Type", StrConstType);
	
		  	// The inherited field values are pasted into the envelope as they are, in this fixed
		  	// element order.
		  	String body = "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"><v:Header/><v:Body><GetStockNameList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\"><request>"+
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
	  					"</request></GetStockNameList></v:Body></v:Envelope>" ;
		  	
	
		  	StringBuffer soap = new StringBuffer();
	
				soap.append("" + body);
				try {
					
					   HttpEntity entity = new StringEntity(soap.toString(), HTTP.UTF_8);
					    httppost.setEntity(entity);
					           
					    // Blocks until the server answers or a timeout fires; any exception here
					    // is caught below and leaves result null.
					    HttpResponse response = httpclient.execute(httppost);         	
					    HttpEntity r_entity  = response.getEntity();
					    // A response without an entity keeps result null, the same outcome as a
					    // failed call.
					    if (r_entity!=null){
					    		result = EntityUtils.toByteArray(r_entity);
					    }
					    
				} catch (Exception E) {
					 E.printStackTrace();
				}
		      
		  // Close the connection
		  httpclient.getConnectionManager().shutdown();
		  
		  // The connection manager has been shut down before this return on both the success and
		  // the failure path, because the shutdown sits after the try block.
		  return result;
	
	 }
	
	/**
	 * Replaces the shared stock list with rows parsed from a fresh response; nothing is returned,
	 * so callers read HelpStaticHashMaps.myMapStockNameList afterwards.
	 */
	public void callWebService(){
		
		String s=null;
		
	try {
	    // If callSOAPServer returned null, this constructor throws, the outer catch logs it, and
	    // the previously stored list stays in place because it is only replaced further down.
	    s = new String(callSOAPServer(), HTTP.UTF_8);
		 String xml =s ;
		    InputSource mysource = new InputSource(new StringReader(xml));
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document doc = builder.parse(mysource);
		    XPath xPath = XPathFactory.newInstance().newXPath();
		 
		    // The three paths select sibling children of each MobileStock element, so index i in
		    // each node list lines up with the same stock only when every MobileStock has all
		    // three children.
		    String expressionStockCode =   "/Envelope/Body/GetStockNameListResponse/GetStockNameListResult/mobileStockField/MobileStock/stockCodeField";
			 String expressionOutDegisim =   "/Envelope/Body/GetStockNameListResponse/GetStockNameListResult/mobileStockField/MobileStock/outDegisimField";
			 String  expressionSeans =   "/Envelope/Body/GetStockNameListResponse/GetStockNameListResult/mobileStockField/MobileStock/seansCodeField";
			 
		    NodeList nstockCodeField= (NodeList)xPath.compile(expressionStockCode).evaluate(doc, XPathConstants.NODESET);
		    NodeList noutDegisimField= (NodeList)xPath.compile(expressionOutDegisim).evaluate(doc, XPathConstants.NODESET);
		    NodeList nseansCodeField= (NodeList)xPath.compile(expressionSeans).evaluate(doc, XPathConstants.NODESET);
		    
		    
			if(HelpStaticHashMaps.myMapStockNameList !=null){
				HelpStaticHashMaps.myMapStockNameList = null;
			}
					
		    // The old list is dropped and a new empty one published before the loop fills it.
		    HelpStaticHashMaps.myMapStockNameList = new ArrayList<Map<String, String>>();
		    
		    // Row count follows the stock code list only; for example, with 3 stock codes but 2
		    // seans codes, row 2 gets its seans code from the fallback below.
		    for (int i = 0; i < nstockCodeField.getLength(); i++){

				Map<String, String> newItem = new HashMap<String, String>();
				
				// missing or empty nodes are stored as a single space
				boolean isEmpty=false;
				// Any exception here, such as item(i) returning null past the end of a shorter
				// list or an element with no text child, makes this field fall back to a single
				// space.
				try {
					newItem.put("stockCodeField", nstockCodeField.item(i).getFirstChild().getNodeValue());
					} catch (Exception npe) {
						isEmpty=true;
					}
					if(isEmpty){					
						newItem.put("stockCodeField", " ");
						isEmpty=false;
					}
					
					
					try {
						newItem.put("outDegisimField", noutDegisimField.item(i).getFirstChild().getNodeValue());
					}catch (Exception npe) {
						isEmpty=true;
					}
					if(isEmpty){							
						newItem.put("outDegisimField", " ");
						isEmpty=false;
					}	
					
					try {
						newItem.put("seansCodeField", nseansCodeField.item(i).getFirstChild().getNodeValue());
						} catch (Exception npe) {
							isEmpty=true;
						}
						if(isEmpty){					
							newItem.put("seansCodeField", " ");
							isEmpty=false;
						}
				
				HelpStaticHashMaps.myMapStockNameList.add(newItem);
		    }
		} catch (Exception e) {
			// Parse or network failures end up here; they are logged and the method returns
			// without rethrowing.
			Log.i("Error:", "" + e.toString());	
			e.printStackTrace();
			
	}
	
}
}
