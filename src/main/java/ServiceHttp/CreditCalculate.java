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
 * Loan calculation: the instalment plan summary for a credit type, amount, maturity, payment type,
 * loan period, grace period and insurance code ("E" with insurance, "H" without). The result is
 * flat, like DepositInterestRateCalculateList's; myMap gets one row per creditAmountField found.
 */
public class CreditCalculate extends serviceCommonStrings
{
	public String StrcreditTypeField = "";
	public String StrcreditAmountField = "";
	public String StrmaturityPeriodField = "";
	public String StrpaymentTypeField = "";
	public String StrloanPeriodField = "";
	public String StrgracePeriodField = "0";
	public String StrinsuranceCodeField = "H";

	public List<Map<String, String>> myMap;

	private byte[] callSOAPServer() 
	{
		byte[] result = null;

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpPost httppost = new HttpPost(StrHttp);
		httppost.setHeader("soapaction", StrSoapAction + "CreditCalculate");
		httppost.setHeader("Content-Type", StrConstType);

		String parametrs = "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "xmlns:tem=\"http://tempuri.org/\" "
				+ "xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" "
				+ "xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<v:Header/><v:Body><CreditCalculate xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\">"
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
				+ "<d:creditAmountField>" + StrcreditAmountField + "</d:creditAmountField>"
				+ "<d:creditTypeField>" + StrcreditTypeField + "</d:creditTypeField>"
				+ "<d:gracePeriodField>" + StrgracePeriodField + "</d:gracePeriodField>"
				+ "<d:insuranceCodeField>" + StrinsuranceCodeField + "</d:insuranceCodeField>"
				+ "<d:loanPeriodField>" + StrloanPeriodField + "</d:loanPeriodField>"
				+ "<d:maturityPeriodField>" + StrmaturityPeriodField + "</d:maturityPeriodField>"
				+ "<d:paymentTypeField>" + StrpaymentTypeField + "</d:paymentTypeField>"
				+ "</request>"
				+ "</CreditCalculate>"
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
		// creditAmountField drives the row count.
		String[] fields = { k.creditAmountField, k.bSMVRateField, k.creditTypeField,
				k.gracePeriodField, k.installmentAmountField, k.installmentCountField, k.insuranceCodeField,
				k.interestRateField, k.kKDFRateField, k.maturityPeriodField, k.maturityStartDateField,
				k.paymentPeriodField, k.paymentPlanCountField, k.totalInstallmentAmountField };

		try {
			String retXML = new String(callSOAPServer(), "UTF-8");

			InputSource inputSource = new InputSource(new StringReader(retXML));
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = db.parse(inputSource);
			XPath xpath = XPathFactory.newInstance().newXPath();

			NodeList[] nodes = new NodeList[fields.length];
			for (int f = 0; f < fields.length; f++) {
				nodes[f] = (NodeList) xpath.compile("/Envelope/Body/CreditCalculateResponse/CreditCalculateResult/" + fields[f]).evaluate(doc, XPathConstants.NODESET);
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
