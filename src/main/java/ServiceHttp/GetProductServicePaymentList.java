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
 * Product and service fees. The flat rows (group, transaction, channel, one expense each) are
 * folded into HelpStaticHashMaps.myMapProduct: one single-entry map per group name whose value maps
 * "transaction#i" to a map of "channel#j" to the expense map. The expense map holds, for the n-th
 * expense of that channel, expenseNameField n and the expense's amounts, rates, description,
 * update date and currency (under unitCurrencyNameField's key) with n appended. The #indices and n
 * count up from 0 in the order the rows come.
 */
public class GetProductServicePaymentList extends serviceCommonStrings
{

	private byte[] callSOAPServer() 
	{
		byte[] result = null;

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpPost httppost = new HttpPost(StrHttp);
		httppost.setHeader("soapaction", StrSoapAction + "GetProductServicePaymentList");
		httppost.setHeader("Content-Type", StrConstType);

		String parametrs = "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "xmlns:tem=\"http://tempuri.org/\" "
				+ "xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" "
				+ "xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<v:Header/><v:Body><GetProductServicePaymentList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\">"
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
				+ "</request>"
				+ "</GetProductServicePaymentList>"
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
		// transactionGroupNameField drives the row count: every row carries every field.
		String[] elements = { "transactionGroupNameField", "transactionNameField", "channelNameField",
				"expenseNameField", "minimumAmountField", "minimumRateField", "maximumAmountField",
				"maximumRateField", "descriptionField", "updateDateField", "unitCurrencyNameField" };
		// Keys of the expense map, from expenseNameField on, in the order of elements.
		String[] keys = { k.expenseNameField, k.minimumAmountField, k.minimumRateField,
				k.maximumAmountField, k.maximumRateField, k.descriptionField, k.updateDateField,
				k.unitCurrencyNameField };

		try {
			String retXML = new String(callSOAPServer(), "UTF-8");

			InputSource inputSource = new InputSource(new StringReader(retXML));
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = db.parse(inputSource);
			XPath xpath = XPathFactory.newInstance().newXPath();

			NodeList[] nodes = new NodeList[elements.length];
			for (int f = 0; f < elements.length; f++) {
				nodes[f] = (NodeList) xpath.compile("/Envelope/Body/GetProductServicePaymentListResponse/GetProductServicePaymentListResult/productServicePaymentListField/ProductServicePaymentInfo/" + elements[f]).evaluate(doc, XPathConstants.NODESET);
			}

			List<Map<String, Map>> groups = new ArrayList<Map<String, Map>>();
			for (int i = 0; i < nodes[0].getLength(); i++) {
				// Missing or empty values are stored as a single space.
				String[] values = new String[elements.length];
				for (int f = 0; f < elements.length; f++) {
					try {
						values[f] = nodes[f].item(i).getFirstChild().getNodeValue();
					} catch (Exception e2) {
						values[f] = " ";
					}
				}

				Map<String, Map> transactions = null;
				for (Map<String, Map> group : groups) {
					if (group.containsKey(values[0])) {
						transactions = group.get(values[0]);
					}
				}
				if (transactions == null) {
					transactions = new HashMap<String, Map>();
					Map<String, Map> group = new HashMap<String, Map>();
					group.put(values[0], transactions);
					groups.add(group);
				}
				Map<String, Map> channels = child(transactions, values[1]);
				Map<String, String> expenses = child(channels, values[2]);

				int n = 0;
				while (expenses.containsKey(k.expenseNameField + n)) {
					n++;
				}
				for (int f = 3; f < elements.length; f++) {
					expenses.put(keys[f - 3] + n, values[f]);
				}
			}
			HelpStaticHashMaps.myMapProduct = groups;
		} catch (Exception e) {
			Log.i("Error:", "" + e.toString());
			e.printStackTrace();
		}
	}

	/** The entry "name#i" of parent, added as "name#size" when the name is new. */
	private static Map child(Map<String, Map> parent, String name)
	{
		for (int i = 0; i < parent.size(); i++) {
			if (parent.containsKey(name + "#" + i)) {
				return parent.get(name + "#" + i);
			}
		}
		Map map = new HashMap();
		parent.put(name + "#" + parent.size(), map);
		return map;
	}
}
