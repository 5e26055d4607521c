// Stands in for the bank's SOAP service (the ServiceHttp clients' Service.svc), which can't be had here.
// It answers each operation from the invented data in stubs/data/bank.xml; nothing in it is canned.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A small HTTP server on 127.0.0.1 answering the SOAP operations of the ServiceHttp clients in the
 * shape they read: a WCF-style envelope whose unqualified element names match the clients' XPath,
 * every row holding every element, sent with Content-Length (or in chunks, see chunked). POST
 * carries the SOAP calls (the operation is the soapaction header's last part); GET /images/NAME
 * serves the campaign images.
 * An unknown operation or a request that doesn't parse gets a SOAP fault with HTTP 500.
 */
public class BankService {

	public static final String PATH = "/SharedAspects/Service.svc";
	private static final String DATA = "stubs/data/bank.xml";
	private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final Locale TR = new Locale("tr", "TR");

	private final HttpServer server;
	private final File images;
	private final Map<String, List<Map<String, String>>> data = new HashMap<String, List<Map<String, String>>>();
	/** Customer number to the time (ms) the second factor was asked for, and to the activation code issued. */
	private final Map<String, Long> challenges = new ConcurrentHashMap<String, Long>();
	private final Map<String, String> activationCodes = new ConcurrentHashMap<String, String>();
	private final Map<String, Long> activationCodeTimes = new ConcurrentHashMap<String, Long>();
	private final SecureRandom random = new SecureRandom();
	/** Whether SOAP replies go out in chunks, with no Content-Length, as a streaming server sends them. */
	public volatile boolean chunked;

	/** The server on the given port (0: a free one) with the data file that ships with it. */
	public BankService(int port) throws IOException {
		this(port, new File(DATA));
	}

	public BankService(int port, File dataFile) throws IOException {
		load(dataFile);
		images = new File(dataFile.getParentFile(), "images");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	/** The address the clients post to, e.g. http://127.0.0.1:8080/SharedAspects/Service.svc. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The activation code OtpVerification last issued to this customer number, or null. */
	public String getActivationCode(String customerNumber) {
		return activationCodes.get(customerNumber);
	}

	/** When (ms) that activation code was issued, or 0. */
	public long getActivationCodeTime(String customerNumber) {
		Long time = activationCodeTimes.get(customerNumber);
		return time == null ? 0 : time;
	}

	/** Runs the stand-in by hand: [port, default 8080] [data file, default stubs/data/bank.xml]. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		BankService service = new BankService(port, new File(args.length > 1 ? args[1] : DATA));
		service.start();
		System.out.println("Bank service stand-in at " + service.getUrl());
		System.out.println("Point the app at it with -Dralririx.bank.url=" + service.getUrl());
	}

	// ---- data ----

	private void load(File file) throws IOException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new IOException("can't read " + file, e);
		}
		NodeList all = doc.getDocumentElement().getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element element = (Element) all.item(i);
			String tag = element.getTagName();
			if ((tag.startsWith("fee") && !tag.equals("fee")) || tag.endsWith("Field")) {
				continue;
			}
			Map<String, String> row = new LinkedHashMap<String, String>();
			NamedNodeMap attributes = element.getAttributes();
			for (int a = 0; a < attributes.getLength(); a++) {
				row.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue().trim());
			}
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element) {
					row.put(child.getNodeName(), child.getTextContent().trim());
				}
			}
			if (tag.equals("fee")) {
				Element channel = (Element) element.getParentNode();
				Element transaction = (Element) channel.getParentNode();
				row.put("channelNameField", channel.getAttribute("name"));
				row.put("transactionNameField", transaction.getAttribute("name"));
				row.put("transactionGroupNameField", ((Element) transaction.getParentNode()).getAttribute("name"));
			}
			rows(tag).add(row);
		}
	}

	private List<Map<String, String>> rows(String tag) {
		List<Map<String, String>> list = data.get(tag);
		if (list == null) {
			list = new ArrayList<Map<String, String>>();
			data.put(tag, list);
		}
		return list;
	}

	// ---- HTTP and SOAP ----

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (exchange.getRequestMethod().equals("GET")) {
				serveImage(exchange);
				return;
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			String action = exchange.getRequestHeaders().getFirst("soapaction");
			String op = action == null ? "" : action.replace("\"", "");
			op = op.substring(op.lastIndexOf('/') + 1);
			Request request;
			try {
				request = new Request(body);
			} catch (Exception e) {
				send(exchange, 500, fault("s:Client", "The request could not be read: " + e.getMessage()));
				return;
			}
			if (op.isEmpty()) {
				op = request.operation;
			}
			Reply reply = new Reply();
			if (!answer(op, request, reply)) {
				send(exchange, 500, fault("s:Client", "Unknown operation " + op));
				return;
			}
			send(exchange, 200, reply.envelope(op));
		} catch (RuntimeException e) {
			send(exchange, 500, fault("s:Server", String.valueOf(e)));
		} finally {
			exchange.close();
		}
	}

	private void serveImage(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(images, path.substring(path.lastIndexOf('/') + 1));
		if (!path.startsWith("/images/") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private void send(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, chunked ? 0 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String fault(String code, String text) {
		return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault><faultcode>" + code
				+ "</faultcode><faultstring xml:lang=\"en-US\">" + escape(text)
				+ "</faultstring></s:Fault></s:Body></s:Envelope>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The fields of a request envelope by their unprefixed names, all values in document order. */
	private static final class Request {
		final Map<String, List<String>> fields = new HashMap<String, List<String>>();
		String operation = "";

		Request(byte[] body) throws Exception {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
			NodeList all = doc.getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				Element element = (Element) all.item(i);
				String name = element.getTagName().substring(element.getTagName().indexOf(':') + 1);
				if (element.getParentNode().getNodeName().endsWith("Body")) {
					operation = name;
				}
				List<String> values = fields.get(name);
				if (values == null) {
					values = new ArrayList<String>();
					fields.put(name, values);
				}
				values.add(element.getTextContent().trim());
			}
		}

		/** The first value of the field, or "" when it isn't sent. */
		String get(String name) {
			List<String> values = fields.get(name);
			return values == null ? "" : values.get(0);
		}

		List<String> all(String name) {
			List<String> values = fields.get(name);
			return values == null ? Collections.<String>emptyList() : values;
		}
	}

	/** The Result part of a reply; the status goes last. */
	private static final class Reply {
		final StringBuilder xml = new StringBuilder();
		String status = "01";
		String message = "";

		void list(String listName, String rowName, List<Map<String, String>> rows, String... fields) {
			xml.append("<a:").append(listName).append('>');
			for (Map<String, String> row : rows) {
				xml.append("<a:").append(rowName).append('>');
				for (String field : fields) {
					value(field, row.get(field));
				}
				xml.append("</a:").append(rowName).append('>');
			}
			xml.append("</a:").append(listName).append('>');
		}

		void value(String name, String value) {
			if (value == null || value.isEmpty()) {
				xml.append("<a:").append(name).append("/>");
			} else {
				xml.append("<a:").append(name).append('>').append(escape(value)).append("</a:").append(name).append('>');
			}
		}

		void fail(String status, String message) {
			this.status = status;
			this.message = message;
		}

		String envelope(String op) {
			value("transactionMessageField", message);
			value("transactionStatusField", status);
			return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><" + op
					+ "Response xmlns=\"http://tempuri.org/\"><" + op
					+ "Result xmlns:a=\"http://schemas.datacontract.org/2004/07/VeriBranch.Common.MessageDefinitions\""
					+ " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" + xml + "</" + op + "Result></" + op
					+ "Response></s:Body></s:Envelope>";
		}
	}

	// ---- the operations ----

	private boolean answer(String op, Request q, Reply r) {
		switch (op) {
		case "GetProductCampaignListForMainMenu":
			r.list("productCampaignByMainMenuListField", "ProductCampaignInfo",
					campaigns(q.get("productTypeField"), null, null, q.get("activeField")),
					"createByField", "cultureField", "createDateField", "deviceTypeField", "endDateField",
					"highImagePathField", "idField", "ipField", "lightImagePathField", "normalImagePathField",
					"productDescriptionField", "productDetailField", "productDetailImagePathField", "productIdField",
					"productNameField", "productSubIdField", "productTypeField", "startDateField");
			return true;
		case "GetProductCampaignList":
			r.list("productCampaignListField", "ProductCampaignInfo",
					campaigns(q.get("productTypeField"), or(q.get("productIDField"), q.get("productIdField")),
							or(q.get("productSubIDField"), q.get("productSubIdField")), q.get("activeField")),
					"createByField", "cultureField", "createDateField", "deviceTypeField", "endDateField",
					"highImagePathField", "idField", "ipField", "isShowField", "lightImagePathField",
					"normalImagePathField", "productDescriptionField", "productDetailField",
					"productDetailImagePathField", "productNameField");
			return true;
		case "GetProductCampaignNameList": {
			List<Map<String, String>> names = new ArrayList<Map<String, String>>();
			for (Map<String, String> product : names("product", q)) {
				Map<String, String> row = new HashMap<String, String>(product);
				row.put("idField", product.get("productIdField"));
				row.put("cultureField", "tr-TR");
				names.add(row);
			}
			r.list("productCampaignNameListField", "ProductCampaignNameInfo", names, "createByField", "cultureField",
					"createDateField", "idField", "ipField", "nameField", "productIdField", "productTypeIdField");
			return true;
		}
		case "GetProductCampaignNameListNew": {
			String[] fields = { "nameField", "productTypeIdField", "productIdField", "productSubIdField" };
			r.list("productTypeNameListField", "ProductCampaignNameInfo", names("productType", q), fields);
			r.list("productNameListField", "ProductCampaignNameInfo", names("product", q), fields);
			r.list("productSubNameListField", "ProductCampaignNameInfo", names("subProduct", q), fields);
			return true;
		}
		case "GetFxRateList":
			fxRates(q, r);
			return true;
		case "GetDetailGoldList":
			detailGold(q, r);
			return true;
		case "GetGoldList": {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (Map<String, String> gold : matching("gold", "goldTypeField", q.get("goldTypeField"))) {
				Map<String, String> row = new HashMap<String, String>(gold);
				row.put("buyAmountField", gold.get("lastBuyAmountField"));
				row.put("sellAmountField", gold.get("lastSellAmountField"));
				list.add(row);
			}
			r.list("goldListField", "GoldInfo", list, "buyAmountField", "goldTypeField", "sellAmountField");
			return true;
		}
		case "GetFundList":
			r.list("fundListField", "FundInfo", matching("fund", "fundTypeField", q.get("fundTypeField")),
					"buyAmountField", "fundTypeField", "sellAmountField");
			return true;
		case "GetCreditList":
			r.list("creditListField", "CreditInfo", matching("credit", "segment", q.get("individualCorporateField")),
					"creditTypeField", "creditNameField", "insuranceFlagField", "loanPeriodField",
					"maturityPeriodBottomField", "maturityPeriodTopField", "maxCreditAmountField", "maxGracePeriodField",
					"paymentTypeField", "minCreditAmountField", "instalmentPeriodField");
			return true;
		case "CreditCalculate":
			creditCalculate(q, r);
			return true;
		case "GetDepositInterestRateListNew":
			depositRates(q, r);
			return true;
		case "DepositInterestRateCalculateList":
			depositCalculate(q, r);
			return true;
		case "GetRepoInterestRateList":
			repoRates(q, r);
			return true;
		case "GetStockNameList":
			stockNames(r);
			return true;
		case "GetStockBistList":
			stockBist(q, r);
			return true;
		case "GetStockList":
			stockList(q, r);
			return true;
		case "GetStockHistoryList":
			stockHistory(q, r);
			return true;
		case "GetTreasuryBillInterestRateList":
			treasuryBills(q, r);
			return true;
		case "GetEuroBondList":
			euroBonds(q, r);
			return true;
		case "GetCityList":
			r.list("cityListField", "PointInfo", rows("city"), "coordinate_XField", "coordinate_YField", "idField",
					"nameField", "parentIDField");
			return true;
		case "GetCountyList":
			r.list("countyListField", "PointInfo", matching("county", "parentIDField", q.get("parentIDField")),
					"coordinate_XField", "coordinate_YField", "idField", "nameField", "parentIDField");
			return true;
		case "GetDistrictList":
			r.list("districtListField", "PointInfo", matching("district", "parentIDField", q.get("parentIDField")),
					"coordinate_XField", "coordinate_YField", "idField", "nameField", "parentIDField");
			return true;
		case "GetBranchATMList":
			r.list("branchATMListField", "BranchATMInfo", branches(q), "activeField", "addressField", "admin7Field",
					"admin8Field", "admin9Field", "faxField", "idField", "latitudeField", "longitudeField", "nameField",
					"p01Field", "p02Field", "p09Field", "p10Field", "p11Field", "p12Field", "telephoneField");
			return true;
		case "GetProductServicePaymentList":
			r.list("productServicePaymentListField", "ProductServicePaymentInfo", rows("fee"),
					"transactionGroupNameField", "transactionNameField", "channelNameField", "expenseNameField",
					"minimumAmountField", "minimumRateField", "maximumAmountField", "maximumRateField",
					"descriptionField", "updateDateField", "unitCurrencyNameField");
			return true;
		case "CustomerVerification":
			customerVerification(q, r);
			return true;
		case "OtpVerification":
			otpVerification(q, r);
			return true;
		case "OtpUpdate":
			otpUpdate(q, r);
			return true;
		default:
			return false;
		}
	}

	/** Rows of the tag whose key equals the value; an empty value keeps them all. */
	private List<Map<String, String>> matching(String tag, String key, String value) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : rows(tag)) {
			if (value.isEmpty() || value.equalsIgnoreCase(row.get(key))) {
				list.add(row);
			}
		}
		return list;
	}

	/** Rows of the tag whose key equals the value; none for an empty value. */
	private List<Map<String, String>> withKey(String tag, String key, String value) {
		return value.isEmpty() ? Collections.<Map<String, String>>emptyList() : matching(tag, key, value);
	}

	private static String or(String first, String second) {
		return first.isEmpty() ? second : first;
	}

	/** "0" or empty: any. */
	private static boolean any(String value) {
		return value.isEmpty() || value.equals("0");
	}

	// -- campaigns

	/** Campaigns of the product type, product and sub-product (null: any), the active ones when active is "1". */
	private List<Map<String, String>> campaigns(String type, String product, String sub, String active) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		String images = getUrl().substring(0, getUrl().length() - PATH.length()) + "/images/";
		for (Map<String, String> campaign : rows("campaign")) {
			if (!type.equals(campaign.get("productTypeField"))
					|| product != null && !product.equals(campaign.get("productIdField"))
					|| sub != null && !sub.equals(campaign.get("productSubIdField"))
					|| active.equals("1") && !active.equals(campaign.get("activeField"))) {
				continue;
			}
			Map<String, String> row = new HashMap<String, String>(campaign);
			String image = images + campaign.get("image");
			row.put("lightImagePathField", image);
			row.put("normalImagePathField", image);
			row.put("highImagePathField", image);
			row.put("productDetailImagePathField", image);
			list.add(row);
		}
		return list;
	}

	/** Product names of one level for the asked product type and product ("0": any). */
	private List<Map<String, String>> names(String level, Request q) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		String type = q.get("productTypeField");
		String product = q.get("productIdField");
		for (Map<String, String> row : rows(level)) {
			if ((any(type) || type.equals(row.get("productTypeIdField")))
					&& (any(product) || level.equals("productType") || product.equals(row.get("productIdField")))) {
				list.add(row);
			}
		}
		return list;
	}

	// -- markets

	private void fxRates(Request q, Reply r) {
		BigDecimal usd = null;
		for (Map<String, String> fx : rows("fx")) {
			if (fx.get("fxTypeField").equals("USD")) {
				usd = mid(fx);
			}
		}
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> fx : matching("fx", "fxTypeField", q.get("currencyTypeField"))) {
			Map<String, String> row = new HashMap<String, String>(fx);
			row.put("crossCurrencyField", usd == null ? "" : plain(mid(fx).divide(usd, 6, RoundingMode.HALF_UP)));
			list.add(row);
		}
		r.list("fxRateListField", "FxRateInfo", list, "crossCurrencyField", "fxBuyField", "fxSellField", "fxTypeField");
	}

	private static BigDecimal mid(Map<String, String> fx) {
		return number(fx.get("fxBuyField")).add(number(fx.get("fxSellField"))).divide(BigDecimal.valueOf(2));
	}

	private void detailGold(Request q, Reply r) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> gold : matching("gold", "goldTypeField", q.get("goldTypeField"))) {
			Map<String, String> row = new HashMap<String, String>(gold);
			row.put("changeBuyField", percent(number(gold.get("lastBuyAmountField")), number(gold.get("buyBeforeClosingField"))));
			row.put("changeSellField", percent(number(gold.get("lastSellAmountField")), number(gold.get("sellBeforeClosingField"))));
			list.add(row);
		}
		r.list("detailGoldListField", "DetailGoldInfo", list, "buyBeforeClosingField", "buyBottomField", "buyTopField",
				"changeBuyField", "changeSellField", "goldNameField", "goldTypeField", "lastBuyAmountField",
				"lastSellAmountField", "sellBeforeClosingField", "sellBottomField", "sellTopField");
	}

	/** The change from before to now in %, two decimals. */
	private static String percent(BigDecimal now, BigDecimal before) {
		return plain(now.subtract(before).multiply(BigDecimal.valueOf(100)).divide(before, 2, RoundingMode.HALF_UP));
	}

	private void treasuryBills(Request q, Reply r) {
		LocalDate day = date(q.get("transactionDateField"));
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> bill : matching("bill", "bondNumberField", q.get("bondNumberField"))) {
			LocalDate end = LocalDate.parse(bill.get("maturityEndField"));
			long days = ChronoUnit.DAYS.between(day, end);
			if (days <= 0) {
				continue;
			}
			Map<String, String> row = new HashMap<String, String>(bill);
			row.put("buyUnitField", discountPrice(number(bill.get("buyInterestField")), days));
			row.put("sellUnitField", discountPrice(number(bill.get("sellInterestField")), days));
			row.put("maturityEndField", end + "T00:00:00");
			list.add(row);
		}
		r.list("treasuryBillInterestRateListField", "TreasuryBillInterestRateInfo", list, "bondNumberField",
				"bondTypeField", "buyInterestField", "buyUnitField", "sellInterestField", "sellUnitField",
				"maturityEndField");
	}

	/** Price of 100 TL due in days at the yearly simple rate: 100 / (1 + rate * days / 36500). */
	private static String discountPrice(BigDecimal rate, long days) {
		BigDecimal factor = BigDecimal.ONE.add(rate.multiply(BigDecimal.valueOf(days)).divide(BigDecimal.valueOf(36500), MathContext.DECIMAL64));
		return plain(BigDecimal.valueOf(100).divide(factor, 4, RoundingMode.HALF_UP));
	}

	private void euroBonds(Request q, Reply r) {
		List<Map<String, String>> asked = matching("eurobond", "outIsinField", q.get("outIsinField"));
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		boolean notSalable = false;
		for (Map<String, String> bond : asked) {
			if (!bond.get("status").equals("01")) {
				notSalable = true;
			} else if (!bond.get("buyAmountField").isEmpty() && !bond.get("sellAmountField").isEmpty()) {
				Map<String, String> row = new HashMap<String, String>(bond);
				row.put("periodEndField", bond.get("periodEndField") + "T00:00:00");
				list.add(row);
			}
		}
		r.list("euroBondListField", "EuroBondInfo", list, "buyAmountField", "currenyTypeField", "outIsinField",
				"sellAmountField", "periodEndField");
		if (list.isEmpty()) {
			if (notSalable) {
				r.fail("02", "Eurobonds are not salable");
			} else {
				r.fail("00", "Prices have not been determined");
			}
		}
	}

	// -- stocks

	/** The closing prices of a stock, oldest first, and the trading day of each. */
	private static final class Closes {
		final BigDecimal[] prices;
		final LocalDate[] days;

		Closes(Map<String, String> stock) {
			String[] parts = stock.get("closes").trim().split("\\s+");
			prices = new BigDecimal[parts.length];
			days = new LocalDate[parts.length];
			LocalDate day = tradingDayOnOrBefore(LocalDate.now());
			for (int i = parts.length - 1; i >= 0; i--) {
				prices[i] = new BigDecimal(parts[i]);
				days[i] = day;
				day = tradingDayOnOrBefore(day.minusDays(1));
			}
		}

		/** The index of the last trading day on or before the date, -1 if none. */
		int indexOn(LocalDate date) {
			int index = -1;
			for (int i = 0; i < days.length && !days[i].isAfter(date); i++) {
				index = i;
			}
			return index;
		}

		String change(int i) {
			return percent(prices[i], prices[i - 1]);
		}
	}

	private static LocalDate tradingDayOnOrBefore(LocalDate day) {
		while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
			day = day.minusDays(1);
		}
		return day;
	}

	private void stockNames(Reply r) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> stock : rows("stock")) {
			Closes closes = new Closes(stock);
			int last = closes.prices.length - 1;
			Map<String, String> row = new HashMap<String, String>();
			row.put("stockCodeField", stock.get("code"));
			row.put("outDegisimField", comma(closes.change(last)));
			row.put("seansCodeField", comma(plain(closes.prices[last])));
			list.add(row);
		}
		r.list("mobileStockField", "MobileStock", list, "stockCodeField", "outDegisimField", "seansCodeField");
	}

	private void stockBist(Request q, Reply r) {
		LocalDate day = date(q.get("transactionDateField"));
		Map<String, List<Map<String, String>>> lists = new LinkedHashMap<String, List<Map<String, String>>>();
		for (String name : new String[] { "stockDownField", "stockUpField", "warrantDownField", "warrantUpField" }) {
			lists.put(name, new ArrayList<Map<String, String>>());
		}
		for (Map<String, String> stock : rows("stock")) {
			Closes closes = new Closes(stock);
			int i = closes.indexOn(day);
			if (i < 1) {
				continue;
			}
			int sign = closes.prices[i].compareTo(closes.prices[i - 1]);
			if (sign == 0) {
				continue;
			}
			Map<String, String> row = new HashMap<String, String>();
			row.put("stockField", stock.get("code"));
			row.put("percentField", closes.change(i));
			row.put("sessionField", comma(plain(closes.prices[i])));
			lists.get(stock.get("kind") + (sign > 0 ? "UpField" : "DownField")).add(row);
		}
		for (Map.Entry<String, List<Map<String, String>>> entry : lists.entrySet()) {
			Comparator<Map<String, String>> byChange = Comparator.comparing(row -> new BigDecimal(row.get("percentField")));
			entry.getValue().sort(entry.getKey().endsWith("UpField") ? byChange.reversed() : byChange);
			r.list(entry.getKey(), "StockBISTInfo", entry.getValue(), "percentField", "sessionField", "stockField");
		}
	}

	private void stockList(Request q, Reply r) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (String code : q.all("stockCodeField")) {
			for (Map<String, String> stock : withKey("stock", "code", code)) {
				Closes closes = new Closes(stock);
				int i = closes.prices.length - 1;
				BigDecimal last = closes.prices[i];
				BigDecimal previous = closes.prices[i - 1];
				Map<String, String> row = new HashMap<String, String>(stock);
				row.put("stockField", stock.get("code"));
				row.put("lastTransactionField", plain(last));
				row.put("closingField", plain(previous));
				row.put("differenceField", plain(last.subtract(previous)));
				row.put("changeField", closes.change(i));
				row.put("baseField", plain(previous.multiply(new BigDecimal("0.9")).setScale(2, RoundingMode.HALF_UP)));
				row.put("ceilingField", plain(previous.multiply(new BigDecimal("1.1")).setScale(2, RoundingMode.HALF_UP)));
				row.put("stockDateField", closes.days[i] + "T00:00:00");
				list.add(row);
			}
		}
		r.list("mobileStockListField", "MobileStockList", list, "aOFField", "baseField", "ceilingField", "changeField",
				"closingField", "differenceField", "highestField", "lastBuyField", "lastSellField",
				"lastTransactionField", "lowestField", "stockDateField", "stockField", "stockTimeField");
	}

	private void stockHistory(Request q, Reply r) {
		LocalDate start = date(q.get("startDateField"));
		LocalDate end = date(q.get("endDateField"));
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> stock : withKey("stock", "code", q.get("inStockField"))) {
			Closes closes = new Closes(stock);
			for (int i = 0; i < closes.days.length; i++) {
				if (!closes.days[i].isBefore(start) && !closes.days[i].isAfter(end)) {
					Map<String, String> row = new HashMap<String, String>();
					row.put("lastTransactionAmountField", plain(closes.prices[i]));
					row.put("outDateField", closes.days[i].format(YMD));
					list.add(row);
				}
			}
		}
		r.list("stockHistoryListField", "StockHistoryInfo", list, "lastTransactionAmountField", "outDateField");
	}

	// -- rates and calculators

	/** The deposit rate row of the currency for the amount (the band with the highest lowest amount not above it). */
	private Map<String, String> depositBand(String currency, BigDecimal amount) {
		Map<String, String> band = null;
		for (Map<String, String> row : matching("deposit", "currency", currency)) {
			if (amount != null && !currency.isEmpty() && number(row.get("from")).compareTo(amount) <= 0
					&& (band == null || number(row.get("from")).compareTo(number(band.get("from"))) > 0)) {
				band = row;
			}
		}
		return band;
	}

	private String[] maturityRanges() {
		return rows("depositMaturities").get(0).get("ranges").split("\\s+");
	}

	private void depositRates(Request q, Reply r) {
		String currency = q.get("currencyTypeField");
		Map<String, String> band = depositBand(currency, number(q.get("transactionAmountField")));
		List<Map<String, String>> rates = new ArrayList<Map<String, String>>();
		if (band != null) {
			for (String rate : band.get("rates").split("\\s+")) {
				rates.add(Collections.singletonMap("buyAmountField", rate));
			}
		} else {
			r.fail("02", "No deposit rate for " + currency + " " + q.get("transactionAmountField"));
		}
		List<Map<String, String>> bands = matching("deposit", "currency", currency);
		List<Map<String, String>> amounts = new ArrayList<Map<String, String>>();
		for (int i = 0; i < bands.size(); i++) {
			String to = i + 1 < bands.size() ? plain(number(bands.get(i + 1).get("from")).subtract(BigDecimal.ONE)) : "";
			amounts.add(Collections.singletonMap("maturityAmountField", bands.get(i).get("from") + "-" + to));
		}
		List<Map<String, String>> ranges = new ArrayList<Map<String, String>>();
		for (String range : maturityRanges()) {
			ranges.add(Collections.singletonMap("maturityRangeField", range));
		}
		r.list("interestRateListField", "InterestRateInfo", rates, "buyAmountField");
		r.list("maturityAmountListField", "MaturityAmountInfo", amounts, "maturityAmountField");
		r.list("maturityRangeListField", "MaturityRangeInfo", ranges, "maturityRangeField");
	}

	/** Maturity amount at simple interest: amount * (1 + rate * days / 36500), the rate looked up unless sent. */
	private void depositCalculate(Request q, Reply r) {
		String currency = q.get("currencyTypeField");
		BigDecimal amount = number(q.get("amountField"));
		BigDecimal days = number(q.get("maturityDateCountField"));
		BigDecimal rate = number(q.get("interestRateField"));
		if (rate == null || rate.signum() == 0) {
			rate = null;
			Map<String, String> band = depositBand(currency, amount);
			String[] ranges = maturityRanges();
			for (int i = 0; band != null && days != null && i < ranges.length; i++) {
				String[] range = ranges[i].split("-");
				if (days.compareTo(new BigDecimal(range[0])) >= 0 && days.compareTo(new BigDecimal(range[1])) <= 0) {
					rate = new BigDecimal(band.get("rates").split("\\s+")[i]);
				}
			}
		}
		Map<String, String> row = new HashMap<String, String>();
		row.put("amountField", q.get("amountField"));
		row.put("currencyTypeField", currency);
		row.put("maturityDateCountField", q.get("maturityDateCountField"));
		if (rate == null || amount == null || days == null) {
			r.fail("02", "No deposit rate for " + currency + ", " + q.get("amountField") + ", " + q.get("maturityDateCountField") + " days");
		} else {
			BigDecimal interest = amount.multiply(rate).multiply(days).divide(BigDecimal.valueOf(36500), 2, RoundingMode.HALF_UP);
			row.put("amountField", plain(amount.setScale(2, RoundingMode.HALF_UP)));
			row.put("interestRateField", plain(rate));
			row.put("maturityFinishAmountField", plain(amount.setScale(2, RoundingMode.HALF_UP).add(interest)));
		}
		for (String field : new String[] { "amountField", "currencyTypeField", "interestRateField", "maturityDateCountField", "maturityFinishAmountField" }) {
			r.value(field, row.get(field));
		}
	}

	/**
	 * Repo rates: for a date (or nothing) the whole table; for a number of days the row of the
	 * shortest maturity that covers it, given as that many days.
	 */
	private void repoRates(Request q, Reply r) {
		String time = q.get("transactionTimeField");
		List<Map<String, String>> list = new ArrayList<Map<String, String>>(rows("repo"));
		if (time.matches("\\d+")) {
			list.clear();
			for (Map<String, String> repo : rows("repo")) {
				if (list.isEmpty() && Integer.parseInt(repo.get("dateCountField")) >= Integer.parseInt(time)) {
					Map<String, String> row = new HashMap<String, String>(repo);
					row.put("dateCountField", time);
					list.add(row);
				}
			}
			if (list.isEmpty()) {
				r.fail("02", "No repo rate for " + time + " days");
			}
		}
		r.list("repoInterestRateListField", "RepoInterestRateInfo", list, "dateCountField", "interest_0_1Field",
				"interest_1_5Field", "interest_5_10Field", "interest_10_15Field", "interest_15_20Field");
	}

	/**
	 * Loan instalments by the annuity formula. The monthly rate (with the bank's insurance, code E,
	 * the insured rate) is raised by the KKDF and BSMV taxes; a grace period adds its interest to the
	 * principal; one instalment every loan period months over the maturity left after the grace.
	 */
	private void creditCalculate(Request q, Reply r) {
		Map<String, String> row = new HashMap<String, String>();
		row.put("creditAmountField", q.get("creditAmountField"));
		row.put("creditTypeField", q.get("creditTypeField"));
		row.put("maturityPeriodField", q.get("maturityPeriodField"));
		row.put("gracePeriodField", or(q.get("gracePeriodField"), "0"));
		row.put("paymentPeriodField", or(q.get("loanPeriodField"), "1"));
		row.put("insuranceCodeField", q.get("insuranceCodeField"));
		List<Map<String, String>> credits = matching("credit", "creditTypeField", q.get("creditTypeField"));
		BigDecimal amount = number(q.get("creditAmountField"));
		BigDecimal maturity = number(row.get("maturityPeriodField"));
		BigDecimal grace = number(row.get("gracePeriodField"));
		BigDecimal period = number(row.get("paymentPeriodField"));
		Map<String, String> credit = credits.size() == 1 && !q.get("creditTypeField").isEmpty() ? credits.get(0) : null;
		String error = null;
		if (credit == null) {
			error = "Unknown credit type " + q.get("creditTypeField");
		} else if (amount == null || amount.compareTo(number(credit.get("minCreditAmountField"))) < 0
				|| amount.compareTo(number(credit.get("maxCreditAmountField"))) > 0) {
			error = "The amount must be between " + credit.get("minCreditAmountField") + " and " + credit.get("maxCreditAmountField");
		} else if (maturity == null || maturity.compareTo(number(credit.get("maturityPeriodBottomField"))) < 0
				|| maturity.compareTo(number(credit.get("maturityPeriodTopField"))) > 0) {
			error = "The maturity must be between " + credit.get("maturityPeriodBottomField") + " and " + credit.get("maturityPeriodTopField") + " months";
		} else if (grace == null || grace.signum() < 0 || grace.compareTo(number(credit.get("maxGracePeriodField"))) > 0) {
			error = "The grace period can be at most " + credit.get("maxGracePeriodField") + " months";
		} else if (period == null || period.signum() <= 0 || maturity.subtract(grace).compareTo(period) < 0) {
			error = "No instalment fits in the maturity";
		}
		if (error != null) {
			r.fail("02", error);
		} else {
			int count = maturity.subtract(grace).intValue() / period.intValue();
			BigDecimal rate = number("E".equals(q.get("insuranceCodeField")) ? credit.get("insuredRate") : credit.get("rate"));
			BigDecimal taxes = number(credit.get("kkdf")).add(number(credit.get("bsmv")));
			double monthly = rate.doubleValue() / 100 * (1 + taxes.doubleValue() / 100);
			double periodRate = Math.pow(1 + monthly, period.intValue()) - 1;
			double principal = amount.doubleValue() * Math.pow(1 + monthly, grace.intValue());
			BigDecimal instalment = BigDecimal.valueOf(principal * periodRate / (1 - Math.pow(1 + periodRate, -count))).setScale(2, RoundingMode.HALF_UP);
			row.put("creditAmountField", plain(amount.setScale(2, RoundingMode.HALF_UP)));
			row.put("interestRateField", plain(rate));
			row.put("kKDFRateField", credit.get("kkdf"));
			row.put("bSMVRateField", credit.get("bsmv"));
			row.put("installmentAmountField", plain(instalment));
			row.put("installmentCountField", String.valueOf(count));
			row.put("paymentPlanCountField", String.valueOf(count));
			row.put("totalInstallmentAmountField", plain(instalment.multiply(BigDecimal.valueOf(count))));
			row.put("maturityStartDateField", LocalDate.now() + "T00:00:00");
		}
		for (String field : new String[] { "creditAmountField", "bSMVRateField", "creditTypeField", "gracePeriodField",
				"installmentAmountField", "installmentCountField", "insuranceCodeField", "interestRateField",
				"kKDFRateField", "maturityPeriodField", "maturityStartDateField", "paymentPeriodField",
				"paymentPlanCountField", "totalInstallmentAmountField" }) {
			r.value(field, row.get(field));
		}
	}

	// -- branches and ATMs

	/** Active branches and ATMs in the box x1..x2 (longitude) by y1..y2 (latitude), or else by city, county, district and text. */
	private List<Map<String, String>> branches(Request q) {
		BigDecimal x1 = number(q.get("x1Field")), x2 = number(q.get("x2Field"));
		BigDecimal y1 = number(q.get("y1Field")), y2 = number(q.get("y2Field"));
		boolean box = x1 != null && x2 != null && y1 != null && y2 != null;
		String text = q.get("textField").toLowerCase(TR);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> branch : rows("branch")) {
			if (!branch.get("activeField").equals("1")) {
				continue;
			}
			if (box) {
				BigDecimal x = number(branch.get("longitudeField")), y = number(branch.get("latitudeField"));
				if (x.compareTo(x1) >= 0 && x.compareTo(x2) <= 0 && y.compareTo(y1) >= 0 && y.compareTo(y2) <= 0) {
					list.add(branch);
				}
			} else if ((q.get("admin7Field").isEmpty() || q.get("admin7Field").equals(branch.get("admin7Field")))
					&& (q.get("admin8Field").isEmpty() || q.get("admin8Field").equals(branch.get("admin8Field")))
					&& (q.get("admin9Field").isEmpty() || q.get("admin9Field").equals(branch.get("admin9Field")))
					&& (branch.get("nameField") + " " + branch.get("addressField")).toLowerCase(TR).contains(text)) {
				list.add(branch);
			}
		}
		return list;
	}

	// -- sign-in

	private Map<String, String> customer(Request q) {
		List<Map<String, String>> found = withKey("customer", "vakifNoField", q.get("vakifNoField"));
		return found.isEmpty() ? null : found.get(0);
	}

	/** A corporate customer (one with a user code) must send it; others' codes aren't looked at. */
	private static boolean codeMatches(Map<String, String> customer, Request q) {
		return customer.get("customerCodeField").isEmpty() || customer.get("customerCodeField").equals(q.get("customerCodeField"));
	}

	/**
	 * Checks customer number, user code and internet password: 01 ok, 02 unknown customer, 04 wrong
	 * user code, 12 password blocked, 06 wrong password, 35 no mobile phone on record. On 01 a
	 * second factor is asked for (unless the key flag is 6, already active) and stays valid for
	 * passwordFlagField seconds.
	 */
	private void customerVerification(Request q, Reply r) {
		Map<String, String> customer = customer(q);
		String status = "01";
		if (customer == null) {
			status = "02";
		} else if (!codeMatches(customer, q)) {
			status = "04";
		} else if (customer.get("status").equals("blocked")) {
			status = "12";
		} else if (!customer.get("infoField").equals(q.get("infoField"))) {
			status = "06";
		} else if (customer.get("mobilePhoneNumberField").isEmpty()) {
			status = "35";
		}
		if (status.equals("01")) {
			String phone = customer.get("mobilePhoneNumberField");
			r.value("keyFlagField", customer.get("keyFlagField"));
			r.value("passwordFlagField", customer.get("passwordFlagField"));
			r.value("mobilePhoneNumberField", phone.substring(0, 4) + "***" + phone.substring(phone.length() - 4));
			if (!customer.get("keyFlagField").equals("6")) {
				challenges.put(customer.get("vakifNoField"), System.currentTimeMillis());
			}
		} else {
			r.value("keyFlagField", "");
			r.value("passwordFlagField", "");
			r.value("mobilePhoneNumberField", "");
			r.fail(status, "");
		}
	}

	/**
	 * Checks the second factor: 01 ok (with a new activation code), 07 wrong customer or value, 39
	 * not entered in time (or never asked for).
	 */
	private void otpVerification(Request q, Reply r) {
		Map<String, String> customer = customer(q);
		String code = "";
		String status;
		if (customer == null || !codeMatches(customer, q)) {
			status = "07";
		} else {
			Long asked = challenges.get(customer.get("vakifNoField"));
			if (asked == null || System.currentTimeMillis() - asked > 1000L * Long.parseLong(customer.get("passwordFlagField"))) {
				challenges.remove(customer.get("vakifNoField"));
				status = "39";
			} else if (!customer.get("otp").equals(q.get("keyInfoField"))) {
				status = "07";
			} else {
				challenges.remove(customer.get("vakifNoField"));
				code = String.format(Locale.ROOT, "%08d", random.nextInt(100000000));
				activationCodes.put(customer.get("vakifNoField"), code);
				activationCodeTimes.put(customer.get("vakifNoField"), System.currentTimeMillis());
				status = "01";
			}
		}
		r.value("activationCodeField", code);
		r.value("errorTypeField", status.equals("01") ? "" : status);
		r.value("keyFlagField", customer == null ? "" : customer.get("keyFlagField"));
		r.value("passwordFlagField", customer == null ? "" : customer.get("passwordFlagField"));
		r.status = status;
	}

	/** Confirms the activation code issued to the customer: 01, or 07 when it isn't that code. */
	private void otpUpdate(Request q, Reply r) {
		Map<String, String> customer = customer(q);
		String issued = customer == null || !codeMatches(customer, q) ? null : activationCodes.get(customer.get("vakifNoField"));
		if (issued != null && issued.equals(q.get("activationCodeField"))) {
			r.message = "Aktivasyon kodu onaylandı";
		} else {
			r.fail("07", "Aktivasyon kodu hatalı");
		}
	}

	// -- values

	/** A number as sent, with a decimal point or comma (a point before a comma groups thousands); null if it isn't one. */
	private static BigDecimal number(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		if (s.contains(",")) {
			s = s.replace(".", "").replace(',', '.');
		}
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String plain(BigDecimal value) {
		return value.toPlainString();
	}

	private static String comma(String value) {
		return value.replace('.', ',');
	}

	/** The date a request field starts with (yyyy-MM-dd...); today when there is none. */
	private static LocalDate date(String text) {
		return text.length() >= 10 ? LocalDate.parse(text.substring(0, 10)) : LocalDate.now();
	}
}
