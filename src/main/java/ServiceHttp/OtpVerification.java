/*
 * Sends a one-time-password verification request to the SOAP service and turns the reply into a
 * list of string maps. The constructor fills the six fields this request adds, after the inherited
 * constructor has set the fields every request shares. callSOAPServer writes all of them into one
 * envelope and posts it. callWebService then parses the reply and reads five result fields with
 * XPath into myMap. Callers read myMap only after callWebService returns, and a null myMap marks a
 * failed call.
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
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Inherits the endpoint, timeouts and shared request fields, but builds and posts its own envelope
 * rather than going through the inherited postSoap.
 */
public class OtpVerification extends serviceCommonStrings{
	
	public String StrcustomerCodeField;
	/**
	 * Package-private unlike the other request fields, so only code in this package can replace
	 * the value the constructor sets.
	 */
	String StrcustomerIpNoField;
	public String StrkeyFlagField;
	public String StrkeyInfoField;
	public String StrpasswordFlagField;
	public String StrvakifNoField;
	
	/**
	 * Null before the first call and after a failed one. Otherwise it holds one map per
	 * transactionStatusField node, each with the five result keys, so an empty list means the
	 * reply parsed but carried no result.
	 */
	public List<Map<String, String>> myMap;   
	
	
	/**
	 * The implicit super() call runs first, so the shared fields are set before these six; change
	 * any of them before callWebService to send different values.
	 */
	public OtpVerification()
	{
		StrcustomerCodeField = "0";
		StrcustomerIpNoField = "10.222.12.24";
		StrkeyFlagField = "1";
		StrkeyInfoField = "116143";
		StrpasswordFlagField = "60";
		StrvakifNoField = "445000090514";
	}
	
	/**
	 * Returns the raw reply bytes, or null when the request throws or the response has no entity;
	 * the error is only logged, so callers see null rather than an exception.
	 */
	private byte[] callSOAPServer() 
	{
		byte[] result = null;
		
		HttpParams httpParameters = new BasicHttpParams();
		// Both timeouts come from the base class in milliseconds: 30000 to connect and 35000 to
		// wait between reads.
		HttpConnectionParams.setConnectionTimeout(httpParameters, this.timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, this.timeoutSocket);
		DefaultHttpClient httpclient = new  DefaultHttpClient(httpParameters);
		
		HttpPost httppost = new HttpPost(StrHttp);
		// The header is the shared prefix plus the operation name, which has to match the
		// OtpVerification element in the body.
		httppost.setHeader("soapaction", StrSoapAction + "OtpVerification");
		httppost.setHeader("Content-Type", StrConstType);
		
		
		// Values are concatenated in as they stand, the shared fields first and then this class's
		// six fields in a fixed order.
		String soapBody = "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"><v:Header/><v:Body><OtpVerification xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\"><request><d:discardHistoryLoggingField>" + StrdiscardHistoryLoggingField +"</d:discardHistoryLoggingField><d:callIDField>" + StrcallIDField +"</d:callIDField><d:cardNumberField>" + StrcardNumberField +"</d:cardNumberField><d:channelIDField>" + StrchannelIDField +"</d:channelIDField><d:customerNumberField>" + StrcustomerNumberField  +"</d:customerNumberField><d:dateField>" + StrdateField +"</d:dateField><d:deviceBrandField>" + StrdeviceBrandField +"</d:deviceBrandField><d:deviceModelField>" + StrdeviceModelField +"</d:deviceModelField><d:deviceOSField>" + StrdeviceOSField  +"</d:deviceOSField><d:deviceTypeField>" + StrdeviceTypeField +"</d:deviceTypeField><d:iPNoField>" + StriPNoField +"</d:iPNoField><d:idField>" + StridField +"</d:idField><d:phoneNumberField>" + StrphoneNumberField +"</d:phoneNumberField><d:userCodeField>" + StruserCodeField +"</d:userCodeField><d:customerCodeField>" + StrcustomerCodeField +"</d:customerCodeField><d:customerIpNoField>" + StrcustomerIpNoField +"</d:customerIpNoField><d:keyFlagField>" + StrkeyFlagField +"</d:keyFlagField><d:keyInfoField>" + StrkeyInfoField +"</d:keyInfoField><d:passwordFlagField>" + StrpasswordFlagField +"</d:passwordFlagField><d:vakifNoField>" + StrvakifNoField +"</d:vakifNoField></request></OtpVerification></v:Body></v:Envelope>";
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
				// The whole entity is copied into memory here, before the connection manager is
				// shut down below, because its stream can't be read once the connection is closed.
				result = EntityUtils.toByteArray(r_entity);
			}
		}
		catch(Exception E)
		{
			Log.i("Exception While Connecting", E.getMessage()+"");
			E.printStackTrace();
		}
		
		// Runs after a success and after a caught failure alike, releasing the connections of this
		// client, which is made for one call only.
		httpclient.getConnectionManager().shutdown();
		
		return result;
	}

	public void callWebService() 
	{
		byte[] response;
		Map<String, String> map;
		try 
		{
			response = this.callSOAPServer();
			// A null reply from callSOAPServer makes this String constructor throw, which lands in
			// the outer catch and leaves myMap null.
			String serviceReply = new String(response, "UTF-8");
			String xml = serviceReply;
			InputSource inputStream = new InputSource( new StringReader( xml ));
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(inputStream);
			
			// Each expression selects every matching node, not only the first, so a reply with
			// several results yields several rows.
			XPath xpath = XPathFactory.newInstance().newXPath();
			
			/*response Status*/
			String expressiontransactionStatusField = "/Envelope/Body/OtpVerificationResponse/OtpVerificationResult/transactionStatusField";
			String expressionactivationCodeField = "/Envelope/Body/OtpVerificationResponse/OtpVerificationResult/activationCodeField";
			String expressionerrorTypeField = "/Envelope/Body/OtpVerificationResponse/OtpVerificationResult/errorTypeField";
			String expressionkeyFlagField = "/Envelope/Body/OtpVerificationResponse/OtpVerificationResult/keyFlagField";
			String expressionpasswordFlagField = "/Envelope/Body/OtpVerificationResponse/OtpVerificationResult/passwordFlagField";


			NodeList ntransactionStatusField = (NodeList) xpath.compile(expressiontransactionStatusField).evaluate(document, XPathConstants.NODESET);
			NodeList nactivationCodeField = (NodeList) xpath.compile(expressionactivationCodeField).evaluate(document, XPathConstants.NODESET);
			NodeList nerrorTypeField = (NodeList) xpath.compile(expressionerrorTypeField).evaluate(document, XPathConstants.NODESET);
			NodeList nkeyFlagField = (NodeList) xpath.compile(expressionkeyFlagField).evaluate(document, XPathConstants.NODESET);
			NodeList npasswordFlagField = (NodeList) xpath.compile(expressionpasswordFlagField).evaluate(document, XPathConstants.NODESET);

			
			 //This is used for redundant elements
				   myMap = new ArrayList<Map<String, String>>();
				   // Row count follows the transactionStatusField matches; row i takes the i-th
				   // match of each other path, so values pair by position only.
				   for (int i = 0; i < ntransactionStatusField.getLength(); i++) {
				    map = new HashMap<String, String>();
				    
				    // A missing i-th node, or an element with no text child, throws
				    // NullPointerException before put runs, and the field falls back to a single
				    // space.
				    boolean failed = false;
				    try
					{
				    	map.put("transactionStatusField", ntransactionStatusField.item(i).getFirstChild().getNodeValue());

					 }
				    catch(Exception e)
					{
				    	failed = true;;
					}
	
					if(failed == true)
						map.put("transactionStatusField", " ");
					
					// Reset so that one field's failure does not mark the next field as failed
					// too.
					failed = false;
					
					
				    try
					{
				    	map.put("activationCodeField", nactivationCodeField.item(i).getFirstChild().getNodeValue());

					 }
				    catch(Exception e)
					{
				    	failed = true;;
					}
	
					if(failed == true)
						map.put("activationCodeField", " ");
					
					failed = false;
					
					
				    try
					{
				    	map.put("errorTypeField", nerrorTypeField.item(i).getFirstChild().getNodeValue());

					 }
				    catch(Exception e)
					{
				    	failed = true;;
					}
	
					if(failed == true)
						map.put("errorTypeField", " ");
					
					failed = false;
					
				    try
					{
				    	map.put("keyFlagField", nkeyFlagField.item(i).getFirstChild().getNodeValue());

					 }
				    catch(Exception e)
					{
				    	failed = true;;
					}
	
					if(failed == true)
						map.put("keyFlagField", " ");
					
					failed = false;
					
				    try
					{
				    	map.put("passwordFlagField", npasswordFlagField.item(i).getFirstChild().getNodeValue());

					 }
				    catch(Exception e)
					{
				    	failed = true;;
					}
	
					if(failed == true)
						map.put("passwordFlagField", " ");
					
					failed = false;

				    myMap.add(map);
				   }
				   
		}
		catch (Exception ex) 
		{
			Log.i("Error:", ex.toString()+"");
             ex.printStackTrace();
             // No result stays from an earlier call: the caller reads a null list as a failure.
             myMap = null;
		}
		
		
	}
	
	

}
