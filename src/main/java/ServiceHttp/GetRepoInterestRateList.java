package ServiceHttp;

import android.util.Log;

import com.soltatec.helper.APPMethods;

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
 * Repo interest rates for the transaction date: one row per maturity (dateCountField) with the
 * rates of the amount bands 0-1, 1-5, 5-10, 10-15 and 15-20.
 */
public class GetRepoInterestRateList extends serviceCommonStrings
{
	public String StrtransactionTimeField = APPMethods.strDateNowWithFormat();

	public List<Map<String, String>> myMap;

	private byte[] callSOAPServer() 
	{
		byte[] result = null;

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpPost httppost = new HttpPost(StrHttp);
		httppost.setHeader("soapaction", StrSoapAction + "GetRepoInterestRateList");
		httppost.setHeader("Content-Type", StrConstType);

		String parametrs = "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "xmlns:tem=\"http://tempuri.org/\" "
				+ "xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" "
				+ "xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<v:Header/><v:Body><GetRepoInterestRateList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\">"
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
				+ "<d:transactionTimeField>" + StrtransactionTimeField + "</d:transactionTimeField>"
				+ "</request>"
				+ "</GetRepoInterestRateList>"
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
		// dateCountField drives the row count: every RepoInterestRateInfo row carries every field.
		String[] fields = { k.dateCountField, k.interest_0_1Field, k.interest_1_5Field,
				k.interest_5_10Field, k.interest_10_15Field, k.interest_15_20Field };

		try {
			String retXML = new String(callSOAPServer(), "UTF-8");

			InputSource inputSource = new InputSource(new StringReader(retXML));
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = db.parse(inputSource);
			XPath xpath = XPathFactory.newInstance().newXPath();

			NodeList[] nodes = new NodeList[fields.length];
			for (int f = 0; f < fields.length; f++) {
				nodes[f] = (NodeList) xpath.compile("/Envelope/Body/GetRepoInterestRateListResponse/GetRepoInterestRateListResult/repoInterestRateListField/RepoInterestRateInfo/" + fields[f]).evaluate(doc, XPathConstants.NODESET);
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
