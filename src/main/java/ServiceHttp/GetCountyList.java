/*
 * Requests the county list for one parent ID from a SOAP endpoint and turns the reply into a list
 * of string maps. callWebService calls callSOAPServer, which sends a GetCountyList envelope made
 * from the inherited request fields plus StrparentIDField and hands back the raw reply bytes.
 * callWebService then parses them as XML, pulls five PointInfo fields with XPath and fills the
 * public myMap. Callers set StrparentIDField before calling callWebService and read myMap after it
 * returns; errors are logged and never reach the caller.
 */
package ServiceHttp;

import android.util.Log;

import java.io.ByteArrayOutputStream;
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
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GetCountyList extends serviceCommonStrings
{

	/**
	 * One HashMap per county record, keyed by the five field names used in the XPath expressions
	 * below. It is rebuilt on each run that reaches the record loop and left untouched when an
	 * earlier step fails.
	 */
	public List<Map<String, String>> myMap;
	
	/**
	 * Sent as the last element of the request, d:parentIDField, and read each time callSOAPServer
	 * builds the envelope, so a new value set before callWebService takes effect on that call. It
	 * is inserted into the XML unescaped.
	 */
	public String StrparentIDField	= "7";

	
	/**
	 * Sends the GetCountyList request and collects the reply body. The result stays null if
	 * anything throws or the response carries no entity, and becomes a zero-length array for an
	 * entity that is not streaming.
	 */
	private byte[] callSOAPServer() 
	{
	    byte[] result = null;
	    
		// The inherited connect and read timeouts make a dead or silent server raise an exception,
		// which the catch below logs, instead of hanging this thread.
		HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        
        HttpPost httppost = new HttpPost(StrHttp);
        
        // The SOAP action header is the inherited prefix plus the operation name, and it must
        // agree with the GetCountyList element inside the body.
        httppost.setHeader("soapaction" ,StrSoapAction+"GetCountyList");
        httppost.setHeader("Content-Type", StrConstType);
        

        // Same request fields as the city call with d:parentIDField added at the end; every value
        // is concatenated as is, so any text that is not XML-safe would break the envelope.
        String parametrs = "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:tem=\"http://tempuri.org/\" "
                + "xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" "
               
                + "xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                
                + "<v:Header/><v:Body><GetCountyList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\">"
                
                
                + "<request>"
                
                	
                + "<d:discardHistoryLoggingField>"+StrdiscardHistoryLoggingField+"</d:discardHistoryLoggingField>"
                + "<d:callIDField>"+StrcallIDField+"</d:callIDField>"
                + "<d:cardNumberField>"+StrcardNumberField+"</d:cardNumberField>"
                + "<d:channelIDField>"+StrchannelIDField+"</d:channelIDField>"
                + "<d:customerNumberField>"+StrcustomerNumberField+"</d:customerNumberField>"
                + "<d:dateField>"+StrdateField+"</d:dateField>"
                + "<d:deviceBrandField>"+StrdeviceBrandField+"</d:deviceBrandField>"
                + "<d:deviceModelField>"+StrdeviceModelField+"</d:deviceModelField>"
                + "<d:deviceOSField>"+StrdeviceOSField+"</d:deviceOSField>"
                + "<d:deviceTypeField>"+StrdeviceTypeField+"</d:deviceTypeField>"
                + "<d:iPNoField>"+StriPNoField+"</d:iPNoField>"
                + "<d:idField>"+StridField+"</d:idField>"
                + "<d:phoneNumberField>"+StrphoneNumberField+"</d:phoneNumberField>"
                + "<d:userCodeField>"+StruserCodeField+"</d:userCodeField>"
                + "<d:parentIDField>"+StrparentIDField+"</d:parentIDField>"
                +"</request>"
                
                +"</GetCountyList>"
                
                +"</v:Body>"
                
                +"</v:Envelope>";
	    
	    StringBuffer soap = new StringBuffer();
        soap.append(""+parametrs);
        
        
	    try{
	    	HttpEntity entity = new StringEntity(soap.toString(),"UTF-8");
			
	    	httppost.setEntity(entity);
	    	// This call blocks until the server responds or a timeout fires, so it cannot run on
	    	// the Android main thread.
	    	HttpResponse response= httpclient.execute(httppost);	        
	    	
	    	HttpEntity r_entity = response.getEntity();

	    	 
	    	if (r_entity!=null) 
	    	{
	    		// Read the response body into a byte array as it arrives.
		    	 ByteArrayOutputStream body = new ByteArrayOutputStream();
		    	 
		    	 // Only a streaming entity is copied; otherwise body stays empty and the returned
		    	 // array has length zero.
		    	 if(r_entity.isStreaming())
		    	 {
		    		 DataInputStream input = new DataInputStream(r_entity.getContent());
		    		 byte[] chunk = new byte[4096];
		    		 int count;
		    		 // Copies until read signals end of stream with -1, writing only the bytes
		    		 // each read filled, so a 9000-byte body arrives as 4096 + 4096 + 808.
		    		 while((count = input.read(chunk)) != -1)
		    		 {
		    			 body.write(chunk, 0, count);
		    		 }
		    	 }
		    	 result= body.toByteArray();
	    	}
	    	
	    }
	    catch (Exception ex) 
	    {
	    	// Log error. 
	     	 Log.i("Exception While Connecting", ""+ex.getMessage());
	    	// getMessage can be null, in which case the log line reads "null"; result is still
	    	// null and is returned as such.
	    	ex.printStackTrace();
	    }
	    
	    // Always reached after the try, so connections are released on success and failure alike;
	    // the reply has already been buffered into result.
	    httpclient.getConnectionManager().shutdown();       
	    
	    return result;
	}

	/**
	 * Runs the county request and rebuilds myMap from the reply, logging any error under the
	 * Error: tag without rethrowing it.
	 */
	public void callWebService() 
	{
		byte[] retByte = null;
		NodeList ncoordinate_XField;
		NodeList ncoordinate_YField;
		NodeList nidField;
		NodeList nnameField;
		NodeList nparentIDField;
		
		
		String coordinate_XField;
		String coordinate_YField;
		String idField;
		String nameField;
		String parentIDField;
		
		
		
		try	{
			
			
			retByte			=	callSOAPServer();
			// If callSOAPServer returned null, this line throws a NullPointerException and control
			// jumps to the outer catch with myMap unchanged.
			String retXML	=	new String(retByte,"UTF-8");
			
			InputSource inputSource = new InputSource( new StringReader( retXML ) );
			DocumentBuilderFactory factory 	= 	DocumentBuilderFactory.newInstance();
			DocumentBuilder db 				= 	factory.newDocumentBuilder();
			
			Document doc = db.parse(inputSource);
			
			XPathFactory xfactory = XPathFactory.newInstance();
			XPath xpath = xfactory.newXPath();
			
			// Each path selects one leaf type under every PointInfo in the county result, giving
			// parallel NodeLists in document order.
			coordinate_XField	=	"/Envelope/Body/GetCountyListResponse/GetCountyListResult/countyListField/PointInfo/coordinate_XField";
			coordinate_YField	=	"/Envelope/Body/GetCountyListResponse/GetCountyListResult/countyListField/PointInfo/coordinate_YField";
			idField				=	"/Envelope/Body/GetCountyListResponse/GetCountyListResult/countyListField/PointInfo/idField";
			nameField			=	"/Envelope/Body/GetCountyListResponse/GetCountyListResult/countyListField/PointInfo/nameField";
			parentIDField		=	"/Envelope/Body/GetCountyListResponse/GetCountyListResult/countyListField/PointInfo/parentIDField";
			
			ncoordinate_XField = (NodeList) xpath.compile(coordinate_XField).evaluate(doc,XPathConstants.NODESET);
			ncoordinate_YField = (NodeList) xpath.compile(coordinate_YField).evaluate(doc,XPathConstants.NODESET);
			nidField = (NodeList) xpath.compile(idField).evaluate(doc,XPathConstants.NODESET);
			nnameField = (NodeList) xpath.compile(nameField).evaluate(doc,XPathConstants.NODESET);
			nparentIDField = (NodeList) xpath.compile(parentIDField).evaluate(doc,XPathConstants.NODESET);
			
			
			// Missing or empty values are stored as a single space.
			Map<String, String> map;
			// A fresh list is assigned before filling, so records from an earlier call are dropped
			// rather than merged with the new ones.
			myMap	=	new ArrayList<Map<String, String>>();
			// The record count comes from the coordinate_XField list alone; nodes in the other
			// lists past that count are ignored. If the other lists are shorter, item(i) returns
			// null and the matching key gets a single space.
			for(int i=0;i<ncoordinate_XField.getLength();i++)
			{
				map = new HashMap<String, String>();
				// A missing node or an element with no child text throws inside the try, and only
				// that key is set to a space; the map is still added.
				try{
					 map.put("coordinate_XField", ncoordinate_XField.item(i).getFirstChild().getNodeValue());
				}catch(Exception e2){
					 map.put("coordinate_XField", " ");
				}
				try{
					 map.put("coordinate_YField", ncoordinate_YField.item(i).getFirstChild().getNodeValue());
				}catch(Exception e2){
					 map.put("coordinate_YField", " ");
				}
				try{
					 map.put("idField", nidField.item(i).getFirstChild().getNodeValue());
				}catch(Exception e2){
					 map.put("idField", " ");
				}
				try{
					 map.put("nameField", nnameField.item(i).getFirstChild().getNodeValue());
				}catch(Exception e2){
					 map.put("nameField", " ");
				}
				try{
					 map.put("parentIDField", nparentIDField.item(i).getFirstChild().getNodeValue());
				}catch(Exception e2){
					 map.put("parentIDField", " ");
				}
				

				 myMap.add(map);
			 }
			
			
			
			
					
		}
		catch(Exception e)
		{
			// Catches failures from decoding, parsing and XPath evaluation as well as a null
			// reply, logs them and returns normally.
			Log.i("Error:", ""+e.toString());
			 e.printStackTrace();
		}
		
		
	}
}
