/*
 * Holds the request values every service call sends, along with the endpoint and the timeouts,
 * plus helpers for one request-response round trip. postSoap wraps the shared fields and a
 * caller's own elements in a SOAP envelope and returns the reply bytes. parse turns those bytes
 * into a DOM Document, and fillOmittedFields can pad its records so that node positions line up.
 * rows then reads the Document into a list of string maps. Each helper other than postSoap is
 * static and works only on its arguments.
 */
package ServiceHttp;

import com.soltatec.helper.APPKeys;
import com.soltatec.helper.APPMethods;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class serviceCommonStrings 
{

	public String StrdiscardHistoryLoggingField; 
	public String StrcallIDField; 
	public String StrcardNumberField; 
	public String StrchannelIDField; 
	public String StrcustomerNumberField;  
	public String StrdateField;
	public String StrdeviceBrandField; 
	/**
	 * Static, like the OS and phone number below, so a change made through any instance shows up
	 * in every later request.
	 */
	public static String StrdeviceModelField = "samsung";
	public String StrdeviceTypeField; 
	public static String StrdeviceOSField = "android";

	public String StriPNoField; 
	public String StridField; 
	/**
	 * Stays empty until set, so requests carry an empty phoneNumberField element.
	 */
	public static String StrphoneNumberField = "";
	public String StruserCodeField; 

	public static String strMaskPhoneNumber = "***";

	
	//Service informations
	public String StrHttp;
	public String StrSoapAction;
	public String StrConstType;
	
	public APPKeys k;
	public APPKeys appKeys = APPKeys.KEYS;
	
	/**
	 * Milliseconds, as HttpConnectionParams expects; both values are set in the constructor.
	 */
	int timeoutConnection;
	int timeoutSocket;
	
	public serviceCommonStrings()
	{
		StrdiscardHistoryLoggingField = "true";
		StrcallIDField = "100001";
		StrcardNumberField = "100001";
		StrchannelIDField = "100001";
		StrcustomerNumberField = "100000000001";
		// Taken once at construction, so an instance reused later still sends this time.
		StrdateField = APPMethods.strDateNowWithFormat();
		StrdeviceBrandField = "android";

		StrdeviceTypeField = "phone";
		StriPNoField = "10.0.0.0";
		StridField = "10000001";

		StruserCodeField = "10000001";
		
		
		// A system property overrides the built-in endpoint; when it is unset, the default is
		// used.
		StrHttp = System.getProperty("ralririx.bank.url", "https://mobilservis.bank.example/SharedAspects/Service.svc");
		// The operation name is appended to this prefix to form the soapaction header.
		StrSoapAction = "http://tempuri.org/ISharedAspects/";
		StrConstType = "text/xml; charset=utf-8";
		
		k = APPKeys.KEYS;
		
		this.timeoutConnection = 30000;
		this.timeoutSocket = 35000;
	}

	/** A value made fit for the text of an XML element. */
	protected static String escapeXml(Object value) {
		// String.valueOf turns null into the text null rather than throwing.
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Covers the five predefined XML entities, so the result also fits inside a quoted
			// attribute; for example a<b&c becomes a&lt;b&amp;c.
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Posts a request for that action to the service: the fields every request carries, then the
	 * action's own (written as elements). The response's bytes, or null when none came.
	 */
	protected byte[] postSoap(String action, String fields)
	{
		// fields goes in unescaped, so callers pass well-formed elements whose values are already
		// escaped. action becomes both the body element name and the soapaction suffix.
		String envelope = "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "xmlns:tem=\"http://tempuri.org/\" "
				+ "xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" "
				+ "xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<v:Header/><v:Body><" + action + " xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\">"
				+ "<request>"
				+ "<d:discardHistoryLoggingField>" + escapeXml(StrdiscardHistoryLoggingField) + "</d:discardHistoryLoggingField>"
				+ "<d:callIDField>" + escapeXml(StrcallIDField) + "</d:callIDField>"
				+ "<d:cardNumberField>" + escapeXml(StrcardNumberField) + "</d:cardNumberField>"
				+ "<d:channelIDField>" + escapeXml(StrchannelIDField) + "</d:channelIDField>"
				+ "<d:customerNumberField>" + escapeXml(StrcustomerNumberField) + "</d:customerNumberField>"
				+ "<d:dateField>" + escapeXml(StrdateField) + "</d:dateField>"
				+ "<d:deviceBrandField>" + escapeXml(StrdeviceBrandField) + "</d:deviceBrandField>"
				+ "<d:deviceModelField>" + escapeXml(StrdeviceModelField) + "</d:deviceModelField>"
				+ "<d:deviceOSField>" + escapeXml(StrdeviceOSField) + "</d:deviceOSField>"
				+ "<d:deviceTypeField>" + escapeXml(StrdeviceTypeField) + "</d:deviceTypeField>"
				+ "<d:iPNoField>" + escapeXml(StriPNoField) + "</d:iPNoField>"
				+ "<d:idField>" + escapeXml(StridField) + "</d:idField>"
				+ "<d:phoneNumberField>" + escapeXml(StrphoneNumberField) + "</d:phoneNumberField>"
				+ "<d:userCodeField>" + escapeXml(StruserCodeField) + "</d:userCodeField>"
				+ fields
				+ "</request>"
				+ "</" + action + ">"
				+ "</v:Body>"
				+ "</v:Envelope>";
		// Stays null when execute throws or the response has no entity; the exception is printed,
		// not rethrown.
		byte[] result = null;

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpPost httppost = new HttpPost(StrHttp);
		httppost.setHeader("soapaction", StrSoapAction + action);
		httppost.setHeader("Content-Type", StrConstType);

		try {
			HttpEntity entity = new StringEntity(envelope, "UTF-8");
			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity r_entity = response.getEntity();

			if (r_entity != null) {
				result = EntityUtils.toByteArray(r_entity);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Runs after a success or a caught failure, and only after the reply bytes have been
		// copied out.
		httpclient.getConnectionManager().shutdown();

		return result;
	}

	/** The response's XML document. */
	protected static Document parse(byte[] response) throws Exception
	{
		// A null response throws NullPointerException here. The bytes are decoded as UTF-8
		// whatever encoding the reply declares, because the parser reads from a Reader.
		InputSource inputSource = new InputSource(new StringReader(new String(response, "UTF-8")));
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSource);
	}

	/**
	 * Gives each record under recordPath an empty element for each field (the last step of each
	 * field path) that it omits, so that item(i) of every field's node list belongs to record i.
	 */
	protected static void fillOmittedFields(Document doc, String recordPath, String... fieldPaths) throws Exception
	{
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList records = (NodeList) xpath.compile(recordPath).evaluate(doc, XPathConstants.NODESET);
		for (String path : fieldPaths) {
			// Keeps the text after the last slash, so a path ending /item/codeField yields
			// codeField, which is looked up relative to each record.
			String field = path.substring(path.lastIndexOf('/') + 1);
			for (int r = 0; r < records.getLength(); r++) {
				// Only a record lacking that child gets one, appended last and empty, which rows
				// later reads as a single space. Example: if records A and B exist and only B has
				// codeField, B's node sat at index 0; after padding, A's node comes first.
				if (xpath.evaluate(field, records.item(r), XPathConstants.NODE) == null) {
					records.item(r).appendChild(doc.createElement(field));
				}
			}
		}
	}

	/**
	 * The rows under path: one per node of the first field, each field's text under its name.
	 * Missing or empty values are stored as a single space.
	 */
	protected static List<Map<String, String>> rows(Document doc, String path, String[] fields) throws Exception
	{
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList[] nodes = new NodeList[fields.length];
		for (int f = 0; f < fields.length; f++) {
			// Path and field are joined with no separator, so path has to end with a slash.
			nodes[f] = (NodeList) xpath.compile(path + fields[f]).evaluate(doc, XPathConstants.NODESET);
		}

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// The first field sets the row count, so fields needs at least one entry. A later field
		// with fewer nodes gives a space for the extra rows, and any surplus nodes are ignored.
		for (int i = 0; i < nodes[0].getLength(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			for (int f = 0; f < fields.length; f++) {
				try {
					// An item(i) past the end of its list, or an element with no text child,
					// yields null, and the resulting NullPointerException drops into the space
					// fallback.
					map.put(fields[f], nodes[f].item(i).getFirstChild().getNodeValue());
				} catch (Exception e2) {
					map.put(fields[f], " ");
				}
			}
			list.add(map);
		}
		return list;
	}
	
	
}
