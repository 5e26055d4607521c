/*
 * Fetches a detailed gold price list over SOAP and turns the reply into a list of string maps.
 * callSOAPServer builds an envelope from the inherited request fields plus StrgoldTypeField, posts
 * it and returns the raw reply bytes. callWebService parses those bytes as XML and reads twelve
 * per-entry value lists with XPath. It then zips them by index into one map per DetailGoldInfo
 * entry, stored in myMap. Callers set StrgoldTypeField and the inherited fields, then call
 * callWebService, then read myMap.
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

public class GetDetailGoldList extends serviceCommonStrings {

	/**
	 * Written verbatim between the goldTypeField tags of the request body, so it must be set
	 * before callWebService is called.
	 */
	public String StrgoldTypeField = "";
	
	/**
	 * Stays null until a parse reaches the list creation in callWebService; each such call
	 * replaces it with a fresh list instead of appending to the old one.
	 */
	public List<Map<String, String>> myMap;
	
	public GetDetailGoldList() {
	}
	
	/**
	 * Returns the whole response body as bytes, or null when the reply has no entity or any
	 * exception is thrown during the post or read.
	 */
	private byte[] callSOAPServer() {
		byte[] result  = null;
		final HttpParams httpParameters = new BasicHttpParams();
		// Connection and read timeouts come from the inherited timeoutConnection and timeoutSocket
		// values, so a silent server ends in a caught exception rather than a hang.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		
		HttpPost httppost = new HttpPost(StrHttp);
		// The SOAP action is the inherited prefix with the operation name appended, matching the
		// GetDetailGoldList element in the body.
		httppost.setHeader("soapaction", StrSoapAction + "GetDetailGoldList");
		httppost.setHeader("Content-Type", StrConstType);	
		String body = 
				"<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" " +
				"xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
				"<v:Header/><v:Body><GetDetailGoldList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\">" +					          
				  "<request>" + 
				    "<d:discardHistoryLoggingField>" + StrdiscardHistoryLoggingField + "</d:discardHistoryLoggingField>" +
				    "<d:callIDField>" + StrcallIDField + "</d:callIDField>" +
				    "<d:cardNumberField>" + StrcardNumberField + "</d:cardNumberField>" +
				    "<d:channelIDField>" + StrchannelIDField + "</d:channelIDField>" +
				    "<d:customerNumberField>" + StrcustomerNumberField + "</d:customerNumberField>" +
				    "<d:dateField>" + StrdateField + "</d:dateField>" +
				    "<d:deviceBrandField>" + StrdeviceBrandField + "</d:deviceBrandField>" +
				    "<d:deviceModelField>" + StrdeviceModelField + "</d:deviceModelField>" +
				    "<d:deviceOSField>" + StrdeviceOSField + "</d:deviceOSField>" +
				    "<d:deviceTypeField>" + StrdeviceTypeField + "</d:deviceTypeField>" +
				    "<d:iPNoField>" + StriPNoField + "</d:iPNoField>" + 
				    "<d:idField>" + StridField + "</d:idField>" +
				    "<d:phoneNumberField>" + StrphoneNumberField + "</d:phoneNumberField>" +
				    "<d:userCodeField>" + StruserCodeField + "</d:userCodeField>" +
				    "<d:goldTypeField>" + StrgoldTypeField + "</d:goldTypeField>" +
				  "</request>" + 
				"</GetDetailGoldList></v:Body></v:Envelope>";
		StringBuffer soap = new StringBuffer();	
		soap.append("" + body);
		try {
			// Encodes the body as UTF-8, the same charset callWebService uses to decode the reply.
			HttpEntity entity = new StringEntity(soap.toString(), "UTF-8");
	   	 	httppost.setEntity(entity);
		
			HttpResponse response = httpclient.execute(httppost);
			
			HttpEntity r_entity = response.getEntity();
			if (r_entity != null) {
				// Reads the full entity into memory; the whole reply is held in one array before
				// parsing.
				result = EntityUtils.toByteArray(r_entity);
			}
		} catch (Exception E) {
			E.printStackTrace();
		}
		
		// Runs after the try block, so connections are released both on success and after a caught
		// failure.
		httpclient.getConnectionManager().shutdown();
		return result;
	}

	public void callWebService() {				

	try {		
		// If callSOAPServer returned null, this constructor throws and control jumps to the outer
		// catch, leaving myMap as it was.
		String sonuc = new String(callSOAPServer(),"UTF-8");
		 String xml = sonuc;
	   	  
	     InputSource is = new InputSource(new StringReader(xml));
	     DocumentBuilderFactory db_fac = DocumentBuilderFactory.newInstance();
	     try {
	    	 // Rejects any reply containing a DOCTYPE declaration; parsing then fails into the
	    	 // outer catch.
	    	 db_fac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	     } catch (ParserConfigurationException e) {
	    	 // parser does not support the feature; continue without it
	     }
	     DocumentBuilder db = db_fac.newDocumentBuilder();
	     Document doc = db.parse(is);
	     
	     XPathFactory xFactory = XPathFactory.newInstance();
	     XPath xpath = xFactory.newXPath();
	     // Every field path ends in a child of DetailGoldInfo, so each NodeList below holds one
	     // node per entry that has that child, in document order.
	     String exp ="/Envelope/Body/GetDetailGoldListResponse/GetDetailGoldListResult/detailGoldListField/DetailGoldInfo/";
	     String exbuyBeforeClosingField = exp + "buyBeforeClosingField";
	     String exbuyBottomField = exp + "buyBottomField";
	     String exbuyTopField = exp + "buyTopField";
	     String exchangeBuyField = exp + "changeBuyField";
	     String exchangeSellField = exp + "changeSellField";
	     String exgoldNameField = exp + "goldNameField";
	     String exgoldTypeField = exp  + "goldTypeField";
	     String exlastBuyAmountField = exp + "lastBuyAmountField";
	     String exlastSellAmountField = exp  + "lastSellAmountField";
	     String exsellBeforeClosingField = exp + "sellBeforeClosingField";
	     String exsellBottomField = exp + "sellBottomField";
	     String exsellTopField = exp + "sellTopField";
	      
	     NodeList ResultbuyBeforeClosingField = (NodeList) xpath.compile(exbuyBeforeClosingField).evaluate(doc, XPathConstants.NODESET);
	     NodeList ResultbuyBottomField = (NodeList) xpath.compile(exbuyBottomField).evaluate(doc, XPathConstants.NODESET);
	     NodeList ResultbuyTopField = (NodeList) xpath.compile(exbuyTopField).evaluate(doc, XPathConstants.NODESET);
	     NodeList ResultchangeBuyField = (NodeList) xpath.compile(exchangeBuyField).evaluate(doc, XPathConstants.NODESET);
	     NodeList ResultchangeSellField = (NodeList) xpath.compile(exchangeSellField).evaluate(doc, XPathConstants.NODESET);
	     NodeList ResultgoldNameField = (NodeList) xpath.compile(exgoldNameField).evaluate(doc, XPathConstants.NODESET);
	     NodeList ResultgoldTypeField = (NodeList) xpath.compile(exgoldTypeField).evaluate(doc, XPathConstants.NODESET);
	     NodeList ResultlastBuyAmountField = (NodeList) xpath.compile(exlastBuyAmountField).evaluate(doc, XPathConstants.NODESET);
	     NodeList ResultlsellBeforeClosingField = (NodeList) xpath.compile(exsellBeforeClosingField).evaluate(doc, XPathConstants.NODESET);
	     NodeList ResultsellBottomField = (NodeList) xpath.compile(exsellBottomField).evaluate(doc, XPathConstants.NODESET);
	     NodeList ResultsellTopField = (NodeList) xpath.compile(exsellTopField).evaluate(doc, XPathConstants.NODESET);
	     NodeList ResultlastSellAmountField = (NodeList) xpath.compile(exlastSellAmountField).evaluate(doc, XPathConstants.NODESET);
	      
	     // Created only after parsing and all twelve XPath queries succeed; an earlier failure
	     // keeps the previous list.
	     myMap = new ArrayList<Map<String,String>>();
	      
	     // The number of output maps equals the count of buyBeforeClosingField nodes; the other
	     // lists are read at the same index s and are assumed to line up entry by entry.
	     for (int s = 0; s < ResultbuyBeforeClosingField.getLength(); s++) {
	    	 Map<String, String> map = new HashMap<String,String>();
	    	 
	    	 // Shared flag for the twelve read-or-default blocks; each block resets it to false
	    	 // after use so a failure in one field does not blank the next.
	    	 boolean hatayouttam = false;
		 
		try{
			// item(s) returns null when this list is shorter than the loop count, and
			// getFirstChild returns null for an empty element; either causes an exception caught
			// here.
			map.put("lastSellAmountField", ResultlastSellAmountField.item(s).getFirstChild().getNodeValue());
			
		}catch(Exception e){
			hatayouttam = true;
		}
		
		if(hatayouttam == true){
			// Missing values are stored as a single space, not null, so every map always has all
			// twelve keys. Example: with three entries where the third has an empty goldNameField,
			// the third map gets goldNameField " ".
			map.put("lastSellAmountField", " ");
			hatayouttam = false;
		}
		 
		try{
				map.put("buyBeforeClosingField", ResultbuyBeforeClosingField.item(s).getFirstChild().getNodeValue());
				
			}catch(Exception e){
				hatayouttam = true;
			}
			
			if(hatayouttam == true){
				map.put("buyBeforeClosingField", " ");
				hatayouttam = false;
			}
			
			try{
				map.put("buyBottomField", ResultbuyBottomField.item(s).getFirstChild().getNodeValue());
				
			}catch(Exception e){
				hatayouttam = true;
			}
			
			if(hatayouttam == true){
				map.put("buyBottomField", " ");
				hatayouttam = false;
			}
			
			try{
				map.put("buyTopField", ResultbuyTopField.item(s).getFirstChild().getNodeValue());
				
			}catch(Exception e){
				hatayouttam = true;
			}
			
			if(hatayouttam == true){
				map.put("buyTopField", " ");
				hatayouttam = false;
			}
			
			
			
			try{
				map.put("changeBuyField", ResultchangeBuyField.item(s).getFirstChild().getNodeValue());
				
			}catch(Exception e){
				hatayouttam = true;
			}
			
			if(hatayouttam == true){
				map.put("changeBuyField", " ");
				hatayouttam = false;
			}
			
			try{
				map.put("changeSellField", ResultchangeSellField.item(s).getFirstChild().getNodeValue());
				
			}catch(Exception e){
				hatayouttam = true;
			}
			
			if(hatayouttam == true){
				map.put("changeSellField", " ");
				hatayouttam = false;
			}
			
			try{
				map.put("goldNameField", ResultgoldNameField.item(s).getFirstChild().getNodeValue());
				
			}catch(Exception e){
				hatayouttam = true;
			}
			
			if(hatayouttam == true){
				map.put("goldNameField", " ");
				hatayouttam = false;
			}
			
			try{
				// Read from the response, independent of the StrgoldTypeField value that was sent.
				map.put("goldTypeField", ResultgoldTypeField.item(s).getFirstChild().getNodeValue());
				
			}catch(Exception e){
				hatayouttam = true;
			}
			
			if(hatayouttam == true){
				map.put("goldTypeField", " ");
				hatayouttam = false;
			}
			try{
			map.put("lastBuyAmountField", ResultlastBuyAmountField.item(s).getFirstChild().getNodeValue());
			
		}catch(Exception e){
			hatayouttam = true;
		}
		
		if(hatayouttam == true){
			map.put("lastBuyAmountField", " ");
			hatayouttam = false;
		}
		try{
		// Read from the list named ResultlsellBeforeClosingField, which holds the
		// sellBeforeClosingField query result.
		map.put("sellBeforeClosingField", ResultlsellBeforeClosingField.item(s).getFirstChild().getNodeValue());
		
	}catch(Exception e){
		hatayouttam = true;
	}
	
	if(hatayouttam == true){
		map.put("sellBeforeClosingField", " ");
		hatayouttam = false;
	}
	try{
	map.put("sellBottomField", ResultsellBottomField.item(s).getFirstChild().getNodeValue());
	
}catch(Exception e){
	hatayouttam = true;
}

if(hatayouttam == true){
	map.put("sellBottomField", " ");
	hatayouttam = false;
}
try{
// Last field of the entry; like the others, it falls back to " " when the node or its text is
// absent.
map.put("sellTopField", ResultsellTopField.item(s).getFirstChild().getNodeValue());

}catch(Exception e){
hatayouttam = true;
}

if(hatayouttam == true){
map.put("sellTopField", " ");
hatayouttam = false;
}
	     
	    	 // Maps are added in index order, so myMap keeps the order of entries in the reply.
	    	 myMap.add(map);	      
	     }
}catch(Exception e){
	// Any failure in decoding, parsing or XPath evaluation ends here; the method returns normally
	// and callers see no exception, only the log entry.
	Log.i("Error:", "" + e.toString());
	e.printStackTrace();
}
}

}
