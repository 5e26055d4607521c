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
 * Campaign names in three levels: myMap the product types (categories), myMap2 the products and
 * myMap3 the sub-products. Campaign filters myMap2 by productTypeIdField and myMap3 by
 * productIdField and productTypeIdField; every row carries nameField, productTypeIdField,
 * productIdField and productSubIdField.
 */
public class GetProductCampaignNameListNew extends serviceCommonStrings
{
	public String StractiveField = "1";
	public String StrproductIdField = "0";
	public String StrproductTypeField = "0";

	public List<Map<String, String>> myMap;
	public List<Map<String, String>> myMap2;
	public List<Map<String, String>> myMap3;

	private byte[] callSOAPServer() 
	{
		byte[] result = null;

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpPost httppost = new HttpPost(StrHttp);
		httppost.setHeader("soapaction", StrSoapAction + "GetProductCampaignNameListNew");
		httppost.setHeader("Content-Type", StrConstType);

		String parametrs = "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "xmlns:tem=\"http://tempuri.org/\" "
				+ "xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" "
				+ "xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<v:Header/><v:Body><GetProductCampaignNameListNew xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\">"
				+ "<request>"
				+ "<d:discardHistoryLoggingField>" + StrdiscardHistoryLoggingField + "</d:discardHistoryLoggingField>"
				+ "<d:callIDField>" + StrcallIDField + "</d:callIDField>"
				+ "<d:cardNumberField>" + StrcardNumberField + "</d:cardNumberField>"
				+ "<d:channelIDField>" + StrchannelIDField + "</d:channelIDField>"
				+ "<d:customerNumberField>" + StrcustomerNumberField + "</d:customerNumberField>"
				+ "<d:dateField>" + StrdateField + "</d:dateField>"
				+ "<d:deviceBrandField>" + StrdeviceBrandField + "</d:deviceBrandField>"
				+ "<d:deviceModelField>" + StrdeviceModelField + "</d:deviceModelField>"
				+ "<d:deviceOSField>" + StrdeviceOSField + "</d:deviceOSField>"
				+ "<d:deviceTypeField>" + StrdeviceTypeField + "</d:deviceTypeField>"
				+ "<d:iPNoField>" + StriPNoField + "</d:iPNoField>"
				+ "<d:idField>" + StridField + "</d:idField>"
				+ "<d:phoneNumberField>" + StrphoneNumberField + "</d:phoneNumberField>"
				+ "<d:userCodeField>" + StruserCodeField + "</d:userCodeField>"
				+ "<d:activeField>" + StractiveField + "</d:activeField>"
				+ "<d:productIdField>" + StrproductIdField + "</d:productIdField>"
				+ "<d:productTypeField>" + StrproductTypeField + "</d:productTypeField>"
				+ "</request>"
				+ "</GetProductCampaignNameListNew>"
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
		try {
			String retXML = new String(callSOAPServer(), "UTF-8");

			InputSource inputSource = new InputSource(new StringReader(retXML));
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = db.parse(inputSource);
			XPath xpath = XPathFactory.newInstance().newXPath();

			String result = "/Envelope/Body/GetProductCampaignNameListNewResponse/GetProductCampaignNameListNewResult/";
			myMap = readNames(xpath, doc, result + "productTypeNameListField/ProductCampaignNameInfo/");
			myMap2 = readNames(xpath, doc, result + "productNameListField/ProductCampaignNameInfo/");
			myMap3 = readNames(xpath, doc, result + "productSubNameListField/ProductCampaignNameInfo/");
		} catch (Exception e) {
			Log.i("Error:", "" + e.toString());
			e.printStackTrace();
		}
	}

	private List<Map<String, String>> readNames(XPath xpath, Document doc, String row) throws Exception
	{
		// nameField drives the row count: every row carries every field.
		String[] fields = { k.nameField, k.productTypeIdField, k.productIdField, k.productSubIdField };
		NodeList[] nodes = new NodeList[fields.length];
		for (int f = 0; f < fields.length; f++) {
			nodes[f] = (NodeList) xpath.compile(row + fields[f]).evaluate(doc, XPathConstants.NODESET);
		}

		// Missing or empty values are stored as a single space.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < nodes[0].getLength(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			for (int f = 0; f < fields.length; f++) {
				try {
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
