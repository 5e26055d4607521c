/*
 * Drives the campaign screens under Robolectric against the bank service that TestApp serves, and
 * checks the main-screen banner, the product browse of the Campaigns menu, the parsing of the
 * campaign list and the handling of a failing or empty service. Expected rows and titles come from
 * TestApp.data, the data file's rows under a tag, so the assertions follow that file rather than
 * fixed strings. Static fields of the app can keep their values from one test to the next, so each
 * test that depends on them sets them first and, where it changes them, resets them afterwards.
 */
package com.soltatec.campain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import ServiceHttp.GetProductCampaignListForMainMenu;

import com.ralririx.mobile.R;
import com.ralririx.mobile.TestApp;
import com.soltatec.helper.APPMethods;
import com.soltatec.listscreens.ListScreen;
import com.soltatec.mainscreen.RalriRixAndroid;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The campaign banner of the main screen and the campaign screens of its Campaigns menu, over the bank service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CampaignScreensTest {

	/**
	 * Every ListScreen level shows its rows in listView1, and TestApp.rows reads them from there.
	 */
	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.listView1);
	}

	/** The names of the rows of one level of the data file's products, one row each. */
	private static List<List<String>> names(String tag, String typeId, String productId) throws Exception {
		// Each name is wrapped in a one-element list, the shape the assertions compare with
		// TestApp.rows. A null typeId or productId matches any row, so names("product", "1", null)
		// keeps every product row whose productTypeIdField is "1".
		List<List<String>> names = new ArrayList<List<String>>();
		for (Map<String, String> row : TestApp.data(tag)) {
			if ((typeId == null || typeId.equals(row.get("productTypeIdField"))) && (productId == null || productId.equals(row.get("productIdField")))) {
				names.add(Arrays.asList(row.get("nameField")));
			}
		}
		return names;
	}

	/** The HTML a campaign page was given. */
	private static String page(CampainWebScreen screen) {
		// getLastLoadData holds what the screen last passed to loadData, so contains checks search
		// the page's HTML.
		return Shadows.shadowOf((WebView) screen.findViewById(R.id.campaignwebView1)).getLastLoadData().data;
	}

	/** As at the start of the process: no campaign banner loaded yet. */
	private static void noBannerYet() {
		// Clears the flag and the two static fields that an earlier launch may have filled, so a
		// later launch has to load the banner again.
		APPMethods.bMainImagesInit = false;
		ReflectionHelpers.setStaticField(RalriRixAndroid.class, "strurl", null);
		ReflectionHelpers.setStaticField(RalriRixAndroid.class, "detailHtml", null);
	}

	@Test
	public void bannerShowsTheFirstCampaignAndOpensItsPage() throws Exception {
		noBannerYet();
		Activity main = TestApp.launch();
		ImageView banner = (ImageView) main.findViewById(R.id.myfivepanelpagermain);
		// The click listener is attached only after the banner has loaded in the background;
		// clicking before then would open nothing.
		TestApp.await(() -> banner.hasOnClickListeners());
		assertTrue(banner.getDrawable() != null);
		banner.performClick();
		CampainWebScreen page = TestApp.next(main, CampainWebScreen.class);
		// The menu's campaigns are the active ones of product type 1, in the data file's order.
		assertTrue(page(page).contains("<h2>" + TestApp.data("campaign").get(0).get("productNameField") + "</h2>"));
	}

	@Test
	public void aCampaignWithoutAnImageKeepsTheNextCampaignsImageItsOwn() throws Exception {
		// Campaign A has no lightImagePathField and campaign B has one, so the parser must not
		// hand B's path to A.
		String list = "<productCampaignByMainMenuListField>"
				+ "<ProductCampaignInfo><createByField>k</createByField><productNameField>A</productNameField></ProductCampaignInfo>"
				+ "<ProductCampaignInfo><createByField>k</createByField><lightImagePathField>b.png</lightImagePathField><productNameField>B</productNameField></ProductCampaignInfo>"
				+ "</productCampaignByMainMenuListField>";
		byte[] reply = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><GetProductCampaignListForMainMenuResponse>"
				+ "<GetProductCampaignListForMainMenuResult>" + list + "</GetProductCampaignListForMainMenuResult>"
				+ "</GetProductCampaignListForMainMenuResponse></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free port, which is read back through
		// getAddress().getPort().
		HttpServer bank = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request gets the same reply; the content length is sent before the body is
		// written.
		bank.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		bank.start();
		// The resource from bankAt is closed by try-with-resources before the server is stopped in
		// finally.
		try (AutoCloseable pointed = TestApp.bankAt("http://127.0.0.1:" + bank.getAddress().getPort() + "/")) {
			GetProductCampaignListForMainMenu campaigns = new GetProductCampaignListForMainMenu();
			campaigns.callWebService();
			// A missing path is expected as a single space, while B keeps "b.png".
			assertEquals(Arrays.asList(" ", "b.png"), Arrays.asList(campaigns.myMap.get(0).get("lightImagePathField"), campaigns.myMap.get(1).get("lightImagePathField")));
		} finally {
			bank.stop(0);
		}
	}

	@Test
	public void productsBrowseDownToACampaignPage() throws Exception {
		ListScreen.inttrans2 = 6; // as the product and service fees left it
		Activity main = TestApp.launch();
		main.findViewById(R.id.campaign).performClick();
		Campaign campaign = TestApp.next(main, Campaign.class);
		ListScreen types = TestApp.awaitNext(campaign, ListScreen.class);
		// The first level lists every product type, in the data file's order.
		assertEquals(names("productType", null, null), TestApp.rows(list(types)));
		TestApp.clickRow(list(types), 0);
		ListScreen products = TestApp.awaitNext(types, ListScreen.class);
		// Row 0 is product type 1, so its products are the rows with productTypeIdField "1"; row 1
		// of those is product 12.
		assertEquals(names("product", "1", null), TestApp.rows(list(products)));
		TestApp.clickRow(list(products), 1);
		ListScreen subProducts = TestApp.awaitNext(products, ListScreen.class);
		assertEquals(names("subProduct", "1", "12"), TestApp.rows(list(subProducts)));
		TestApp.clickRow(list(subProducts), 0);
		assertTrue(page(TestApp.awaitNext(subProducts, CampainWebScreen.class)).contains("<h2>Sıfır Araç Kredisi</h2>"));

		// A product type without products goes straight to its campaign.
		TestApp.clickRow(list(types), 3);
		// The types screen stays open underneath, so its row 3 can still be clicked after the
		// deeper screens.
		assertTrue(page(TestApp.awaitNext(types, CampainWebScreen.class)).contains("<h2>Konut Sigortası</h2>"));
	}

	@Test
	public void aChoiceWithoutACampaignOpensItsPageAndIsAskedForOnceMore() throws Exception {
		// No campaign for the product type without products (Sigorta) nor for İhtiyaç Kredisi.
		String data = new String(Files.readAllBytes(Paths.get("stubs/data/bank.xml")), StandardCharsets.UTF_8)
				.replaceAll("(?s)<campaign idField=\"90(01|11)\".*?</campaign>", "");
		try (AutoCloseable noCampaign = TestApp.bankWith(data)) {
			Activity main = TestApp.launch();
			main.findViewById(R.id.campaign).performClick();
			ListScreen types = TestApp.awaitNext(TestApp.next(main, Campaign.class), ListScreen.class);
			// Row 3 is the product type without products.
			TestApp.clickRow(list(types), 3);
			TestApp.awaitNext(types, CampainWebScreen.class);

			TestApp.clickRow(list(types), 0);
			ListScreen products = TestApp.awaitNext(types, ListScreen.class);
			TestApp.clickRow(list(products), 0);
			TestApp.awaitNext(products, CampainWebScreen.class);
			// Its empty answer is asked for once more, then no background work goes on.
			TestApp.idle(500);
			// getTaskCount counts every task ever handed to the pool, so an unchanged count over a
			// further second means no new background work was started.
			ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			long asked = background.getTaskCount();
			TestApp.idle(1000);
			assertEquals(asked, background.getTaskCount());

			// With the service unreachable, the same choice still opens its page.
			try (AutoCloseable down = TestApp.bankAt(TestApp.closedUrl())) {
				TestApp.clickRow(list(types), 3);
				TestApp.awaitNext(types, CampainWebScreen.class);
			}
		}
	}

	@Test
	public void campaignsWithTheServiceDownTellSoAndWorkWhenItIsBack() throws Exception {
		Activity main = TestApp.launch();
		try (AutoCloseable down = TestApp.bankAt(TestApp.closedUrl())) {
			main.findViewById(R.id.campaign).performClick();
			Campaign campaign = TestApp.next(main, Campaign.class);
			// The error dialog shows once the request fails; its positive button is expected to
			// close the Campaign screen, which a short idle lets finish.
			TestApp.await(() -> main.getString(R.string.str_an_unexpected_error_has_occurred).equals(TestApp.shownMessage()));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestApp.idle(50);
			assertTrue(campaign.isFinishing());
		}
		// Once the try block has closed the unreachable address, the same menu works again and
		// lists the product types.
		main.findViewById(R.id.campaign).performClick();
		Campaign campaign = TestApp.next(main, Campaign.class);
		assertEquals(names("productType", null, null), TestApp.rows(list(TestApp.awaitNext(campaign, ListScreen.class))));
	}

	@Test
	public void anEmptyCampaignListLeavesTheMainScreenWithoutBannerAndUsable() throws Exception {
		// Exceptions from any thread, background ones included, are collected, so a crash fails
		// the assertion below instead of being lost; the previous handler is put back in finally.
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		noBannerYet();
		// An empty data file makes the campaign list empty.
		try (AutoCloseable empty = TestApp.bankWith("<bank/>")) {
			Activity main = TestApp.launch();
			TestApp.await(() -> APPMethods.bMainImagesInit);
			TestApp.idle(500);
			assertEquals(new ArrayList<Throwable>(), crashes);
			// A null drawable means no banner was set, and the Markets menu still has to open.
			assertEquals(null, ((ImageView) main.findViewById(R.id.myfivepanelpagermain)).getDrawable());
			main.findViewById(R.id.market).performClick();
			TestApp.next(main, ListScreen.class);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
			// Resets the banner state again so later tests do not see what this test left.
			noBannerYet();
		}
	}
}
