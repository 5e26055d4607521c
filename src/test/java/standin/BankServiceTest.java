package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** The bank service stand-in, called the way the ServiceHttp clients call it and read the way they read it. */
public class BankServiceTest {

	private BankService service;
	private int status;
	private Document reply;
	private String op;

	@Before
	public void start() throws Exception {
		service = new BankService(0);
		service.start();
	}

	@After
	public void stop() {
		service.stop();
	}

	/** Posts the envelope the clients build (the common request fields, then the operation's) and parses the reply. */
	private void call(String operation, String... fields) throws Exception {
		op = operation;
		StringBuilder body = new StringBuilder("<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"><v:Header/><v:Body><"
				+ op + " xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\"><request><d:discardHistoryLoggingField>true</d:discardHistoryLoggingField><d:callIDField>100001</d:callIDField><d:cardNumberField>100001</d:cardNumberField><d:channelIDField>100001</d:channelIDField><d:customerNumberField>100000000001</d:customerNumberField><d:dateField>2026-12-10T10:00:00</d:dateField><d:deviceBrandField>android</d:deviceBrandField><d:deviceModelField>samsung</d:deviceModelField><d:deviceOSField>android</d:deviceOSField><d:deviceTypeField>phone</d:deviceTypeField><d:iPNoField>10.0.0.0</d:iPNoField><d:idField>10000001</d:idField><d:phoneNumberField></d:phoneNumberField><d:userCodeField>10000001</d:userCodeField>");
		for (int i = 0; i < fields.length; i += 2) {
			body.append("<d:").append(fields[i]).append('>').append(fields[i + 1]).append("</d:").append(fields[i]).append('>');
		}
		body.append("</request></").append(op).append("></v:Body></v:Envelope>");
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 35000);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(service.getUrl());
		httppost.setHeader("soapaction", "http://tempuri.org/ISharedAspects/" + op);
		httppost.setHeader("Content-Type", "text/xml; charset=utf-8");
		httppost.setEntity(new StringEntity(body.toString(), "UTF-8"));
		HttpResponse response = httpclient.execute(httppost);
		HttpEntity entity = response.getEntity();
		byte[] result = new byte[(int) entity.getContentLength()];
		new DataInputStream(entity.getContent()).readFully(result);
		httpclient.getConnectionManager().shutdown();
		status = response.getStatusLine().getStatusCode();
		reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(new String(result, "UTF-8"))));
	}

	/** The values at the client's path under the operation's Result. */
	private List<String> values(String path) throws Exception {
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().compile("/Envelope/Body/" + op + "Response/" + op + "Result/" + path).evaluate(reply, XPathConstants.NODESET);
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			values.add(nodes.item(i).getTextContent());
		}
		return values;
	}

	private String value(String path) throws Exception {
		List<String> values = values(path);
		assertEquals(path, 1, values.size());
		return values.get(0);
	}

	@Test
	public void branchesAndAtmsAreFilteredByTheBoxOrByPlaceAndText() throws Exception {
		call("GetBranchATMList", "admin7Field", "", "admin8Field", "", "admin9Field", "", "textField", "",
				"x1Field", "30.698", "x2Field", "30.708", "y1Field", "36.882", "y2Field", "36.892");
		assertEquals(List.of("Antalya Merkez Şubesi", "Kışla ATM", "Kalekapısı ATM"), values("branchATMListField/BranchATMInfo/nameField"));
		assertEquals(List.of("0", "1", "1"), values("branchATMListField/BranchATMInfo/p01Field"));

		call("GetBranchATMList", "admin7Field", "7", "admin8Field", "1157", "admin9Field", "", "textField", "LARA",
				"x1Field", "", "x2Field", "", "y1Field", "", "y2Field", "");
		assertEquals(List.of("Lara Şubesi", "Lara Çarşı ATM"), values("branchATMListField/BranchATMInfo/nameField"));
	}

	@Test
	public void loanInstalmentFollowsTheAnnuityFormulaWithTaxes() throws Exception {
		// 3.59 % a month raised by KKDF 15 % and BSMV 15 %: 10000 * r / (1 - (1 + r)^-12) with r = 4.667 %.
		call("CreditCalculate", "creditAmountField", "10000", "creditTypeField", "101", "gracePeriodField", "0",
				"insuranceCodeField", "H", "loanPeriodField", "1", "maturityPeriodField", "12", "paymentTypeField", "TL");
		assertEquals("1107.16", value("installmentAmountField"));
		assertEquals("12", value("installmentCountField"));
		assertEquals("13285.92", value("totalInstallmentAmountField"));
		assertEquals("01", value("transactionStatusField"));

		call("CreditCalculate", "creditAmountField", "500", "creditTypeField", "101", "gracePeriodField", "0",
				"insuranceCodeField", "H", "loanPeriodField", "1", "maturityPeriodField", "12", "paymentTypeField", "TL");
		assertEquals("", value("installmentAmountField"));
		assertEquals("02", value("transactionStatusField"));
	}

	@Test
	public void depositMaturityAmountIsSimpleInterestAtTheLookedUpRate() throws Exception {
		// TL, 1.001-25.000, 32-44 days: 39 %; 10000 * 39 * 32 / 36500 = 341.92.
		call("DepositInterestRateCalculateList", "accountTypeField", "0", "amountField", "10000", "currencyTypeField", "TL",
				"interestRateField", "0", "maturityDateCountField", "32");
		assertEquals("39.00", value("interestRateField"));
		assertEquals("10341.92", value("maturityFinishAmountField"));

		call("DepositInterestRateCalculateList", "accountTypeField", "0", "amountField", "10000", "currencyTypeField", "TL",
				"interestRateField", "0", "maturityDateCountField", "751");
		assertEquals("", value("maturityFinishAmountField"));
	}

	@Test
	public void signInAnswersTheStatusCodesAndIssuesAnActivationCode() throws Exception {
		String[][] cases = { { "100000000017", "0", "654321", "06" }, { "999999999999", "0", "123456", "02" },
				{ "100000000033", "1234567", "135791", "04" }, { "100000000041", "0", "111111", "12" },
				{ "100000000058", "0", "222222", "35" }, { "100000000017", "0", "123456", "01" } };
		for (String[] c : cases) {
			call("CustomerVerification", "customerCodeField", c[1], "customerIpNoField", "10.222.12.24", "infoField", c[2], "vakifNoField", c[0]);
			assertEquals(c[0], c[3], value("transactionStatusField"));
		}
		assertEquals("0532***4567", value("mobilePhoneNumberField"));
		assertEquals("1", value("keyFlagField"));

		String[] otp = { "customerCodeField", "0", "customerIpNoField", "10.222.12.24", "keyFlagField", "1", "keyInfoField", "000000",
				"passwordFlagField", "180", "vakifNoField", "100000000017" };
		call("OtpVerification", otp);
		assertEquals("07", value("transactionStatusField"));
		otp[7] = "482913";
		call("OtpVerification", otp);
		assertEquals("01", value("transactionStatusField"));
		assertNotNull(service.getActivationCode("100000000017"));
		assertEquals(service.getActivationCode("100000000017"), value("activationCodeField"));
		call("OtpVerification", otp);
		assertEquals("39", value("transactionStatusField"));
	}

	@Test
	public void anUnknownOperationGetsAFault() throws Exception {
		call("GetWeather");
		assertEquals(500, status);
		assertEquals(1, ((NodeList) XPathFactory.newInstance().newXPath().compile("/Envelope/Body/Fault/faultstring").evaluate(reply, XPathConstants.NODESET)).getLength());
	}
}
