/*
 * Fetches a list of product campaigns from a SOAP service and turns each returned
 * ProductCampaignInfo record into a map of strings. callWebService drives the work: it calls
 * callSOAPServer, which posts a fixed XML envelope and returns the raw response bytes, or null on
 * failure. The bytes are parsed into a DOM, and eighteen XPath queries each collect one field
 * across all records. The i-th node of each list is copied into the i-th map. Results are left in
 * the public myMap list, which callers read after callWebService returns; nothing is returned
 * directly.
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
import javax.xml.parsers.ParserConfigurationException;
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

/**
 * Endpoint, SOAP action prefix, content type, both timeouts and most request values are not
 * declared here, so they come from serviceCommonStrings; changing them there changes every request
 * this class sends.
 */
public class GetProductCampaignListForMainMenu extends serviceCommonStrings {
	/**
	 * Five request parameters specific to this operation, sent as fixed text; the two date strings
	 * bound the range the request asks for.
	 */
	String StractiveField = "1";
	String StrcultureField = "tr-TR";
	String StrendDateField = "2019-12-06";
	String StrproductTypeField = "1";
	String StrstartDateField = "2012-12-06";
	
	/**
	 * Stays null until a callWebService run gets as far as building the list; afterwards it holds
	 * one map per ProductCampaignInfo record, each with the same 18 keys named after the XML
	 * elements.
	 */
	public List<Map<String, String>> myMap;
	/**
	 * Sends one blocking HTTP POST and returns the whole response body as bytes. It returns null
	 * when the response has no entity or when any exception occurs, since the catch only logs it.
	 */
	private byte[] callSOAPServer() {
		
		byte[] result = null;
		HttpParams httpParameters = new BasicHttpParams();
		// Both limits come from inherited fields, so a slow server makes execute throw a timeout
		// rather than hang, and that lands in the catch below.
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(StrHttp);
 
		// The action header is the inherited prefix with the operation name appended, so it must
		// match the element name used in the envelope body.
		httppost.setHeader("soapaction", StrSoapAction + "GetProductCampaignListForMainMenu");
		httppost.setHeader("Content-Type", StrConstType);
		
		// Values are concatenated into the XML as they are, with no escaping; every Str field must
		// already be valid element text or the server receives malformed XML.
		String GetProductCampaignListForMainMenu = "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"><v:Header/><v:Body><GetProductCampaignListForMainMenu xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\"><request><d:discardHistoryLoggingField>"+StrdiscardHistoryLoggingField+"</d:discardHistoryLoggingField><d:callIDField>"+StrcallIDField+"</d:callIDField><d:cardNumberField>"+StrcardNumberField+"</d:cardNumberField><d:channelIDField>"+StrchannelIDField+"</d:channelIDField><d:customerNumberField>"+StrcustomerNumberField+"</d:customerNumberField><d:dateField>"+StrdateField+"</d:dateField><d:deviceBrandField>"+StrdeviceBrandField+"</d:deviceBrandField><d:deviceModelField>"+StrdeviceModelField+"</d:deviceModelField><d:deviceOSField>"+StrdeviceOSField+"</d:deviceOSField><d:deviceTypeField>"+StrdeviceTypeField+"</d:deviceTypeField><d:iPNoField>"+StriPNoField+"</d:iPNoField><d:idField>"+StridField+"</d:idField><d:phoneNumberField>"+StrphoneNumberField+"</d:phoneNumberField><d:userCodeField>"+StruserCodeField+"</d:userCodeField><d:activeField>"+StractiveField+"</d:activeField><d:cultureField>"+StrcultureField+"</d:cultureField><d:endDateField>"+StrendDateField+"</d:endDateField><d:productTypeField>"+StrproductTypeField+"</d:productTypeField><d:startDateField>"+StrstartDateField+"</d:startDateField></request></GetProductCampaignListForMainMenu></v:Body></v:Envelope>";
 		StringBuffer soap = new StringBuffer();
		soap.append("" + GetProductCampaignListForMainMenu);		
		try {
			// The body is encoded as UTF-8, which callWebService also assumes when it decodes the
			// reply.
			HttpEntity entity = new StringEntity(soap.toString(), "UTF-8");			
			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity r_entity = response.getEntity();			
			if (r_entity != null) {
				// Reads the full body into memory; the entity is consumed here, so the response
				// cannot be read a second time.
				result = EntityUtils.toByteArray(r_entity);
			}
		} catch (Exception E) {
			// The empty string is appended because getMessage can be null, and the log call needs
			// non-null text.
			Log.i("Exception While Connecting", E.getMessage() +"");
			E.printStackTrace();
		}
		// Runs after both the success path and the caught-exception path, releasing the client's
		// connections before the bytes or null are returned.
		httpclient.getConnectionManager().shutdown();
		return result;
	}
	 
	/**
	 * Entry point for callers. Any failure, from a null response to a parse or XPath error, is
	 * caught at the end and only logged, so myMap is then left as it was before the call.
	 */
	public void callWebService(){
		try{
			byte[] Response=callSOAPServer();
			// A null Response makes this constructor throw a NullPointerException, which the outer
			// catch logs; no maps are built in that case.
			String xml = new String(Response,"UTF-8");
			InputSource source = new InputSource(new StringReader(xml));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations so the response cannot pull in external entities
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			// With entity expansion off, entity references stay as reference nodes in the DOM
			// instead of being replaced by their text.
			factory.setExpandEntityReferences(false);
			DocumentBuilder db = factory.newDocumentBuilder();
			// A reply that is not well-formed XML throws here and skips everything below,
			// including the reset of myMap.
			Document document = db.parse(source);		
			// A single XPath instance is reused for all eighteen compile-and-evaluate calls below.
			XPath xpath = XPathFactory.newInstance().newXPath();
			
			// All eighteen paths are absolute from the document root and share the same record
			// prefix, differing only in the last step; a change in the response's nesting must be
			// made in each of them and in the record path passed below.
			String XPathcreateByField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/createByField";
			String XPathcultureField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/cultureField";
			String XPathcreateDateField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/createDateField";
			String XPathdeviceTypeField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/deviceTypeField";
			String XPathendDateField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/endDateField";
			String XPathhighImagePathField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/highImagePathField";
			String XPathidField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/idField";
			String XPathipField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/ipField";
			String XPathlightImagePathField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/lightImagePathField";
			String XPathnormalImagePathField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/normalImagePathField";
			String XPathproductDescriptionField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/productDescriptionField";
			String XPathproductDetailField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/productDetailField";
			String XPathproductDetailImagePathField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/productDetailImagePathField";
			String XPathproductIdField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/productIdField";
			String XPathproductNameField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/productNameField";
			String XPathproductSubIdField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/productSubIdField";
			String XPathproductTypeField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/productTypeField";
			String XPathstartDateField = "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo/startDateField";
			
			// A record that omits a field gets it empty, so each field list below holds one node
			// per record and item(i) of every list belongs to record i.
			fillOmittedFields(document, "/Envelope/Body/GetProductCampaignListForMainMenuResponse/GetProductCampaignListForMainMenuResult/productCampaignByMainMenuListField/ProductCampaignInfo",
					XPathcreateByField, XPathcultureField, XPathcreateDateField, XPathdeviceTypeField, XPathendDateField, XPathhighImagePathField, XPathidField, XPathipField, XPathlightImagePathField, XPathnormalImagePathField, XPathproductDescriptionField, XPathproductDetailField, XPathproductDetailImagePathField, XPathproductIdField, XPathproductNameField, XPathproductSubIdField, XPathproductTypeField, XPathstartDateField);
			
			// NODESET results come back in document order, which is what lets index i line up
			// across the separate lists.
			NodeList createByField = (NodeList) xpath.compile(XPathcreateByField).evaluate(document, XPathConstants.NODESET);
			NodeList cultureField = (NodeList) xpath.compile(XPathcultureField).evaluate(document, XPathConstants.NODESET);
			NodeList createDateField = (NodeList) xpath.compile(XPathcreateDateField).evaluate(document, XPathConstants.NODESET);
			NodeList idField = (NodeList) xpath.compile(XPathidField).evaluate(document, XPathConstants.NODESET);
			NodeList ipField = (NodeList) xpath.compile(XPathipField).evaluate(document, XPathConstants.NODESET);
			NodeList deviceTypeField = (NodeList) xpath.compile(XPathdeviceTypeField).evaluate(document, XPathConstants.NODESET);
			NodeList productIdField = (NodeList) xpath.compile(XPathproductIdField).evaluate(document, XPathConstants.NODESET);
			NodeList endDateField = (NodeList) xpath.compile(XPathendDateField).evaluate(document, XPathConstants.NODESET);
			NodeList highImagePathField = (NodeList) xpath.compile(XPathhighImagePathField).evaluate(document, XPathConstants.NODESET);
			NodeList lightImagePathField = (NodeList) xpath.compile(XPathlightImagePathField).evaluate(document, XPathConstants.NODESET);
			NodeList normalImagePathField = (NodeList) xpath.compile(XPathnormalImagePathField).evaluate(document, XPathConstants.NODESET);
			NodeList productDescriptionField = (NodeList) xpath.compile(XPathproductDescriptionField).evaluate(document, XPathConstants.NODESET);
			NodeList productDetailField = (NodeList) xpath.compile(XPathproductDetailField).evaluate(document, XPathConstants.NODESET);
			NodeList productDetailImagePathField = (NodeList) xpath.compile(XPathproductDetailImagePathField).evaluate(document, XPathConstants.NODESET);
			NodeList productSubIdField = (NodeList) xpath.compile(XPathproductSubIdField).evaluate(document, XPathConstants.NODESET);
			NodeList productNameField = (NodeList) xpath.compile(XPathproductNameField).evaluate(document, XPathConstants.NODESET);
			NodeList productTypeField = (NodeList) xpath.compile(XPathproductTypeField).evaluate(document, XPathConstants.NODESET);
			NodeList startDateField = (NodeList) xpath.compile(XPathstartDateField).evaluate(document, XPathConstants.NODESET);
		
			// A new list replaces any earlier result only once every query has succeeded, so a
			// failed call never leaves a half-filled list.
			myMap = new ArrayList<Map<String, String>>();
 			// The number of rows is taken from createByField, which every record now carries;
 			// every other list is read at the same index i.
 			for (int i = 0; i < createByField.getLength(); i++) {
				// A fresh map per record; keys are written in a fixed order but HashMap does not
				// keep that order.
				Map<String, String> m = new HashMap<String, String>();

				// Each field uses its own try so that one bad value does not drop the whole
				// record. An empty element such as <productNameField/> has no first child, so
				// getFirstChild returns null and the NullPointerException stores a single space.
				// An index past the list's length makes item return null and ends the same way.
				try{
					m.put("createByField", createByField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					// The fallback is one space, not an empty string, so callers that test for
					// emptiness will see these values as present.
					m.put("createByField", " ");
				}
				 
				try{
					m.put("cultureField", cultureField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					m.put("cultureField", " ");
				}
				 
				try{
					m.put("createDateField", createDateField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					m.put("createDateField", " ");
				}
				 
				// Only the first child's value is taken, so an element whose text is split into
				// several child nodes yields just its first piece.
				try{
					m.put("idField", idField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					m.put("idField", " ");
				}
				 
				try{
					m.put("ipField", ipField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					m.put("ipField", " ");
				}
				 
				try{
					m.put("deviceTypeField", deviceTypeField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					m.put("deviceTypeField", " ");
				}
				 
				try{
					m.put("productIdField", productIdField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					m.put("productIdField", " ");
				}
				 
				try{
					m.put("endDateField", endDateField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					m.put("endDateField", " ");
				}
				 
				try{
					// The three image-path variants are read separately; one may be present while
					// the others fall back to a space.
					m.put("highImagePathField", highImagePathField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					m.put("highImagePathField", " ");
				}
				 
				try{
					m.put("lightImagePathField", lightImagePathField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					m.put("lightImagePathField", " ");
				}
				 
				try{
					m.put("normalImagePathField", normalImagePathField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					m.put("normalImagePathField", " ");
				}
				 
				try{
					m.put("productDescriptionField", productDescriptionField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					m.put("productDescriptionField", " ");
				}
				 
				try{
					m.put("productDetailField", productDetailField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					m.put("productDetailField", " ");
				}
				 
				try{
					// Taken from its own list at index i, separate from the other two image paths.
					m.put("productDetailImagePathField", productDetailImagePathField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					m.put("productDetailImagePathField", " ");
				}
				 
				try{
					m.put("productSubIdField", productSubIdField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					m.put("productSubIdField", " ");
				}
				 
				try{
					m.put("productNameField", productNameField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					m.put("productNameField", " ");
				}
				 
				try{
					m.put("productTypeField", productTypeField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					m.put("productTypeField", " ");
				}
				 
				// Dates are stored exactly as the server sent them; nothing here parses or checks
				// their format.
				try{
					m.put("startDateField", startDateField.item(i).getFirstChild().getNodeValue());
					
				}catch(Exception E){ 
					m.put("startDateField", " ");
				}
				// Records are appended in loop order, so myMap follows the order of the records in
				// the response.
				myMap.add(m);
			}
		} catch (Exception e) {
			// Logs only the exception's class and message; callers learn of the failure only from
			// myMap being unchanged.
			Log.i("Error:", e.toString() + "");
			e.printStackTrace();
		}
	}
}
