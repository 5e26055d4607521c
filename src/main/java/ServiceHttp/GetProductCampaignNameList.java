/*
 * Calls a SOAP service for product campaign names and turns the reply into a list of string maps.
 * callWebService is the entry point. It has callSOAPServer build an envelope from the inherited
 * request fields plus this class's three parameters, POST it, and return the raw reply bytes. It
 * then parses those bytes into a DOM and reads eight fields per entry with XPath. Callers set the
 * public parameter strings before calling callWebService and read myMap afterwards; each call
 * replaces myMap, so it holds only the last result.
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

public class GetProductCampaignNameList extends serviceCommonStrings{
	
	////////////////////
	//ZORUNLU PARAMETRELER
	////////////////////
	public String StractiveField = "1";
	/**
	 * Sent as productIdField and productTypeField in the request; unless a caller overwrites them
	 * before callWebService, the defaults of "0" are sent unchanged.
	 */
	public String StrproductIDField = "0";
	public String StrproductTypeField = "0";
	
	/**
	 * Result of the last callWebService: one map per entry, keyed by appKeys constants, each value
	 * being the element's text or a single space when it could not be read. It is an empty list
	 * when the reply has no entries.
	 */
	public List<Map<String, String>> myMap;
	
	
	
	/**
	 * Returns the reply body as bytes, or null when the request throws or the reply has no entity;
	 * exceptions are printed here, not passed on.
	 */
	private byte[] callSOAPServer()
	{
		byte[] byteData = null;
		
		// Both timeouts come from inherited fields and apply to this one client, which is created
		// anew on every call.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(StrHttp);
		// The SOAPAction header is the inherited action prefix plus the operation name, matching
		// the GetProductCampaignNameList element in the body below.
		httppost.setHeader("soapaction", StrSoapAction + "GetProductCampaignNameList");
		httppost.setHeader("Content-Type", StrConstType);
		
		// Each inherited Str field is concatenated between its own d: tags in this fixed order,
		// with this class's three parameters placed last inside the request element.
		String message = 	"<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"><v:Header/><v:Body><GetProductCampaignNameList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\"><request>" + 
							"<d:discardHistoryLoggingField>" + StrdiscardHistoryLoggingField + "</d:discardHistoryLoggingField>" + 
							"<d:callIDField>" + StrcallIDField + "</d:callIDField>" + 
							"<d:cardNumberField>" + StrcardNumberField + "</d:cardNumberField>" + 
							"<d:channelIDField>" + StrchannelIDField + "</d:channelIDField>" + 
							"<d:customerNumberField>" + StrcustomerNumberField + "</d:customerNumberField>" + 
							"<d:dateField>" + StrdateField + "</d:dateField>" + 				
							"<d:deviceBrandField>" + StrdeviceBrandField + "</d:deviceBrandField>" + 
							"<d:deviceModelField>" + StrdeviceModelField + "</d:deviceModelField>" + 
							"<d:deviceOSField>" + StrdeviceOSField + "</d:deviceOSField>" + 
							"<d:deviceTypeField>" + StrdeviceTypeField + "</d:deviceTypeField>" + 
							"<d:iPNoField>" + StriPNoField + "</d:iPNoField>" + 
							"<d:idField>" + StridField + "</d:idField>" + 
							"<d:phoneNumberField>" + StrphoneNumberField + "</d:phoneNumberField>" + 
							"<d:userCodeField>" + StruserCodeField + "</d:userCodeField>" + 
							"<d:activeField>" + StractiveField + "</d:activeField>" + 
							"<d:productIdField>" + StrproductIDField + "</d:productIdField>" + 
							"<d:productTypeField>" + StrproductTypeField + "</d:productTypeField>" +
							"</request></GetProductCampaignNameList></v:Body></v:Envelope>";
		
		StringBuffer xmlOut = new StringBuffer();
		xmlOut.append("" + message);
		
		try
		{
				
			StringEntity se = null;
			// The body is encoded as UTF-8, and callWebService also decodes the reply as UTF-8.
			se = new StringEntity(xmlOut.toString(), HTTP.UTF_8);
			httppost.setEntity(se);
			
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity r_entity = response.getEntity();
			
			if (r_entity != null) {
				byteData = EntityUtils.toByteArray(r_entity);
			}			
		}
		catch(Exception E)
		{
			E.printStackTrace();
		}
		
		// Reached on success and after a caught failure alike, because the catch does not rethrow,
		// so the client's connections are always released before returning.
		httpclient.getConnectionManager().shutdown();

		return byteData;
	}
	
	
	
	public void callWebService() 
	{
		try
		{
			// If callSOAPServer returned null, this String constructor throws
			// NullPointerException, which the outer catch turns into a null myMap.
			String xml = new String(callSOAPServer(), "UTF-8");
			
			InputSource source = new InputSource(new StringReader(xml));
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc2 = db.parse(source);
			XPath xpath = XPathFactory.newInstance().newXPath();
			
			// All eight paths share one prefix and each selects one child of every
			// ProductCampaignNameInfo entry. Each produces its own node list, and the lists are
			// matched up only by position.
			String sExpression0 = "/Envelope/Body/GetProductCampaignNameListResponse/GetProductCampaignNameListResult/productCampaignNameListField/ProductCampaignNameInfo/createByField";
			String sExpression1 = "/Envelope/Body/GetProductCampaignNameListResponse/GetProductCampaignNameListResult/productCampaignNameListField/ProductCampaignNameInfo/cultureField";
			String sExpression2 = "/Envelope/Body/GetProductCampaignNameListResponse/GetProductCampaignNameListResult/productCampaignNameListField/ProductCampaignNameInfo/createDateField";
			String sExpression3 = "/Envelope/Body/GetProductCampaignNameListResponse/GetProductCampaignNameListResult/productCampaignNameListField/ProductCampaignNameInfo/idField";
			String sExpression4 = "/Envelope/Body/GetProductCampaignNameListResponse/GetProductCampaignNameListResult/productCampaignNameListField/ProductCampaignNameInfo/ipField";
			String sExpression5 = "/Envelope/Body/GetProductCampaignNameListResponse/GetProductCampaignNameListResult/productCampaignNameListField/ProductCampaignNameInfo/nameField";
			String sExpression6 = "/Envelope/Body/GetProductCampaignNameListResponse/GetProductCampaignNameListResult/productCampaignNameListField/ProductCampaignNameInfo/productIdField";
			String sExpression7 = "/Envelope/Body/GetProductCampaignNameListResponse/GetProductCampaignNameListResult/productCampaignNameListField/ProductCampaignNameInfo/productTypeIdField";
			
	
			Object result0 = xpath.compile(sExpression0).evaluate(doc2, XPathConstants.NODESET);
			Object result1 = xpath.compile(sExpression1).evaluate(doc2, XPathConstants.NODESET);
			Object result2 = xpath.compile(sExpression2).evaluate(doc2, XPathConstants.NODESET);
			Object result3 = xpath.compile(sExpression3).evaluate(doc2, XPathConstants.NODESET);
			Object result4 = xpath.compile(sExpression4).evaluate(doc2, XPathConstants.NODESET);
			Object result5 = xpath.compile(sExpression5).evaluate(doc2, XPathConstants.NODESET);
			Object result6 = xpath.compile(sExpression6).evaluate(doc2, XPathConstants.NODESET);
			Object result7 = xpath.compile(sExpression7).evaluate(doc2, XPathConstants.NODESET);			
				
			NodeList nodes0 = (NodeList) result0;
			NodeList nodes1 = (NodeList) result1;
			NodeList nodes2 = (NodeList) result2;
			NodeList nodes3 = (NodeList) result3;
			NodeList nodes4 = (NodeList) result4;
			NodeList nodes5 = (NodeList) result5;
			NodeList nodes6 = (NodeList) result6;
			NodeList nodes7 = (NodeList) result7;

			myMap = new ArrayList<Map<String, String>>();
			
			// The entry count comes from the createByField list alone, and the other lists are
			// read at the same index. If another list is shorter, item(i) returns null and that
			// field falls back to a space.
			for (int i = 0; i < nodes0.getLength(); i++)
			{
				Map<String, String> map = new HashMap<String, String>();
				
				boolean err0 = false, err1 = false, err2 = false, err3 = false, err4 = false, err5 = false, err6 = false, err7 = false;
				
				try
				{
					// When an element is empty, getFirstChild returns null and getNodeValue
					// throws, so the catch sets the flag and a single space is stored instead. For
					// example, an empty nameField element yields " " under the name key; every
					// field below follows this same pattern.
					map.put(appKeys.createByField, nodes0.item(i).getFirstChild().getNodeValue());
				}
				catch(Exception Ex)
				{
					err0 = true;
				}				
				if (err0)
						map.put(appKeys.createByField, " ");				
				
				try
				{
					map.put(appKeys.cultureField, nodes1.item(i).getFirstChild().getNodeValue());
				}
				catch(Exception Ex)
				{
					err1 = true;
				}				
				if (err1)
						map.put(appKeys.cultureField, " ");				
				
				try
				{
					map.put(appKeys.createDateField, nodes2.item(i).getFirstChild().getNodeValue());
				}
				catch(Exception Ex)
				{
					err2 = true;
				}				
				if (err2)
						map.put(appKeys.createDateField, " ");				
				
				try
				{
					map.put(appKeys.idField, nodes3.item(i).getFirstChild().getNodeValue());
				}
				catch(Exception Ex)
				{
					err3 = true;
				}				
				if (err3)
						map.put(appKeys.idField, " ");				
				
				try
				{
					map.put(appKeys.ipField, nodes4.item(i).getFirstChild().getNodeValue());
				}
				catch(Exception Ex)
				{
					err4 = true;
				}				
				if (err4)
						map.put(appKeys.ipField, " ");				
				
				try
				{
					map.put(appKeys.nameField, nodes5.item(i).getFirstChild().getNodeValue());
				}
				catch(Exception Ex)
				{
					err5 = true;
				}				
				if (err5)
						map.put(appKeys.nameField, " ");				
				
				try
				{
					map.put(appKeys.productIdField, nodes6.item(i).getFirstChild().getNodeValue());
				}
				catch(Exception Ex)
				{
					err6 = true;
				}				
				if (err6)
						map.put(appKeys.productIdField, " ");				
				
				try
				{
					map.put(appKeys.productTypeIdField, nodes7.item(i).getFirstChild().getNodeValue());
				}
				catch(Exception Ex)
				{
					err7 = true;
				}				
				if (err7)
						map.put(appKeys.productTypeIdField, " ");
				
				// Each map gets all eight keys because every failed read is replaced by a space,
				// so readers of myMap never find a key missing.
				myMap.add(map);
			}

		}			
		catch (Exception ex)
		{
			// Any parse, XPath or decoding failure ends here and discards entries already built in
			// this call.
			Log.i("Error:", "" + ex.toString());
	        ex.printStackTrace();
	        // No list stays from an earlier call: a null list tells the caller the call failed.
	        myMap = null;
		}
	}
}
