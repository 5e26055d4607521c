/*
 * Sends one SOAP OtpUpdate request by HTTP POST and turns the reply into a list of maps.
 * callWebService drives the flow. It calls callSOAPServer for the raw reply bytes, parses them as
 * XML, reads the transaction message and status nodes by XPath, and stores one map per message
 * node in myMap. Request values come from the public fields set here and from superclass fields,
 * so callers set those before calling callWebService. Each status value read also clears and
 * rewrites a RecordHelper record, which holds "true" only when the status is "01".
 */
package ServiceHttp;

import android.util.Log;

import com.soltatec.helper.RecordHelper;
import com.soltatec.vakifbankandroid.Methods;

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
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class OtpUpdate extends serviceCommonStrings{
	
	
	public String StrcustomerCodeField; 
	String StrcustomerIpNoField;
	public String StractivationCodeField; 
	public String StrvakifNoField; 
	/**
	 * Null until the first successful parse, then replaced by a new list on each later one.
	 */
	public List<Map<String, String>> myMap;   
	/**
	 * Reassigned each time a status value is read, so after the call it holds the helper from the
	 * last entry.
	 */
	public RecordHelper recordHe;
	
	/**
	 * Sets the four request-specific fields to fixed defaults; the other envelope values come from
	 * the superclass.
	 */
	public OtpUpdate() {
		StrcustomerCodeField = "0";
		StrcustomerIpNoField = "10.222.12.24";
		StractivationCodeField = "32061387";
		StrvakifNoField = "123";
	}
	
	/**
	 * Returns the reply body bytes. It returns null when the reply has no entity or when any
	 * exception occurs while sending or reading, which is logged rather than thrown.
	 */
	private byte[] callSOAPServer() 
	{
		byte[] result = null;
		
		HttpParams httpParameters = new BasicHttpParams();
		
		// Waits up to 15000 ms for the connection and up to 35000 ms between data reads.
		int timeoutConnection = 15000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 35000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		DefaultHttpClient httpclient = new  DefaultHttpClient(httpParameters);
		
		HttpPost httppost = new HttpPost(StrHttp);
		// The SOAP action header is the shared prefix with the operation name appended.
		httppost.setHeader("soapaction", StrSoapAction + "OtpUpdate");
		httppost.setHeader("Content-Type", StrConstType);
		
		
		// Field values are concatenated into the XML as they are, in the order the request element
		// lists them.
		String soapBody = "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"><v:Header/><v:Body><OtpUpdate xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\"><request><d:discardHistoryLoggingField>" + StrdiscardHistoryLoggingField +"</d:discardHistoryLoggingField><d:callIDField>" + StrcallIDField +"</d:callIDField><d:cardNumberField>" + StrcardNumberField +"</d:cardNumberField><d:channelIDField>" + StrchannelIDField +"</d:channelIDField><d:customerNumberField>" + StrcustomerNumberField +"</d:customerNumberField><d:dateField>" + StrdateField +"</d:dateField><d:deviceBrandField>" + StrdeviceBrandField +"</d:deviceBrandField><d:deviceModelField>" + StrdeviceModelField +"</d:deviceModelField><d:deviceOSField>"  + StrdeviceOSField +"</d:deviceOSField><d:deviceTypeField>" + StrdeviceTypeField +"</d:deviceTypeField><d:iPNoField>" + StriPNoField +"</d:iPNoField><d:idField>" + StridField +"</d:idField><d:phoneNumberField>" + StrphoneNumberField +"</d:phoneNumberField><d:userCodeField>" + StruserCodeField +"</d:userCodeField><d:activationCodeField>" + StractivationCodeField +"</d:activationCodeField><d:customerCodeField>" + StrcustomerCodeField +"</d:customerCodeField><d:customerIpNoField>" + StrcustomerIpNoField +"</d:customerIpNoField><d:vakifNoField>" + StrvakifNoField + "</d:vakifNoField></request></OtpUpdate></v:Body></v:Envelope>";
		StringBuffer soap = new StringBuffer();
		soap.append(""+soapBody);
		
		
		try
		{
			HttpEntity entity = new StringEntity(soap.toString(), "UTF-8");
			httppost.setEntity(entity);
		
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity r_entity   = response.getEntity();
			
			if (r_entity != null)
			{
				result = EntityUtils.toByteArray(r_entity);
			}
		}
		catch(Exception E)
		{
			Log.i("Exception While Connecting", E.getMessage()+"");
			E.printStackTrace();
		}
		
		// Runs on both success and failure, since the catch does not rethrow, and releases the
		// client's connections.
		httpclient.getConnectionManager().shutdown();
		
		return result;
	}
	
	/**
	 * If the call failed, response is null, so the String constructor throws and the outer catch
	 * logs it without touching myMap.
	 */
	public void callWebService() 
	{
		byte[] response;
		Map<String, String> map;
		try 
		{
			response = this.callSOAPServer();
			String serviceReply = new String(response, "UTF-8");
			String xml = serviceReply;
			InputSource inputStream = new InputSource( new StringReader( xml ));
			
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	        Document document = documentBuilder.parse(inputStream);
			
			XPath xpath = XPathFactory.newInstance().newXPath();
			
			// NODESET evaluation returns lists whose entries are paired by index in the loop
			// below.
			String expressiontransactionMessageField = "/Envelope/Body/OtpUpdateResponse/OtpUpdateResult/transactionMessageField";
			String expressiontransactionStatusField = "/Envelope/Body/OtpUpdateResponse/OtpUpdateResult/transactionStatusField";

			
			
			NodeList ntransactionMessageField = (NodeList) xpath.compile(expressiontransactionMessageField).evaluate(document, XPathConstants.NODESET);
			NodeList ntransactionStatusField = (NodeList) xpath.compile(expressiontransactionStatusField).evaluate(document, XPathConstants.NODESET);

			
			

			 //This is used for redundant elements
			    
				   myMap = new ArrayList<Map<String, String>>();
				   // The message list sets the loop count, so with no message nodes myMap is left
				   // empty. If the status list is shorter, item(i) returns null, the access
				   // throws, and a blank is stored.
				   for (int i = 0; i < ntransactionMessageField.getLength(); i++) {
				    map = new HashMap<String, String>();
				    
				    // Any failure reading a node, such as an element with no text child, stores a
				    // single space instead, so every map gets both keys.
				    boolean failed = false;
				    try
					{
						 map.put("transactionMessageField", ntransactionMessageField.item(i).getFirstChild().getNodeValue());

					 }
				    catch(Exception e)
					{
				    	failed = true;;
					}
	
					if(failed == true)
						map.put("transactionMessageField", " ");
					
					failed = false;


					 try 
					 {
						 map.put("transactionStatusField", ntransactionStatusField.item(i).getFirstChild().getNodeValue());

						 
						 /********************************Record**************************************/
						 recordHe = new RecordHelper("otpupdatefor");
						 try 
						 {
							 recordHe.REC_removeAllData(Methods.INSTANCE.getLastActivity());
						 } 
						 catch (Exception e){};
						 
						 // Only status "01" counts as success; for example "00" or "99" records
						 // "false".
						 if(!ntransactionStatusField.item(i).getFirstChild().getNodeValue().toString().equals("01"))//This is request has failed, or invalido
						 {
							 try 
							 {
								 recordHe.REC_addRecordToYourTrents("false", Methods.INSTANCE.getLastActivity());
							 } 
							 catch (Exception e){};
						 }
						 else
						 {
							 try 
							 {
								 recordHe.REC_addRecordToYourTrents("true", Methods.INSTANCE.getLastActivity());
							 }
							 catch (Exception e)
							 {
								 Log.i("", "+ recordHe ::" + e);
							 };
						 }
						 /********************************Record**************************************/
					 }
					 catch(Exception e)
					 {
							 // Also reached when creating the helper throws, which overwrites an
							 // already stored status with a blank.
							 failed = true;;
					 }
					 
					 if(failed == true)
						map.put("transactionStatusField", " ");
					
					//end of records	
						 
				    myMap.add(map);
				   }
	
		}
		catch (Exception ex) 
		{
			Log.i("Error:", ex.toString()+"");
            ex.printStackTrace();
		}
	}

}
