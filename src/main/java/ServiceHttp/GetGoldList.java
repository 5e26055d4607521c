/*
 * Fetches the gold price list from the same SOAP service and turns each GoldInfo record into a map
 * of buy amount, gold type and sell amount. callWebService obtains the raw reply from
 * callSOAPServer, which posts an envelope built from the inherited request fields plus the gold
 * type and transaction time. It then evaluates three XPath queries over the parsed reply and pairs
 * their results by position into myMap. The public fields must be set before callWebService, and
 * myMap read after it.
 */
package ServiceHttp;

import android.util.Log;

import com.soltatec.helper.APPMethods;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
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

public class GetGoldList extends serviceCommonStrings {
	/**
	 * Sent as goldTypeField; left empty unless the caller assigns it first.
	 */
	public String StrgoldTypeField = "";
	/**
	 * Fixed at construction time rather than refreshed on each request.
	 */
	public String StrtransactionTimeField = APPMethods.strDateNowWithFormat();
	/**
	 * Yields the reply body as bytes, or null if the post throws or the reply carries no entity.
	 */
	private byte[] callSOAPServer()
	{  		
		byte[] result=null; 
		   
		HttpParams httpParameters = new BasicHttpParams();

		// Both timeouts are inherited values, applied to this call's own client.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient	httpclient = new DefaultHttpClient(httpParameters);

		HttpPost httppost= new HttpPost(StrHttp );


		// The header's action name and the body element below both use GetGoldList; changing one
		// alone breaks the match.
		httppost.setHeader("soapaction",StrSoapAction + "GetGoldList");
		httppost.setHeader("Content-Type",StrConstType);    

		// The envelope is assembled by plain concatenation, and field values go in unescaped.
		String	SOAP = 	"<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\">"
						+"<v:Header/>"
						+"<v:Body>"
						+"<GetGoldList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\">"
						+"<request>"
						+"<d:discardHistoryLoggingField>"+ StrdiscardHistoryLoggingField +"</d:discardHistoryLoggingField>"
						+"<d:callIDField>"+ StrcallIDField +"</d:callIDField>"
						+"<d:cardNumberField>"+ StrcardNumberField +"</d:cardNumberField>"
						+"<d:channelIDField>"+ StrchannelIDField +"</d:channelIDField>"
						+"<d:customerNumberField>"+ StrcustomerNumberField +"</d:customerNumberField>"
						+"<d:dateField>"+ StrdateField +"</d:dateField>"
						+"<d:deviceBrandField>"+ StrdeviceBrandField +"</d:deviceBrandField>"
						+"<d:deviceModelField>"+ StrdeviceModelField +"</d:deviceModelField>"
						+"<d:deviceOSField>"+ StrdeviceOSField +"</d:deviceOSField>"
						+"<d:deviceTypeField>"+ StrdeviceTypeField +"</d:deviceTypeField>"
						+"<d:iPNoField>"+ StriPNoField +"</d:iPNoField>"
						+"<d:idField>"+ StridField +"</d:idField>"
						+"<d:phoneNumberField>"+ StrphoneNumberField +"</d:phoneNumberField>"
						+"<d:userCodeField>"+ StruserCodeField +"</d:userCodeField>"
						+"<d:goldTypeField>"+StrgoldTypeField +"</d:goldTypeField>"
						+"<d:transactionTimeField>"+ StrtransactionTimeField +"</d:transactionTimeField>"				
						+"</request>"
						+"</GetGoldList>"
						+"</v:Body>"
						+"</v:Envelope>";

				          StringBuffer s=new StringBuffer();
				          s.append(""+SOAP );
				          
		// prepare the httppost action
		try {
			HttpEntity entity = new StringEntity(s.toString(),"UTF-8");	

			// Set the httpppost entity.
			httppost.setEntity(entity);

			// Execute the request. 
			HttpResponse response = httpclient.execute(httppost);

			// Get the response from the server. 
			HttpEntity resEntity = response.getEntity();
			// Without an entity, null is returned to callWebService.
			if (resEntity != null) {
				result = EntityUtils.toByteArray(resEntity);
			}

		} catch (Exception ex) {
			// Unlike the rate list, this failure path only prints the stack trace and does not
			// write to the Android log.
			ex.printStackTrace();
		}

		// The client is released on every path before returning.
		httpclient.getConnectionManager().shutdown();
		return result;	   
	}  
	
	/**
	 * One map per GoldInfo row; stays null, or keeps an older list, if a call fails before
	 * replacement.
	 */
	public	List<Map<String, String>>  myMap;
	public void callWebService()
	{
		try {
			// A null byte array throws here and skips straight to the outer catch.
			String str=new String(callSOAPServer(), "UTF-8");
			String strInfo=str;

			//parsing strings  		
			InputSource is = new InputSource(new StringReader(strInfo));  
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is); 

			XPathFactory xpathFactory= XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();

			// The variable names do not match their paths: Cr selects buyAmountField and Gt
			// selects goldTypeField.
			String Cr=     "/Envelope/Body/GetGoldListResponse/GetGoldListResult/goldListField/GoldInfo/buyAmountField";
			String Gt=     "/Envelope/Body/GetGoldListResponse/GetGoldListResult/goldListField/GoldInfo/goldTypeField";
			String Sr=     "/Envelope/Body/GetGoldListResponse/GetGoldListResult/goldListField/GoldInfo/sellAmountField";

			XPathExpression expr = xpath.compile(Cr );
			XPathExpression exprb = xpath.compile(Gt );
			XPathExpression exprs = xpath.compile(Sr );

			Object tmpResultCr =   expr.evaluate(doc, XPathConstants.NODESET);
			Object tmpResultGt =   exprb.evaluate(doc, XPathConstants.NODESET);
			Object tmpResultSr =   exprs.evaluate(doc, XPathConstants.NODESET);

			NodeList nodesCr = (NodeList) tmpResultCr;
			NodeList nodesgt = (NodeList) tmpResultGt;
			NodeList nodesSr = (NodeList) tmpResultSr;

			// The list is replaced only after the reply has parsed successfully.
			myMap = new ArrayList<Map<String, String>>();
			// The buy-amount count sets the row count. With 4 buy nodes and 3 sell nodes, the
			// fourth row's sellAmountField becomes " ".
			for (int i = 0; i <nodesCr.getLength(); i++) 
			{ 
				Map<String, String> item = new HashMap<String, String>();
				try{
					// A missing node or an element without text throws, and the catch puts a
					// single space instead.
					item.put(appKeys.buyAmountField, nodesCr.item(i).getFirstChild().getNodeValue());}catch(Exception ex){
						item.put(appKeys.buyAmountField, " ");
					}

				try{
					item.put(appKeys.goldTypeField, nodesgt.item(i).getFirstChild().getNodeValue());}catch(Exception ex){
						item.put(appKeys.goldTypeField, " ");
					}

				try{
					item.put(appKeys.sellAmountField, nodesSr.item(i).getFirstChild().getNodeValue());}catch(Exception ex){
						item.put(appKeys.sellAmountField, " ");
					}
				//end parsing strings 

				myMap.add(item);
			}
			//end webservice 
		} catch (Exception e) 
		{
			// Errors are logged with the exception text and swallowed, so callers see only an
			// unchanged myMap.
			Log.i("Error:","" + e.toString());
			e.printStackTrace();
		} 

	}
	
}
