package ServiceHttp;

import com.soltatec.helper.APPKeys;
import com.soltatec.helper.APPMethods;

public class serviceCommonStrings 
{

	public String StrdiscardHistoryLoggingField; 
	public String StrcallIDField; 
	public String StrcardNumberField; 
	public String StrchannelIDField; 
	public String StrcustomerNumberField;  
	public String StrdateField;
	public String StrdeviceBrandField; 
	public static String StrdeviceModelField = "samsung";
	public String StrdeviceTypeField; 
	public static String StrdeviceOSField = "android";

	public String StriPNoField; 
	public String StridField; 
	public static String StrphoneNumberField = "";
	public String StruserCodeField; 

	public static String strMaskPhoneNumber = "***";

	
	//Service informations
	public String StrHttp;
	public String StrSoapAction;
	public String StrConstType;
	
	public APPKeys k;
	public APPKeys appKeys = APPKeys.KEYS;
	
	int timeoutConnection;
	int timeoutSocket;
	
	public serviceCommonStrings()
	{
		StrdiscardHistoryLoggingField = "true";
		StrcallIDField = "100001";
		StrcardNumberField = "100001";
		StrchannelIDField = "100001";
		StrcustomerNumberField = "100000000001";
		StrdateField = APPMethods.strDateNowWithFormat();
		StrdeviceBrandField = "android";

		StrdeviceTypeField = "phone";
		StriPNoField = "10.0.0.0";
		StridField = "10000001";

		StruserCodeField = "10000001";
		
		
		StrHttp = System.getProperty("ralririx.bank.url", "https://mobilservis.bank.example/SharedAspects/Service.svc");
		StrSoapAction = "http://tempuri.org/ISharedAspects/";
		StrConstType = "text/xml; charset=utf-8";
		
		k = APPKeys.KEYS;
		
		this.timeoutConnection = 30000;
		this.timeoutSocket = 35000;
	}
	
	
}
