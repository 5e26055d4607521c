/*
 * Launches the app's first activity under Robolectric through TestApp before each test, then
 * checks the state left after startup and that each menu entry starts its screen. Tests that
 * launch again replace the main field, so later clicks go to the new instance. Menu clicks set
 * static selectors on the target screens, which are read right after the click, before
 * TestApp.next takes the started activity.
 */
package com.soltatec.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.ralririx.mobile.R;
import com.ralririx.mobile.TestApp;
import com.soltatec.campain.Campaign;
import com.soltatec.listscreens.ListScreen;
import com.soltatec.map.AppActivity;
import com.soltatec.vakifbankandroid.AppData;
import com.soltatec.vakifbankandroid.MidAppConst;
import com.soltatec.vakifbankandroid.MobileSignatureActivationStep1;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AstSdkImpl;

/** The first screen: its menu and the screens its entries start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private Activity main;

	@Before
	public void launch() throws Exception {
		main = TestApp.launch();
	}

	@Test
	public void launchShowsTheMainScreenWithItsMenuAndTheBootAwaitsActivation() throws Exception {
		// The first start made the SDK. Its check of the native library's signature fails here, as
		// it must, so this test sets the check's result and starts the app again.
		AstSdkImpl.nativeVerifier.join();
		// The flag is static state of the SDK, so it is reset in finally; without that, a failed
		// assertion would carry the verified result into later tests.
		AstSdkImpl.nativeVerifier.verified = true;
		try {
			main = TestApp.launch();
			// The state changes off the main thread: await polls for it, then the idle lets
			// pending work run so the state is checked once more after it settles.
			TestApp.await(() -> AppData.INSTANCE.appState == MidAppConst.AppState.ACTIVATE);
			TestApp.idle(500);
			assertEquals(MidAppConst.AppState.ACTIVATE, AppData.INSTANCE.appState);
			assertEquals(AstDeviceType.VIRTUALDEVICE, AppData.INSTANCE.appDeviceType);
		} finally {
			AstSdkImpl.nativeVerifier.verified = false;
		}
		// Only the first five texts are compared, in the order the screen shows them.
		assertTrue(main instanceof RalriRixAndroid);
		assertEquals(Arrays.asList("Mobile signature activation", "Nearest branch / ATM", "Markets", "Calculation tools",
				"Campaigns"), TestApp.texts(main).subList(0, 5));
	}

	@Test
	public void eachMenuEntryStartsItsScreen() throws Exception {
		main.findViewById(R.id.market).performClick();
		TestApp.next(main, ListScreen.class);
		// Each ListScreen entry is told apart by the static transaction code set by the click, 11
		// here and 21 below.
		assertEquals(11, ListScreen.intListTransaction);

		main.findViewById(R.id.calculationtools).performClick();
		TestApp.next(main, ListScreen.class);
		assertEquals(21, ListScreen.intListTransaction);
		assertEquals(5, ListScreen.values.length);

		main.findViewById(R.id.campaign).performClick();
		assertNotNull(TestApp.next(main, Campaign.class));

		// GPS is enabled first because the branch/ATM entry starts its map only while a provider
		// is on.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main.findViewById(R.id.nearestbracnhatm).performClick();
		// The static mode field is set by the click itself, before the started activity is taken.
		assertEquals(2, AppActivity.iBranchAtmAll);
		TestApp.next(main, AppActivity.class);

		main.findViewById(R.id.btnmobilesignatureactivation).performClick();
		assertEquals(0, MobileSignatureActivationStep1.type);
		TestApp.next(main, MobileSignatureActivationStep1.class);
	}
}
