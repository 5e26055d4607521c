package com.soltatec.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.ralririx.mobile.R;
import com.ralririx.mobile.TestApp;
import com.soltatec.campain.Campaign;
import com.soltatec.listscreens.ListScreen;
import com.soltatec.map.AppActivity;
import com.soltatec.vakifbankandroid.MobileSignatureActivationStep1;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first screen: its menu and the screens its entries start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private Activity main;

	@Before
	public void launch() throws Exception {
		main = TestApp.launch();
	}

	@Test
	public void launchShowsTheMainScreenWithItsMenu() throws Exception {
		assertTrue(main instanceof RalriRixAndroid);
		List<String> texts = TestApp.texts(main);
		for (String entry : new String[] { "Nearest branch / ATM", "Markets", "Calculation tools", "Campaigns",
				"Mobile signature activation" }) {
			assertTrue(entry + " in " + texts, texts.contains(entry));
		}
	}

	@Test
	public void eachMenuEntryStartsItsScreen() throws Exception {
		main.findViewById(R.id.market).performClick();
		TestApp.next(main, ListScreen.class);
		assertEquals(11, ListScreen.intListTransaction);

		main.findViewById(R.id.calculationtools).performClick();
		TestApp.next(main, ListScreen.class);
		assertEquals(21, ListScreen.intListTransaction);
		assertEquals(5, ListScreen.values.length);

		main.findViewById(R.id.campaign).performClick();
		assertNotNull(TestApp.next(main, Campaign.class));

		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main.findViewById(R.id.nearestbracnhatm).performClick();
		assertEquals(2, AppActivity.iBranchAtmAll);
		TestApp.next(main, AppActivity.class);

		main.findViewById(R.id.btnmobilesignatureactivation).performClick();
		assertEquals(0, MobileSignatureActivationStep1.type);
		TestApp.next(main, MobileSignatureActivationStep1.class);
	}
}
