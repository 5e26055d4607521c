/*
 * Fetches a list of credit products from a SOAP service and publishes it as a shared list of
 * string maps. callWebService drives the flow: it calls callSOAPServer, which fills an envelope
 * from request fields inherited from serviceCommonStrings plus the two fields declared here, posts
 * it, and hands back the raw response bytes. Those bytes are parsed into a DOM, eleven XPath
 * queries each collect one kind of field across all CreditInfo entries, and a loop pairs them by
 * position into one map per entry. The result lands in HelpStaticHashMaps.myMapCreditList, so
 * callers read that static list after the blocking call instead of a return value.
 */
package ServiceHttp;

import android.util.Log;

import com.soltatec.helper.APPMethods;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Every request field except the two declared below is inherited from serviceCommonStrings and is
 * read at the moment the envelope is built.
 */
public class GetCreditList extends serviceCommonStrings{

    /**
     * Sent as-is in individualCorporateField; being public, a caller can overwrite it before
     * calling callWebService.
     */
    public String StrindividualCorporateField = "B";
    /**
     * Evaluated once when the object is constructed, so every request sent through the same
     * instance carries that construction time, not the time of sending.
     */
    public String StrtransactionTimeField = APPMethods.strDateNowWithFormat();




    /**
     * Posts the envelope and returns the whole response body as bytes, or null when the post
     * throws or the response carries no entity; failures are logged, never rethrown. A fresh
     * client is built on each call with the inherited connect and read timeouts.
     */
    private byte[] callSOAPServer() {
        byte[] strResponse = null;

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpPost httppost = new HttpPost(StrHttp);
        // The SOAP action header is the inherited prefix with the operation name appended, so it
        // changes if that prefix changes.
        httppost.setHeader("soapaction", StrSoapAction + "GetCreditList");
        httppost.setHeader("Content-Type", StrConstType);
        // Request envelope.
        String inputXML="" +
                "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<v:Header/>" +
                "<v:Body>" +
                "<GetCreditList xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\">" +
                "<request>" +
                "<d:discardHistoryLoggingField>" + StrdiscardHistoryLoggingField+ "</d:discardHistoryLoggingField>" +
                "<d:callIDField>" + StrcallIDField+ "</d:callIDField>" +
                "<d:cardNumberField>" + StrcardNumberField+ "</d:cardNumberField>" +
                "<d:channelIDField>" + StrchannelIDField+ "</d:channelIDField>" +
                "<d:customerNumberField>" + StrcustomerNumberField+ "</d:customerNumberField>" +
                "<d:dateField>" + StrdateField+ "</d:dateField>" +
                "<d:deviceBrandField>" + StrdeviceBrandField+ "</d:deviceBrandField>" +
                "<d:deviceModelField>" + StrdeviceModelField+ "</d:deviceModelField>" +
                "<d:deviceOSField>" + StrdeviceOSField+ "</d:deviceOSField>" +
                "<d:deviceTypeField>" + StrdeviceTypeField+ "</d:deviceTypeField>" +
                "<d:iPNoField>" + StriPNoField+ "</d:iPNoField>" +
                "<d:idField>" + StridField+ "</d:idField>" +
                "<d:phoneNumberField>" + StrphoneNumberField+ "</d:phoneNumberField>" +
                "<d:userCodeField>" + StruserCodeField+ "</d:userCodeField>" +
                "<d:individualCorporateField>" + StrindividualCorporateField+ "</d:individualCorporateField>" +
                "<d:transactionTimeField>" + StrtransactionTimeField+ "</d:transactionTimeField>" +
                "</request>" +
                "</GetCreditList>" +
                "</v:Body>" +
                "</v:Envelope>";

        StringBuffer strBuffer = new StringBuffer();
        // The buffer ends up holding exactly inputXML, since the leading append adds nothing.
        strBuffer.append("").append(inputXML);


        try {
            // The body is encoded as UTF-8, the same charset callWebService uses to decode the
            // reply.
            HttpEntity entity = new StringEntity(strBuffer.toString(), "UTF-8");
            httppost.setEntity(entity);
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity rentity = response.getEntity();
            // Read the contents of the entity into a byte array.
            if (rentity != null) {
                // The entire body is read into memory here, so the client can be shut down before
                // parsing begins.
                strResponse = EntityUtils.toByteArray(rentity);
            }

        } catch (Exception e) {
            // Swallowing the exception leaves strResponse null, which is what the caller receives.
            Log.i("Exception While Connecting", "" + e.getMessage());
            e.printStackTrace();
        }
        // Runs after both success and a caught failure, releasing the connections of a client that
        // is never reused.
        httpclient.getConnectionManager().shutdown();
        return strResponse;

    }

    /**
     * Runs one request-and-parse cycle and replaces the shared credit list; nothing is returned
     * and errors are only logged.
     */
    public void callWebService() {
        try {

            // If callSOAPServer returned null, this constructor throws, the outer catch logs it,
            // and myMapCreditList keeps its previous contents because it is only replaced further
            // down.
            String xmlString = new String(callSOAPServer(), "UTF-8");
            InputSource inputSource = new InputSource(new StringReader(xmlString));

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refuse DOCTYPE declarations where the parser supports it, so no external entities are resolved.
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Reached only when the factory rejects the feature; parsing then proceeds with
                // entity reference expansion turned off instead.
                dbf.setExpandEntityReferences(false);
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inputSource);

            // Each expression selects one child field of every CreditInfo element, in document
            // order, so all eleven lists are meant to line up entry by entry.
            XPath xpathCreditType = XPathFactory.newInstance().newXPath();
            String expressionCreditType = "/Envelope/Body/GetCreditListResponse/GetCreditListResult/creditListField/CreditInfo/creditTypeField";

            XPath xpathCreditName = XPathFactory.newInstance().newXPath();
            String expressionCreditName = "/Envelope/Body/GetCreditListResponse/GetCreditListResult/creditListField/CreditInfo/creditNameField";

            XPath xpathInsuranceFlag = XPathFactory.newInstance().newXPath();
            String expressionInsuranceFlag = "/Envelope/Body/GetCreditListResponse/GetCreditListResult/creditListField/CreditInfo/insuranceFlagField";

            XPath xpathLoanPeriod = XPathFactory.newInstance().newXPath();
            String expressionLoanPeriod = "/Envelope/Body/GetCreditListResponse/GetCreditListResult/creditListField/CreditInfo/loanPeriodField";

            XPath xpathMaturityPeriodBottom = XPathFactory.newInstance().newXPath();
            String expressionMaturityPeriodBottom = "/Envelope/Body/GetCreditListResponse/GetCreditListResult/creditListField/CreditInfo/maturityPeriodBottomField";

            XPath xpathMaturityPeriodTop = XPathFactory.newInstance().newXPath();
            String expressionMaturityPeriodTop = "/Envelope/Body/GetCreditListResponse/GetCreditListResult/creditListField/CreditInfo/maturityPeriodTopField";

            XPath xpathMaxCreditAmount = XPathFactory.newInstance().newXPath();
            String expressionMaxCreditAmount = "/Envelope/Body/GetCreditListResponse/GetCreditListResult/creditListField/CreditInfo/maxCreditAmountField";

            XPath xpathMaxGracePeriod = XPathFactory.newInstance().newXPath();
            String expressionMaxGracePeriod = "/Envelope/Body/GetCreditListResponse/GetCreditListResult/creditListField/CreditInfo/maxGracePeriodField";

            XPath xpathPaymentType = XPathFactory.newInstance().newXPath();
            String expressionPaymentType = "/Envelope/Body/GetCreditListResponse/GetCreditListResult/creditListField/CreditInfo/paymentTypeField";

            XPath xpathMinCreditAmount = XPathFactory.newInstance().newXPath();
            String expressionMinCreditAmount = "/Envelope/Body/GetCreditListResponse/GetCreditListResult/creditListField/CreditInfo/minCreditAmountField";

            XPath xpathInstalmentPeriod = XPathFactory.newInstance().newXPath();
            String expressionInstalmentPeriod = "/Envelope/Body/GetCreditListResponse/GetCreditListResult/creditListField/CreditInfo/instalmentPeriodField";

            // Evaluating as a node set means an expression that matches nothing yields an empty
            // list rather than null, so later item(i) calls return null instead of failing here.
            NodeList nCredit_type = (NodeList) xpathCreditType.compile(expressionCreditType).evaluate(doc, XPathConstants.NODESET);
            NodeList nCredit_name = (NodeList) xpathCreditName.compile(expressionCreditName).evaluate(doc, XPathConstants.NODESET);
            NodeList nInsuranceFlag = (NodeList) xpathInsuranceFlag.compile(expressionInsuranceFlag).evaluate(doc, XPathConstants.NODESET);
            NodeList nLoanPeriod = (NodeList) xpathLoanPeriod.compile(expressionLoanPeriod).evaluate(doc, XPathConstants.NODESET);
            NodeList nMatPerBot = (NodeList) xpathMaturityPeriodBottom.compile(expressionMaturityPeriodBottom).evaluate(doc, XPathConstants.NODESET);
            NodeList nMatPerTop = (NodeList) xpathMaturityPeriodTop.compile(expressionMaturityPeriodTop).evaluate(doc, XPathConstants.NODESET);
            NodeList nMaxCreAmt = (NodeList) xpathMaxCreditAmount.compile(expressionMaxCreditAmount).evaluate(doc, XPathConstants.NODESET);
            NodeList nMaxGraperi = (NodeList) xpathMaxGracePeriod.compile(expressionMaxGracePeriod).evaluate(doc, XPathConstants.NODESET);
            NodeList nPaymentType = (NodeList) xpathPaymentType.compile(expressionPaymentType).evaluate(doc, XPathConstants.NODESET);
            NodeList nMinCredAmt = (NodeList) xpathMinCreditAmount.compile(expressionMinCreditAmount).evaluate(doc, XPathConstants.NODESET);
            NodeList InstallmentPeriod = (NodeList) xpathInstalmentPeriod.compile(expressionInstalmentPeriod).evaluate(doc, XPathConstants.NODESET);


            // Replaced before the loop, so a response with no creditTypeField nodes leaves an
            // empty list rather than stale entries from an earlier call.
            HelpStaticHashMaps.myMapCreditList = new ArrayList<Map<String, String>>();

            // Missing values are stored as a single space.
            for (int i = 0; i < nCredit_type.getLength(); i++) {

                // The number of maps equals the number of creditTypeField nodes, and the i-th node
                // of every other list is paired with it purely by position. A shorter list makes
                // item(i) return null and the call throw; likewise an empty element has no first
                // child. In both cases the catch stores a single space, so with three credit types
                // and two instalment periods, the third map gets " " under "string".
                Map<String, String> myMap = new HashMap<String, String>();
                try {
                    // The instalment period is stored under the literal key "string" rather than
                    // an appKeys constant, so readers of the map must look it up by that exact
                    // text.
                    myMap.put("string", InstallmentPeriod.item(i).getFirstChild().getNodeValue());
                } catch (Exception e) {
                    myMap.put("string", " ");
                }
                try {
                    myMap.put(appKeys.creditTypeField, nCredit_type.item(i).getFirstChild().getNodeValue());
                } catch (Exception e) {
                    myMap.put(appKeys.creditTypeField, " ");
                }
                try {
                    myMap.put(appKeys.creditTypeNameField, nCredit_name.item(i).getFirstChild().getNodeValue());
                } catch (Exception e) {
                    myMap.put(appKeys.creditTypeNameField, " ");
                }
                try {
                    myMap.put(appKeys.insuranceFlagField, nInsuranceFlag.item(i).getFirstChild().getNodeValue());
                } catch (Exception e) {
                    myMap.put(appKeys.insuranceFlagField, " ");
                }
                try {
                    myMap.put(appKeys.loanPeriodField, nLoanPeriod.item(i).getFirstChild().getNodeValue());
                } catch (Exception e) {
                    myMap.put(appKeys.loanPeriodField, " ");
                }
                try {
                    myMap.put(appKeys.maturityPeriodBottomField, nMatPerBot.item(i).getFirstChild().getNodeValue());
                } catch (Exception e) {
                    myMap.put(appKeys.maturityPeriodBottomField, " ");
                }
                try {
                    myMap.put(appKeys.maturityPeriodTopField, nMatPerTop.item(i).getFirstChild().getNodeValue());
                } catch (Exception e) {
                    myMap.put(appKeys.maturityPeriodTopField, " ");
                }
                try {
                    myMap.put(appKeys.maxCreditAmountField, nMaxCreAmt.item(i).getFirstChild().getNodeValue());
                } catch (Exception e) {
                    myMap.put(appKeys.maxCreditAmountField, " ");
                }
                try {
                    myMap.put(appKeys.maxGracePeriodField, nMaxGraperi.item(i).getFirstChild().getNodeValue());
                } catch (Exception e) {
                    myMap.put(appKeys.maxGracePeriodField, " ");
                }
                try {
                    myMap.put(appKeys.paymentTypeField, nPaymentType.item(i).getFirstChild().getNodeValue());
                } catch (Exception e) {
                    myMap.put(appKeys.paymentTypeField, " ");
                }
                try {
                    myMap.put(appKeys.minCreditAmountField, nMinCredAmt.item(i).getFirstChild().getNodeValue());
                } catch (Exception e) {
                    myMap.put(appKeys.minCreditAmountField, " ");
                }
                // Maps are appended in the order of the creditTypeField nodes, which is document
                // order.
                HelpStaticHashMaps.myMapCreditList.add(myMap);
            }

        } catch (Exception e) {
            // Decoding, parsing and XPath failures all end here and the method returns normally,
            // so a caller can only judge the outcome by inspecting the shared list.
            Log.i("Error:", "" + e.toString());
            e.printStackTrace();
        }

    }

}
