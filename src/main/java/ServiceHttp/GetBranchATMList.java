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

/**
 * Branches and ATMs, either inside the box x1..x2 (longitude) by y1..y2 (latitude) or, with the
 * box left empty, by city (admin7), county (admin8), district (admin9) and free text. Each row of
 * myMap holds the BranchATMInfo fields under their own names; p01Field is 0 for a branch and 1 for
 * an ATM.
 */
public class GetBranchATMList extends serviceCommonStrings
{
	public String Strx1Field = "";
	public String Strx2Field = "";
	public String Stry1Field = "";
	public String Stry2Field = "";
	public String Stradmin7Field = "";
	public String Stradmin8Field = "";
	public String Stradmin9Field = "";
	public String StrtextField = "";

	public List<Map<String, String>> myMap;

	/** The text is typed by the user, so every value is escaped before it goes into the envelope. */
	private static String escapeXml(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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

	private byte[] callSOAPServer() 
	{
		byte[] result = null;

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpPost httppost = new HttpPost(StrHttp);
		httppost.setHeader("soapaction", StrSoapAction + "GetBranchATMList");
		httppost.setHeader("Content-Type", StrConstType);

		String parametrs = "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "xmlns:tem=\"http://tempuri.org/\" "
				+ "xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" "
				+ "xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<v:Header/><v:Body><GetBranchATMList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\">"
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
				+ "<d:admin7Field>" + escapeXml(Stradmin7Field) + "</d:admin7Field>"
				+ "<d:admin8Field>" + escapeXml(Stradmin8Field) + "</d:admin8Field>"
				+ "<d:admin9Field>" + escapeXml(Stradmin9Field) + "</d:admin9Field>"
				+ "<d:textField>" + escapeXml(StrtextField) + "</d:textField>"
				+ "<d:x1Field>" + escapeXml(Strx1Field) + "</d:x1Field>"
				+ "<d:x2Field>" + escapeXml(Strx2Field) + "</d:x2Field>"
				+ "<d:y1Field>" + escapeXml(Stry1Field) + "</d:y1Field>"
				+ "<d:y2Field>" + escapeXml(Stry2Field) + "</d:y2Field>"
				+ "</request>"
				+ "</GetBranchATMList>"
				+ "</v:Body>"
				+ "</v:Envelope>";

		try {
			HttpEntity entity = new StringEntity(parametrs, "UTF-8");
			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity r_entity = response.getEntity();

			if (r_entity != null) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				if (r_entity.isStreaming()) {
					DataInputStream input = new DataInputStream(r_entity.getContent());
					byte[] chunk = new byte[4096];
					int count;
					while ((count = input.read(chunk)) != -1) {
						body.write(chunk, 0, count);
					}
				}
				result = body.toByteArray();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		httpclient.getConnectionManager().shutdown();

		return result;
	}

	public void callWebService() 
	{
		// activeField drives the row count: every BranchATMInfo row carries every field.
		String[] fields = { k.activeField, k.addressField, k.admin7Field, k.admin8Field,
				k.admin9Field, k.faxField, k.idField, k.latitudeField, k.longitudeField,
				k.nameField, k.p01Field, k.p02Field, k.p09Field, k.p10Field, k.p11Field,
				k.p12Field, k.telephoneField };

		try {
			String retXML = new String(callSOAPServer(), "UTF-8");

			InputSource inputSource = new InputSource(new StringReader(retXML));
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = db.parse(inputSource);
			XPath xpath = XPathFactory.newInstance().newXPath();

			NodeList[] nodes = new NodeList[fields.length];
			for (int f = 0; f < fields.length; f++) {
				nodes[f] = (NodeList) xpath.compile("/Envelope/Body/GetBranchATMListResponse/GetBranchATMListResult/branchATMListField/BranchATMInfo/" + fields[f]).evaluate(doc, XPathConstants.NODESET);
			}

			// Missing or empty values are stored as a single space.
			myMap = new ArrayList<Map<String, String>>();
			for (int i = 0; i < nodes[0].getLength(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				for (int f = 0; f < fields.length; f++) {
					try {
						map.put(fields[f], nodes[f].item(i).getFirstChild().getNodeValue());
					} catch (Exception e2) {
						map.put(fields[f], " ");
					}
				}
				myMap.add(map);
			}
		} catch (Exception e) {
			Log.i("Error:", "" + e.toString());
			e.printStackTrace();
		}
	}
}
