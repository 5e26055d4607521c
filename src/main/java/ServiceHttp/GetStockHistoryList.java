/*
 * Fetches the price history of one stock between StrstartDateField and StrendDateField from a SOAP
 * service and turns it into a list of amount and date maps. callWebService calls callSOAPServer to
 * post the GetStockHistoryList envelope, parses the reply, pairs each lastTransactionAmountField
 * with its outDateField by position and appends rows to myMap. Rows whose date is "0" are dropped,
 * and each Friday row is followed by two extra rows for the next two days carrying the Friday
 * amount. Callers may set StrinStockField before calling and should read myMap only after
 * callWebService returns.
 */
package ServiceHttp;

import android.util.Log;

import com.soltatec.helper.APPMethods;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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

public class GetStockHistoryList extends serviceCommonStrings{

	/**
	 * Both range bounds come from APPMethods helpers at construction time, so a long-lived
	 * instance keeps its original range.
	 */
	String StrendDateField = APPMethods.strDateNowWithFormat();
	/**
	 * Sent as inStockField; callers choose the stock by assigning this before callWebService,
	 * otherwise the initializer is used.
	 */
	public String StrinStockField = "GDKYOE";
	String StrstartDateField = APPMethods.strDateLastYearWithFormat();
	/**
	 * One map per kept row with keys lastTransactionAmountField and outDateField.
	 */
	public List<Map<String,String>> myMap;
	
	/**
	 * Sends the SOAP request to the web service.
	 * @return: Response of webservice
	 */
	private byte[] callSOAPServer(){  		
		byte[] result = null;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		
		//Connect to the web service
		HttpPost httppost = new HttpPost(StrHttp);
		// The URL and timeouts come from inherited settings, but the action and content type are
		// fixed here.
		httppost.setHeader("soapaction", "http://tempuri.org/ISharedAspects/GetStockHistoryList");
		httppost.setHeader("Content-Type", "text/xml; charset=utf-8");
		
        // The stock code and the two range bounds follow the common request fields.
        String req ="<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"><v:Header/><v:Body><GetStockHistoryList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\"><request><d:discardHistoryLoggingField>"+StrdiscardHistoryLoggingField+"</d:discardHistoryLoggingField><d:callIDField>"+StrcallIDField+"</d:callIDField>"+
        			"<d:cardNumberField>"+StrcardNumberField+"</d:cardNumberField>"+
        			"<d:channelIDField>"+StrchannelIDField+"</d:channelIDField>"+
		         	"<d:customerNumberField>"+StrcustomerNumberField+"</d:customerNumberField>"+    
	                 "<d:dateField>"+StrdateField+"</d:dateField>"+
	                 "<d:deviceBrandField>"+StrdeviceBrandField+"</d:deviceBrandField>"+
	                 "<d:deviceModelField>"+StrdeviceModelField+"</d:deviceModelField>"+
	                 "<d:deviceOSField>"+StrdeviceOSField+"</d:deviceOSField>"+
	                 "<d:deviceTypeField>"+StrdeviceTypeField+"</d:deviceTypeField>"+
	                 "<d:iPNoField>"+StriPNoField+"</d:iPNoField>"+
	                 "<d:idField>"+StridField+"</d:idField>"+
	                 "<d:phoneNumberField>"+StrphoneNumberField+"</d:phoneNumberField>"+
			         "<d:userCodeField>"+StruserCodeField+"</d:userCodeField>"+
			         "<d:endDateField>"+StrendDateField+"</d:endDateField>"+    
	                 "<d:inStockField>"+StrinStockField+"</d:inStockField>"+
	                 "<d:startDateField>"+StrstartDateField+"</d:startDateField></request></GetStockHistoryList></v:Body></v:Envelope>";    		
        
    		StringBuffer soap = new StringBuffer(); 
    				
    		soap.append(req);		
    				
    		// Any exception from encoding, sending or reading is caught below, leaving result
    		// null.
    		try{
    			// Set the body of the request
    			HttpEntity entity = new StringEntity(req.toString(), "UTF-8");			
    			httppost.setEntity(entity);
    			
    			// Execute request
    			HttpResponse response = httpclient.execute(httppost);
    			HttpEntity r_entity = response.getEntity();		
    			// Read response
    			if (r_entity != null) {
    				result = EntityUtils.toByteArray(r_entity);
    			}
    		}catch(Exception E){
    			Log.i("Exception While Connecting", E.getMessage() + "");
    			E.printStackTrace();
    		}
    		
    		// Runs on both paths, releasing the connections of this per-call client.
    		httpclient.getConnectionManager().shutdown();
    		
    		return result;
    	}
	
	/**
	 * Rebuilds myMap from a fresh response; a null response makes the String constructor throw,
	 * and the outer catch leaves myMap as it was.
	 */
	public void callWebService(){
		try{
			byte[] bytesOfResponse = callSOAPServer();
			String responseText = new String(bytesOfResponse, "UTF-8");
			String xml = responseText;

		    InputSource source = new InputSource(new StringReader(xml));
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    // Reject DTDs so the response cannot pull in external entities
		    try{
		    	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    }catch(ParserConfigurationException ex){
		    	// the parser does not know this feature
		    }
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    Document document = db.parse(source);

			XPath xpath = XPathFactory.newInstance().newXPath();
			
			// The two paths are read in parallel, pairing the i-th amount with the i-th date.
			String lastTransactionAmountField = "/Envelope/Body/GetStockHistoryListResponse/GetStockHistoryListResult/stockHistoryListField/StockHistoryInfo/lastTransactionAmountField";
			String outDateField = "/Envelope/Body/GetStockHistoryListResponse/GetStockHistoryListResult/stockHistoryListField/StockHistoryInfo/outDateField";
			
			NodeList nlastTransactionAmountField = (NodeList) xpath.compile(lastTransactionAmountField).evaluate(document, XPathConstants.NODESET);
			NodeList noutDateField = (NodeList) xpath.compile(outDateField).evaluate(document, XPathConstants.NODESET);
			
			// Replaced only after parsing and both lookups succeed, so earlier failures keep the
			// previous list.
			myMap = new ArrayList<Map<String, String>>();

			// These persist across iterations; strData holds the last amount read and is reused
			// for the weekend rows.
			Date d = null;
			String strData = "0";
			String strDate = "";
			for (int i = 0; i < nlastTransactionAmountField.getLength(); i++) {
				// Entries dated "0" are skipped entirely and add no row.
				if(!noutDateField.item(i).getFirstChild().getNodeValue().toString().equals("0")){
					Map<String, String> map = new HashMap<String, String>();
					boolean hasException = false;
					//Hisse Amount.
					try{
						strData = nlastTransactionAmountField.item(i).getFirstChild().getNodeValue();		
						map.put("lastTransactionAmountField", strData);
					}catch(Exception ex){
						hasException = true;
					}
					if(hasException){
						hasException = false;
						map.put("lastTransactionAmountField", " ");
					}
					
					try{
						strDate = noutDateField.item(i).getFirstChild().getNodeValue();	
						map.put("outDateField", strDate);
						SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
						// outDateField is read as yyyyMMdd: the eight digits are reshaped to
						// yyyy-MM-dd with a fixed time so SimpleDateFormat can parse it; the
						// quoted 'Z' is a literal, so the value is read in the device's default
						// time zone.
						String strDateHour = strDate.substring(0, 4) + "-" + strDate.substring(4, 6) + "-" + strDate.substring(6, 8) + "T09:27:37Z";
						d = sdf2.parse(strDateHour);
					}catch(Exception ex){
						// A date that is too short or does not parse is stored as a single space.
						map.put("outDateField", " ");
					}
					
					myMap.add(map);
						// After a Friday, add the two following days with the Friday's amount
						if(d.getDay() == 5){							
							Map<String, String> map2 = new HashMap<String, String>();
							Map<String, String> map3 = new HashMap<String, String>();
							
							SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
							Calendar c = Calendar.getInstance();
							String strDateHour = strDate.substring(0, 4) + "-" + strDate.substring(4, 6) + "-" + strDate.substring(6, 8) + "T09:27:37Z";
							c.setTime(sdf2.parse(strDateHour));
							// Calendar.add rolls over month and year ends; a Friday on the 30th of
							// a 30-day month gives rows for the 1st and 2nd of the next month.
							c.add(Calendar.DATE, 1);  // number of days to add
							strDate = sdf2.format(c.getTime());
							// Converts the formatted yyyy-MM-dd prefix back to yyyyMMdd by taking
							// characters 0 to 4, 5 to 7 and 8 to 10, matching the server's date
							// form.
							strDate = strDate.substring(0, 4) + strDate.substring(5, 7) + strDate.substring(8, 10);
							
							map2.put("lastTransactionAmountField", strData);
							map2.put("outDateField", strDate);
							myMap.add(map2);
							
							// Starts from the date just computed, so this row is Friday plus two
							// days.
							strDateHour = strDate.substring(0, 4) + "-" + strDate.substring(4, 6) + "-" + strDate.substring(6, 8) + "T09:27:37Z";
							c.setTime(sdf2.parse(strDateHour));
							c.add(Calendar.DATE, 1);  // number of days to add
							strDate = sdf2.format(c.getTime());
							strDate = strDate.substring(0, 4) + strDate.substring(5, 7) + strDate.substring(8, 10);
							
							map3.put("lastTransactionAmountField", strData);
							map3.put("outDateField", strDate);
							myMap.add(map3);
						}
				}
			}
			
		}catch(Exception e){ 
			// Failures are only logged; the method returns normally and myMap may be null or
			// unchanged.
			Log.i("Error:", e.toString() + "");
			e.printStackTrace();
		}
	}
}
