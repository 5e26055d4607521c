/*
 * Fetches the district list for one parent ID over SOAP and flattens it into myMap, with one map
 * per district holding its coordinates, id, name and parent ID. callWebService drives
 * callSOAPServer, which posts an envelope built from the inherited header fields plus
 * StrparentIDField and returns the body bytes, or null. The body is then parsed, and five node
 * sets are read by absolute XPath. Rows are joined by position: the i-th node of each set is
 * treated as belonging to the same district.
 */
package ServiceHttp;

import android.util.Log;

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
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GetDistrictList  extends serviceCommonStrings{

	/**
	 * Default parent sent in the request; set it before calling callWebService to query a
	 * different parent.
	 */
	public String			StrparentIDField			= "1157";

	/**
	 * Rebuilt on each successful parse; it keeps its previous value, or stays null, if the request
	 * or the parse fails.
	 */
	public List<Map<String,String>> myMap;

	/**
	 * Creates a fresh client per call with the inherited timeouts, and returns null when the post
	 * throws or the response has no entity.
	 */
	private byte[] callSOAPServer() {
		byte[] result = null;

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpPost httppost = new HttpPost(StrHttp);
		// The action suffix and the body element name are both GetDistrictList, and the two have
		// to agree.
		httppost.setHeader("soapaction", StrSoapAction+"GetDistrictList");
		httppost.setHeader("Content-Type", StrConstType);
		String soapRequest = 
				"<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
						"xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" " +
						"xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
						"<v:Header/>" +
						"<v:Body>" +
						"<GetDistrictList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\">" +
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
						"<d:parentIDField>"+StrparentIDField+"</d:parentIDField>" +
						"</request>" +
						"</GetDistrictList>" +
						"</v:Body>" +
						"</v:Envelope>";
		StringBuffer soap = new StringBuffer();
		soap.append(""+soapRequest);

		try {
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


		// Reached both after success and after a caught exception, so the client's connections are
		// released either way.
		httpclient.getConnectionManager().shutdown();

		return result;
	}

	public void  callWebService() {
		try {			
			// When callSOAPServer returned null, this line throws; the outer catch logs the error,
			// and myMap is not reassigned.
			String str =new String(callSOAPServer(),"UTF-8");

			InputSource	inputSource=new InputSource(new StringReader(str) );
			DocumentBuilderFactory   factory   =   DocumentBuilderFactory.newInstance(); 
			DocumentBuilder db = factory.newDocumentBuilder();
			Document myxml= db.parse(inputSource);

			XPathFactory xPathFactory = XPathFactory.newInstance(); 
			XPath	 xpath  =  xPathFactory.newXPath();  
			// All five paths share the same PointInfo parent and differ only in the last step,
			// which is what lets the loop below pair them by index.
			String	coordinate_XField="/Envelope/Body/GetDistrictListResponse/GetDistrictListResult/districtListField/PointInfo/coordinate_XField",
					coordinate_YField ="/Envelope/Body/GetDistrictListResponse/GetDistrictListResult/districtListField/PointInfo/coordinate_YField",
					idField ="/Envelope/Body/GetDistrictListResponse/GetDistrictListResult/districtListField/PointInfo/idField",
					nameField="/Envelope/Body/GetDistrictListResponse/GetDistrictListResult/districtListField/PointInfo/nameField",
					parentIDField="/Envelope/Body/GetDistrictListResponse/GetDistrictListResult/districtListField/PointInfo/parentIDField";

					NodeList
					ncoordinate_XField =(NodeList)xpath.compile(coordinate_XField).evaluate(myxml, XPathConstants.NODESET),
					ncoordinate_YField =(NodeList)xpath.compile(coordinate_YField).evaluate(myxml, XPathConstants.NODESET),
					nidField =(NodeList)xpath.compile(idField).evaluate(myxml, XPathConstants.NODESET),
					nnameField =(NodeList)xpath.compile(nameField).evaluate(myxml, XPathConstants.NODESET),
					nparentIDField =(NodeList)xpath.compile(parentIDField).evaluate(myxml, XPathConstants.NODESET) ;

					myMap=new ArrayList<Map<String,String>>();			
					// a missing or empty node is stored as a single space
					for(int i=0;i<ncoordinate_XField.getLength();i++){
						Map<String,String>map=new HashMap<String, String>();
						boolean	flag=false;
						try{map.put(appKeys.coordinate_XField, ncoordinate_XField.item(i).getFirstChild().getNodeValue());}catch (Exception e) {flag=true;}
						if(flag){
							map.put(appKeys.coordinate_XField," " );
							// The reset is needed because the same flag is tested after each of
							// the five lookups; without it, one failure would blank every later
							// field in the row.
							flag=false;
						}


						try{map.put(appKeys.coordinate_YField, ncoordinate_YField.item(i).getFirstChild().getNodeValue());}catch (Exception e) {flag=true;}
						if(flag){
							map.put(appKeys.coordinate_YField," " );
							flag=false;
						}
						try{map.put(appKeys.idField, nidField.item(i).getFirstChild().getNodeValue());}catch (Exception e) {flag=true;}
						if(flag){
							map.put(appKeys.idField," " );
							flag=false;
						}
						try{map.put(appKeys.nameField, nnameField.item(i).getFirstChild().getNodeValue());}catch (Exception e) {flag=true;}
						if(flag){
							map.put(appKeys.nameField," " );
							flag=false;
						}
						try{map.put(appKeys.parentIDField, nparentIDField.item(i).getFirstChild().getNodeValue());}catch (Exception e) {flag=true;}
						if(flag){
							map.put(appKeys.parentIDField," " );
							flag=false;
						}
						// Every map holds all five keys, since each lookup stores either the node
						// text or a space.
						myMap.add(map);
					}
		}
		catch(Exception e){  
			// Parse and XPath failures are only logged here; the caller cannot tell a failed call
			// from an empty result except by checking myMap.
			Log.i("Error:",e.toString()+"");   
			e.printStackTrace();
		}
	}
}
