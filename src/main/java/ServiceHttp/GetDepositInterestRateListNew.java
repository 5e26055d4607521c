/*
 * Sends one GetDepositInterestRateListNew SOAP request and turns the response into three lists of
 * single-entry maps. callWebService calls callSOAPServer, which builds the envelope from the
 * header fields inherited from serviceCommonStrings plus the four request fields declared here,
 * posts it and returns the raw response bytes. callWebService then parses those bytes as XML and
 * reads three node sets by absolute XPath. Callers should read myMapInterest, myMapMaturity and
 * myMapRange only after callWebService returns, because those fields are reassigned there and keep
 * their old values when the request or the parse fails.
 */
package ServiceHttp;

import android.util.Log;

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

public class GetDepositInterestRateListNew extends serviceCommonStrings{



	/**
	 * Request defaults that are copied into the envelope as-is; a caller can overwrite them before
	 * calling callWebService.
	 */
	public String			StrcurrencyTypeField			= "TL";
	public String			StrinterestRateTypeField		= "1";
	public String			StrtransactionAmountField		= "750001";
	/**
	 * This is evaluated once, when the object is constructed, so a reused instance keeps sending
	 * that creation-time timestamp unless a caller reassigns it.
	 */
	public String			StrtransactionTimeField			= APPMethods.strDateNowWithFormat();

	/**
	 * Filled by callWebService with one map per matched node, each keyed by the matching appKeys
	 * constant; the three lists are built independently, so their lengths need not match.
	 */
	public List<Map<String, String>>	myMapInterest,
	myMapMaturity,
	myMapRange;

	/**
	 * Returns the response body as bytes, or null when the post throws or the response has no
	 * entity; the timeouts come from the inherited timeoutConnection and timeoutSocket.
	 */
	private byte[] callSOAPServer() {
		byte[] result = null;

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpPost httppost = new HttpPost(StrHttp);
		// The action header is the inherited prefix plus the operation name, which is the same
		// name used for the body element below.
		httppost.setHeader("soapaction", StrSoapAction+"GetDepositInterestRateListNew");
		httppost.setHeader("Content-Type", StrConstType);

		// The inherited header fields come first, followed by the four operation fields; each
		// value is spliced in by plain string concatenation.
		String soapRequest = "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
				"xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" " +
				"xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
				"<v:Header/>" +
				"<v:Body>" +
				"<GetDepositInterestRateListNew xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\">" +
				"<request>" +
				"<d:discardHistoryLoggingField>"+StrdiscardHistoryLoggingField+"</d:discardHistoryLoggingField>" +
				"<d:callIDField>"+StrcallIDField+"</d:callIDField>" +
				"<d:cardNumberField>"+StrcardNumberField+"</d:cardNumberField>" +
				"<d:channelIDField>"+StrchannelIDField+"</d:channelIDField>" +
				"<d:customerNumberField>"+StrcustomerNumberField+"</d:customerNumberField>" +
				"<d:dateField>"+StrdateField+"</d:dateField>" +
				"<d:deviceBrandField>"+StrdeviceBrandField+"</d:deviceBrandField>" +
				"<d:deviceModelField>"+StrdeviceModelField+"</d:deviceModelField>" +
				"<d:deviceOSField>"+StrdeviceOSField+"</d:deviceOSField>" +
				"<d:deviceTypeField>"+StrdeviceTypeField+"</d:deviceTypeField>" +
				"<d:iPNoField>"+StriPNoField+"</d:iPNoField>" +
				"<d:idField>"+StridField+"</d:idField>" +
				"<d:phoneNumberField>"+StrphoneNumberField+"</d:phoneNumberField>" +
				"<d:userCodeField>"+StruserCodeField+"</d:userCodeField>" +
				"<d:currencyTypeField>"+StrcurrencyTypeField+"</d:currencyTypeField>" +
				"<d:interestRateTypeField>"+StrinterestRateTypeField+"</d:interestRateTypeField>" +
				"<d:transactionAmountField>"+StrtransactionAmountField+"</d:transactionAmountField>" +
				"<d:transactionTimeField>"+StrtransactionTimeField+"</d:transactionTimeField>" +
				"</request>" +
				"</GetDepositInterestRateListNew>" +
				"</v:Body>" +
				"</v:Envelope>";

		StringBuffer soap = new StringBuffer();
		soap.append(""+soapRequest);

		try {
			// The body is encoded as UTF-8, and callWebService decodes the response with the same
			// charset.
			StringEntity Entity = new StringEntity(soap.toString(),"UTF-8");
			httppost.setEntity(Entity);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity r_entity = response.getEntity();

			if (r_entity != null) {
				result = EntityUtils.toByteArray(r_entity);
			}
		} catch (Exception E) {
			Log.i("Exception While Connecting", E.getMessage() + "");
			E.printStackTrace();
		}


		// Runs both after success and after a caught exception, so the client created for this
		// call is released before returning.
		httpclient.getConnectionManager().shutdown();

		return result;
	}

	public void  callWebService() {
		try {			
			// A null result from a failed post makes this constructor throw; the outer catch logs
			// it, and the three lists are left untouched by this call.
			String str =new String(callSOAPServer(),"UTF-8");

			InputSource	inputSource=new InputSource(new StringReader(str) );
			DocumentBuilderFactory   factory   =   DocumentBuilderFactory.newInstance(); 
			Document myxml= factory.newDocumentBuilder().parse(inputSource);

			XPathFactory xPathFactory = XPathFactory.newInstance(); 
			XPath	 xpath  =  xPathFactory.newXPath();  
			// The paths are absolute from the document root, so a response with a different
			// structure matches nothing and yields empty lists rather than an error.
			String	 buyAmountField ="/Envelope/Body/GetDepositInterestRateListNewResponse/GetDepositInterestRateListNewResult/interestRateListField/InterestRateInfo/buyAmountField",
					 maturityAmountField = "/Envelope/Body/GetDepositInterestRateListNewResponse/GetDepositInterestRateListNewResult/maturityAmountListField/MaturityAmountInfo/maturityAmountField",
					 maturityRangeField = "/Envelope/Body/GetDepositInterestRateListNewResponse/GetDepositInterestRateListNewResult/maturityRangeListField/MaturityRangeInfo/maturityRangeField";
			NodeList
			nbuyAmountField=(NodeList)xpath.compile(buyAmountField).evaluate(myxml, XPathConstants.NODESET),
					nmaturityAmountField=(NodeList)xpath.compile(maturityAmountField).evaluate(myxml, XPathConstants.NODESET),
					nmaturityRangeField=(NodeList)xpath.compile(maturityRangeField).evaluate(myxml, XPathConstants.NODESET);

			// Fresh lists are assigned on every successful parse, so earlier results are replaced
			// rather than appended to.
			myMapInterest=new ArrayList<Map<String,String>>();
			myMapMaturity=new ArrayList<Map<String,String>>();
			myMapRange=new ArrayList<Map<String,String>>();			
			// a missing or empty node is stored as a single space
			for(int i=0;i<nbuyAmountField.getLength();i++){
				Map<String,String>map=new HashMap<String,String>();
				boolean	flag=false;
				try{
					// For an empty element getFirstChild returns null, and the resulting exception
					// sets the flag.
					map.put(appKeys.buyAmountField, nbuyAmountField.item(i).getFirstChild().getNodeValue());
				}catch (Exception e) {flag=true;}
				if(flag){
					map.put(appKeys.buyAmountField," ");
					flag=false;
				}
				myMapInterest.add(map);
			}

			for(int i=0;i<nmaturityAmountField.getLength();i++){
				Map<String,String>map=new HashMap<String,String>();
				boolean	flag=false;
				try{
					map.put(appKeys.maturityAmountField, nmaturityAmountField.item(i).getFirstChild().getNodeValue());
				}catch (Exception e) {flag=true;}
				if(flag){
					map.put(appKeys.maturityAmountField," " );
					flag=false;
				}
				myMapMaturity.add(map);
			}
			for(int i=0;i<nmaturityRangeField.getLength();i++){
				Map<String,String>map=new HashMap<String,String>();
				boolean	flag=false;
				try{
					map.put(appKeys.maturityRangeField, nmaturityRangeField.item(i).getFirstChild().getNodeValue());

				}catch (Exception e) {flag=true;}
				if(flag){
					map.put(appKeys.maturityRangeField, " ");
					flag=false;
				}
				myMapRange.add(map);
			}
		}
		catch(Exception e){
		// Failures in decoding, parsing or XPath evaluation end up here and are only logged;
		// nothing signals them to the caller.
		Log.i("Error:",e.toString()+"");  
		e.printStackTrace();
		}
	}
}
