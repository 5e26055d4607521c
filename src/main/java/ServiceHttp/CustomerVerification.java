/*
 * Sends one customer verification request over SOAP and turns the reply into a list of string
 * maps. callSOAPServer builds the envelope from this class's four request fields plus inherited
 * ones, posts it, and returns the raw reply bytes or null. callWebService calls it, parses those
 * bytes into a DOM, selects four result fields by XPath and pairs them by position into myMap.
 * Callers set the request fields, call callWebService, then read myMap and the inherited
 * strMaskPhoneNumber. Errors are logged and never thrown, so a caller sees a failure only as
 * missing or unchanged results.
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

public class CustomerVerification extends serviceCommonStrings{
	/**
	 * Request values written into the last four envelope elements after escapeXml; the defaults go
	 * out unchanged unless a caller overwrites them before callWebService.
	 */
	public String StrcustomerCodeField = "0";
	public String StrcustomerIpNoField = "10.222.12.24";
	public String StrinfoField = "";
	public String StrvakifNoField = "";
	
	/**
	 * Result rows, replaced on each successful parse; null until the first one.
	 */
	public List<Map<String, String>> myMap; 

	/**
	 * Returns the whole response body as bytes, or null when the post fails or the reply carries
	 * no entity; a new client is built on each call, so no connection state carries over between
	 * calls.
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
		httppost.setHeader("soapaction", StrSoapAction + "CustomerVerification");
		httppost.setHeader("Content-Type", StrConstType);
		// Inherited header fields come first, then this class's four; every value passes through
		// escapeXml before concatenation.
		String body=
				"<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"><v:Header/><v:Body><CustomerVerification xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\"><request><d:discardHistoryLoggingField>"+escapeXml(StrdiscardHistoryLoggingField)+"</d:discardHistoryLoggingField><d:callIDField>"+escapeXml(StrcallIDField)+"</d:callIDField><d:cardNumberField>"+escapeXml(StrcardNumberField)+"</d:cardNumberField><d:channelIDField>"+escapeXml(StrchannelIDField)+"</d:channelIDField><d:customerNumberField>"+escapeXml(StrcustomerNumberField)+"</d:customerNumberField><d:dateField>"+escapeXml(StrdateField)+"</d:dateField><d:deviceBrandField>"+escapeXml(StrdeviceBrandField)+"</d:deviceBrandField><d:deviceModelField>"+escapeXml(StrdeviceModelField)+"</d:deviceModelField><d:deviceOSField>"+escapeXml(StrdeviceOSField)+"</d:deviceOSField><d:deviceTypeField>"+escapeXml(StrdeviceTypeField)+"</d:deviceTypeField><d:iPNoField>"+escapeXml(StriPNoField)+"</d:iPNoField><d:idField>"+escapeXml(StridField)+"</d:idField><d:phoneNumberField>"+escapeXml(StrphoneNumberField)+"</d:phoneNumberField><d:userCodeField>"+escapeXml(StruserCodeField)+"</d:userCodeField><d:customerCodeField>"+escapeXml(StrcustomerCodeField)+"</d:customerCodeField><d:customerIpNoField>"+escapeXml(StrcustomerIpNoField)+"</d:customerIpNoField><d:infoField>"+escapeXml(StrinfoField)+"</d:infoField><d:vakifNoField>"+escapeXml(StrvakifNoField)+"</d:vakifNoField></request></CustomerVerification></v:Body></v:Envelope>";
				
		StringBuffer soap = new StringBuffer();
		soap.append("" +
				body);
        try {
			// Encoded as UTF-8, the same charset callWebService uses to decode the reply.
			HttpEntity entity = new StringEntity(soap.toString(), HTTP.UTF_8);
			httppost.setEntity(entity);
	        HttpResponse response;
			response = httpclient.execute(httppost);
			HttpEntity r_entity = response.getEntity();
			if (r_entity != null) {
				// The body is copied into memory here because the connection manager is shut down
				// below, after which the response stream could no longer be read.
				result = EntityUtils.toByteArray(r_entity);
			}
        } catch (Exception e) {
			Log.i("Exception While Connecting", e.getMessage()+"");
			e.printStackTrace();
        }
        // Runs after both success and a caught exception, releasing the client's connections.
        httpclient.getConnectionManager().shutdown();
		return result;
	}

	public void callWebService() {
		String xml;
		String keyFlagField , passwordFlagField , transactionStatusField , mobilePhoneNumberField; 
		
		try { 
			byte[] result = callSOAPServer();
			// A null result makes this constructor throw; the outer catch logs it and myMap keeps
			// its earlier value.
			xml = new String(result,"UTF-8");
			InputSource source = new InputSource(new StringReader(xml));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = factory.newDocumentBuilder();
			Document document = db.parse(source);

			XPathFactory xfactory = XPathFactory.newInstance();
			XPath xpath = xfactory.newXPath();
			
			 keyFlagField = "/Envelope/Body/CustomerVerificationResponse/CustomerVerificationResult/keyFlagField";
			 passwordFlagField = "/Envelope/Body/CustomerVerificationResponse/CustomerVerificationResult/passwordFlagField";
			 transactionStatusField = "/Envelope/Body/CustomerVerificationResponse/CustomerVerificationResult/transactionStatusField";
			 mobilePhoneNumberField = "/Envelope/Body/CustomerVerificationResponse/CustomerVerificationResult/mobilePhoneNumberField";
			NodeList nkeyFlagField = ((NodeList) xpath.compile(keyFlagField).evaluate(document, XPathConstants.NODESET));
			NodeList npasswordFlagField = ((NodeList) xpath.compile(passwordFlagField).evaluate(document, XPathConstants.NODESET));
			NodeList ntransactionStatusField = ((NodeList) xpath.compile(transactionStatusField).evaluate(document, XPathConstants.NODESET));
			NodeList nmobilePhoneNumberField = ((NodeList) xpath.compile(mobilePhoneNumberField).evaluate(document, XPathConstants.NODESET));
			myMap = new ArrayList<Map<String, String>>();
			// Only the keyFlagField matches set the row count, and the other lists are read at the
			// same index. Two keyFlagField nodes and one mobilePhoneNumberField node give two
			// maps, the second holding " " as its phone, because item(1) returns null and the
			// dereference throws.
			for (int i = 0; i < nkeyFlagField.getLength(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				try{
					// An element with no child text also throws here, since getFirstChild returns
					// null; every key is then filled with a single space instead of being left
					// out.
					map.put(k.keyFlagField, nkeyFlagField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					map.put(k.keyFlagField, " ");
				}
				
				try{
					map.put(k.passwordFlagField, npasswordFlagField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					map.put(k.passwordFlagField, " ");
				}
				
				try{
					map.put(k.transactionStatusField, ntransactionStatusField.item(i).getFirstChild().getNodeValue());
				}catch(Exception ex){
					map.put(k.transactionStatusField, " ");
				}
				
				try{
					map.put(k.mobilePhoneNumberField, nmobilePhoneNumberField.item(i).getFirstChild().getNodeValue());
					// Overwritten on each row that has a phone value, so after the loop it holds
					// the last such value; rows without one leave it untouched.
					strMaskPhoneNumber = nmobilePhoneNumberField.item(i).getFirstChild().getNodeValue();
				}catch(Exception ex){
					map.put(k.mobilePhoneNumberField, " ");
				}
				myMap.add(map);
			}
		} catch (Exception ex) {
			Log.i("Error:", ex.toString()+"");
			ex.printStackTrace();
		}

	}
}
