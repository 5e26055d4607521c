/*
 * Sends one SOAP request for product campaigns and turns the reply into a list of string maps, one
 * per campaign. callWebService drives the flow: callSOAPServer builds the envelope from the public
 * filter fields here and the request fields inherited from serviceCommonStrings, posts it, and
 * returns the raw reply bytes. The reply is parsed into a DOM, and each campaign field is pulled
 * out with its own XPath query. Rows are built by index across those result lists and stored in
 * myMap. Callers set the public filter fields before calling callWebService, then read myMap
 * afterwards.
 */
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Calls the GetProductCampaignList SOAP operation and collects the returned
 * product campaigns into {@link #myMap}.
 * 
 * @see serviceCommonStrings
 * 
 */
public class GetProductCampaignList extends serviceCommonStrings{
	
	public String		StrgoldTypeField				="";
	/**
	 * Filter fields are sent exactly as these strings, and a caller may overwrite them before
	 * callWebService. Only StrcultureField has a fixed value, "tr-TR".
	 */
	public String		StractiveField					="1";
	public String		StrcultureField                 = "tr-TR";
	/**
	 * Evaluated once, when the object is created, not when the request is sent, so a reused
	 * instance keeps sending its creation time.
	 */
	public String		StrendDateField                 = APPMethods.strDateNowWithFormat();
	public String		StrisShowField					="0";
	public String		StrproductIDField             	="1";
	public String		StrproductSubIDField          	="1";
	public String		StrproductTypeField           	="2";
	/**
	 * The start date comes from the same helper as StrendDateField, so by default both bounds hold
	 * the same formatted "now" unless a caller changes one.
	 */
	public String		StrstartDateField             	=APPMethods.strDateNowWithFormat();
	
	/**
	 * Returns the raw reply body. It returns null when the response has no entity or when any
	 * exception is thrown, and an empty array when the entity is not streaming.
	 */
	private byte[] callSOAPServer(){
		
		byte[]		responce=null;
		
		// Both timeouts come from the superclass fields, one for connecting and one for waiting on
		// socket reads.
		HttpParams httpParameters 	= new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		DefaultHttpClient		httpclient  	= new DefaultHttpClient(httpParameters);
		// StrHttp is the endpoint shared with the other services in this package. Only the
		// soapaction header below marks which operation is called.
		HttpPost				httppost		= new HttpPost(StrHttp);
		
		// The action is the common prefix plus the operation name, which must match the
		// GetProductCampaignList element in the body.
		httppost.setHeader("soapaction", StrSoapAction + "GetProductCampaignList" );
		httppost.setHeader("Content-Type", StrConstType);
		
		// Values are concatenated into the XML as raw text. The request element holds the
		// inherited caller and device fields first, then the campaign filter fields in a fixed
		// order.
		String SoapBody="<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"><v:Header/><v:Body><GetProductCampaignList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\"><request><d:discardHistoryLoggingField>"+StrdiscardHistoryLoggingField+"</d:discardHistoryLoggingField><d:callIDField>"+StrcallIDField+"</d:callIDField><d:cardNumberField>"+StrcardNumberField+"</d:cardNumberField><d:channelIDField>"+StrchannelIDField+"</d:channelIDField><d:customerNumberField>"+StrcustomerNumberField+"</d:customerNumberField><d:dateField>"+StrdateField+"</d:dateField><d:deviceBrandField>"+StrdeviceBrandField+"</d:deviceBrandField><d:deviceModelField>"+StrdeviceModelField+"</d:deviceModelField><d:deviceOSField>"+StrdeviceOSField+"</d:deviceOSField><d:deviceTypeField>"+StrdeviceTypeField+"</d:deviceTypeField><d:iPNoField>"+StriPNoField+"</d:iPNoField><d:idField>"+StridField+"</d:idField><d:phoneNumberField>"+StrphoneNumberField+"</d:phoneNumberField><d:userCodeField>"+StruserCodeField+"</d:userCodeField><d:activeField>"+StractiveField+"</d:activeField><d:cultureField>"+StrcultureField+"</d:cultureField><d:endDateField>"+StrendDateField+"</d:endDateField><d:isShowField>"+StrisShowField+"</d:isShowField><d:productIDField>"+StrproductIDField+"</d:productIDField><d:productSubIDField>"+StrproductSubIDField+"</d:productSubIDField><d:productTypeField>"+StrproductTypeField+"</d:productTypeField><d:startDateField>"+StrstartDateField+"</d:startDateField></request></GetProductCampaignList></v:Body></v:Envelope>";
		
		StringBuffer strBuff=new StringBuffer();
		strBuff.append(""+SoapBody);
		
		try {
			// Encodes the envelope as UTF-8 to match the decoding in callWebService.
			HttpEntity entity = new StringEntity(strBuff.toString(), "UTF-8"); 
			httppost.setEntity(entity);
			// This is a blocking network call bounded by the two timeouts. On Android it has to
			// run off the main thread, or the platform throws and the catch below swallows it.
			HttpResponse   response 		= httpclient.execute(httppost);
			HttpEntity r_entity 			= response.getEntity();
				
			// With no entity, responce stays null, and callWebService then fails in its outer
			// catch.
			if (r_entity != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Reads the content only for a streaming entity. Otherwise out stays empty and a
				// zero-length array is returned.
				if(r_entity.isStreaming() == true){
					DataInputStream is = new DataInputStream(r_entity.getContent());
					byte[] chunk = new byte[4096];
					int n;
					// Copies 4096 bytes at a time until read returns -1 at end of stream.
					while ((n = is.read(chunk)) != -1) {
						out.write(chunk, 0, n);
					}
				}
				responce = out.toByteArray();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached both after success and after a caught exception, so the client's connections are
		// released on either path.
		httpclient.getConnectionManager().shutdown();
		return responce;
	}
	
	/**
	 * Holds null until the first parse gets past XML parsing, and each such call replaces it with
	 * a new list. Each map is keyed by the k constants and holds one campaign.
	 */
	public List<Map<String, String>> myMap;
	
	/**
	 * Errors are not thrown to the caller. A failure before the new list is created only logs the
	 * error and leaves myMap holding what it had before.
	 */
	public void callWebService(){
		
		// start - Result handling
		try{
			
			// A null from callSOAPServer makes this constructor throw, which sends control to the
			// outer catch. An empty array yields an empty string, which then fails in parse.
			String responce=new String(callSOAPServer(),"UTF-8");
        	
        	// start init strxml
            String strXml=""+responce;
            // The reply string is parsed from memory, and malformed XML throws from parse below.
            InputSource inputSource = new InputSource( new StringReader(strXml) );
            DocumentBuilder builder=DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // external entities are never loaded
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // The DOM is kept whole, so each of the fifteen queries below can scan it
            // independently.
            Document doc = builder.parse(inputSource);
            // end of init strxml
        
            XPathFactory xPathFactory = XPathFactory.newInstance();      
            XPath xPath = xPathFactory.newXPath();  
            
            // Every path shares the ProductCampaignInfo prefix, so each query returns that child
            // from all campaigns in document order, not from just one campaign.
            String createByField="/Envelope/Body/GetProductCampaignListResponse/GetProductCampaignListResult/productCampaignListField/ProductCampaignInfo/createByField";
            String cultureField="/Envelope/Body/GetProductCampaignListResponse/GetProductCampaignListResult/productCampaignListField/ProductCampaignInfo/cultureField";
            String createDateField="/Envelope/Body/GetProductCampaignListResponse/GetProductCampaignListResult/productCampaignListField/ProductCampaignInfo/createDateField";
            String deviceTypeField="/Envelope/Body/GetProductCampaignListResponse/GetProductCampaignListResult/productCampaignListField/ProductCampaignInfo/deviceTypeField";
            String endDateField="/Envelope/Body/GetProductCampaignListResponse/GetProductCampaignListResult/productCampaignListField/ProductCampaignInfo/endDateField";
            String highImagePathField="/Envelope/Body/GetProductCampaignListResponse/GetProductCampaignListResult/productCampaignListField/ProductCampaignInfo/highImagePathField";
            String idField="/Envelope/Body/GetProductCampaignListResponse/GetProductCampaignListResult/productCampaignListField/ProductCampaignInfo/idField";
            String ipField="/Envelope/Body/GetProductCampaignListResponse/GetProductCampaignListResult/productCampaignListField/ProductCampaignInfo/ipField";
            String isShowField="/Envelope/Body/GetProductCampaignListResponse/GetProductCampaignListResult/productCampaignListField/ProductCampaignInfo/isShowField";
            String lightImagePathField="/Envelope/Body/GetProductCampaignListResponse/GetProductCampaignListResult/productCampaignListField/ProductCampaignInfo/lightImagePathField";
            String normalImagePathField="/Envelope/Body/GetProductCampaignListResponse/GetProductCampaignListResult/productCampaignListField/ProductCampaignInfo/normalImagePathField";
            String productDescriptionField="/Envelope/Body/GetProductCampaignListResponse/GetProductCampaignListResult/productCampaignListField/ProductCampaignInfo/productDescriptionField";
            String productDetailField="/Envelope/Body/GetProductCampaignListResponse/GetProductCampaignListResult/productCampaignListField/ProductCampaignInfo/productDetailField";
            String productDetailImagePathField="/Envelope/Body/GetProductCampaignListResponse/GetProductCampaignListResult/productCampaignListField/ProductCampaignInfo/productDetailImagePathField";
            String productNameField="/Envelope/Body/GetProductCampaignListResponse/GetProductCampaignListResult/productCampaignListField/ProductCampaignInfo/productNameField";
            
            // A campaign that omits a field gets it empty, so each list below holds one node per
            // campaign.
            fillOmittedFields(doc, "/Envelope/Body/GetProductCampaignListResponse/GetProductCampaignListResult/productCampaignListField/ProductCampaignInfo",
                    createByField, cultureField, createDateField, deviceTypeField, endDateField, highImagePathField, idField, ipField, isShowField, lightImagePathField, normalImagePathField, productDescriptionField, productDetailField, productDetailImagePathField, productNameField);
            
            // Each expression is compiled and run once. The resulting NodeList keeps the campaigns
            // in document order, which lines it up with the other lists.
            NodeList ncreateByField=(NodeList) 				xPath.compile(createByField).evaluate(doc, XPathConstants.NODESET);
            NodeList ncultureField=(NodeList) 				xPath.compile(cultureField).evaluate(doc, XPathConstants.NODESET);
            NodeList ncreateDateField=(NodeList) 			xPath.compile(createDateField).evaluate(doc, XPathConstants.NODESET);
            NodeList ndeviceTypeField=(NodeList) 			xPath.compile(deviceTypeField).evaluate(doc, XPathConstants.NODESET);
            NodeList nendDateField=(NodeList) 				xPath.compile(endDateField).evaluate(doc, XPathConstants.NODESET);
            NodeList nhighImagePathField=(NodeList) 		xPath.compile(highImagePathField).evaluate(doc, XPathConstants.NODESET);
            NodeList nidField=(NodeList) 				xPath.compile(idField).evaluate(doc, XPathConstants.NODESET);
            NodeList nipField=(NodeList) 		xPath.compile(ipField).evaluate(doc, XPathConstants.NODESET);
            NodeList nisShowField=(NodeList) 		xPath.compile(isShowField).evaluate(doc, XPathConstants.NODESET);
            NodeList nlightImagePathField=(NodeList) 		xPath.compile(lightImagePathField).evaluate(doc, XPathConstants.NODESET);
            NodeList nnormalImagePathField=(NodeList) 		xPath.compile(normalImagePathField).evaluate(doc, XPathConstants.NODESET);
            NodeList nproductDescriptionField=(NodeList) 		xPath.compile(productDescriptionField).evaluate(doc, XPathConstants.NODESET);
            NodeList nproductDetailField=(NodeList) 		xPath.compile(productDetailField).evaluate(doc, XPathConstants.NODESET);
            NodeList nproductDetailImagePathField=(NodeList) 		xPath.compile(productDetailImagePathField).evaluate(doc, XPathConstants.NODESET);
            NodeList nproductNameField=(NodeList) 		xPath.compile(productNameField).evaluate(doc, XPathConstants.NODESET);
            
            // start - Access data
            
            myMap = new ArrayList<Map<String,String>>();
            
            // Only productNameField nodes set the row count. Each other list is read at the same
            // index i, which is the same campaign in every list.
            for ( int i = 0; i < nproductNameField.getLength(); i++ ) {
            	
                // A fresh map for each row, so rows share no state.
                Map<String,String> m = new HashMap<String,String>();
                
                // a missing or empty node is stored as a single space
                try{m.put(k.createByField, ncreateByField.item(i).getFirstChild().getNodeValue());}catch(Exception e){m.put(k.createByField, " ");}
                // Each field sits in its own try, so one missing value does not drop the rest of
                // the row. Example: three names but two culture nodes gives item(2) as null at
                // i=2, and the NullPointerException stores " ".
                try{m.put(k.cultureField, ncultureField.item(i).getFirstChild().getNodeValue());}catch(Exception e){m.put(k.cultureField, " ");}
                try{m.put(k.createDateField, ncreateDateField.item(i).getFirstChild().getNodeValue());}catch(Exception e){m.put(k.createDateField, " ");}
                try{m.put(k.deviceTypeField, ndeviceTypeField.item(i).getFirstChild().getNodeValue());}catch(Exception e){m.put(k.deviceTypeField, " ");}
                try{m.put(k.endDateField, nendDateField.item(i).getFirstChild().getNodeValue());}catch(Exception e){m.put(k.endDateField, " ");}
                try{m.put(k.highImagePathField, nhighImagePathField.item(i).getFirstChild().getNodeValue());}catch(Exception e){m.put(k.highImagePathField, " ");}
                try{m.put(k.idField, nidField.item(i).getFirstChild().getNodeValue());}catch(Exception e){m.put(k.idField, " ");}
                try{m.put(k.ipField, nipField.item(i).getFirstChild().getNodeValue());}catch(Exception e){m.put(k.ipField, " ");}
                try{m.put(k.isShowField, nisShowField.item(i).getFirstChild().getNodeValue());}catch(Exception e){m.put(k.isShowField, " ");}
                try{m.put(k.lightImagePathField, nlightImagePathField.item(i).getFirstChild().getNodeValue());}catch(Exception e){m.put(k.lightImagePathField, " ");}
                try{m.put(k.normalImagePathField, nnormalImagePathField.item(i).getFirstChild().getNodeValue());}catch(Exception e){m.put(k.normalImagePathField, " ");}
                try{m.put(k.productDescriptionField, nproductDescriptionField.item(i).getFirstChild().getNodeValue());}catch(Exception e){m.put(k.productDescriptionField, " ");}
                try{m.put(k.productDetailField, nproductDetailField.item(i).getFirstChild().getNodeValue());}catch(Exception e){m.put(k.productDetailField, " ");}
                try{m.put(k.productDetailImagePathField, nproductDetailImagePathField.item(i).getFirstChild().getNodeValue());}catch(Exception e){m.put(k.productDetailImagePathField, " ");}
                // The name is read in the same way even though its list sets the row count. An
                // element with no text child still becomes " " rather than ending the row.
                try{m.put(k.productNameField, nproductNameField.item(i).getFirstChild().getNodeValue());}catch(Exception e){m.put(k.productNameField, " ");}
                
                // Rows are appended in the order of the productNameField nodes, so myMap index i
                // is campaign i of the reply.
                myMap.add(m);
                
            }
            
        } catch (Exception e) {
        	// The tag is the literal "Error:", and the message is the exception's toString. This
        	// catch covers decoding, parsing and XPath failures alike.
        	Log.i("Error:", ""+e.toString());
            e.printStackTrace();
        }
		// end - Result handling
		
	}
	
}
