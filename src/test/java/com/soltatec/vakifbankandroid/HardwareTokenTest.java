package com.soltatec.vakifbankandroid;

import static com.ralririx.mobile.TestApp.PIN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralririx.mobile.TestApp;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SsmsServer;
import standin.TokenDevice;

/**
 * The hardware token over Bluetooth, with the app started under the certificate policy hardware:
 * the token stand-in paired with the phone, the SDK server stand-in behind it. The app has no
 * screen for the token's own calls (detect, connect, activate, log in): those start at the
 * SdkManager call such a screen would make.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareTokenTest {

	private SsmsServer ssms;
	private TokenDevice token;

	@Before
	public void start() throws Exception {
		ssms = TestApp.signatureStart();
		token = new TokenDevice("mIDentity 4071", PIN);
		token.start();
	}

	@After
	public void exit() throws Exception {
		TestApp.signatureEnd();
		token.stop();
		TestApp.hardwareEnd();
	}

	@Test
	public void detectionListsThePairedToken() throws Exception {
		TestApp.hardwareMain();
		List<String> heard = TestApp.heard();
		AppData.INSTANCE.appSdkManager.sdkDoDetectHwDevices();
		TestApp.await(() -> heard.contains("onDetectHwDevicesEnd[OK, [mIDentity 4071]]"));
	}

	@Test
	public void theTokenConnectsAndDisconnects() throws Exception {
		TestApp.hardwareMain();
		List<String> heard = TestApp.heard();
		AppData.INSTANCE.appSdkManager.sdkDoConnectHwDevice(token.getName());
		TestApp.await(() -> heard.contains("onLoginBegin[MIDENTITY, []]"));
		assertTrue(heard.contains("onConnectHwDeviceEnd[OK]"));
		assertTrue(heard.contains("onDeviceConnection[MIDENTITY, CONNECTED]"));
		// the token's information reaches the app
		assertEquals(token.getSerialNumber(), AppData.INSTANCE.mHardwareSerialNumber);
		assertArrayEquals(new byte[] {1, 5, 0, 0, 2, 10}, AppData.INSTANCE.hardwareVersionNumber);

		Methods.INSTANCE.disconnectHardware();
		TestApp.await(() -> heard.contains("onDisconnectHwDeviceEnd[OK]") && !token.isLinked());
		assertTrue(heard.contains("onDeviceConnection[MIDENTITY, DISCONNECTED]"));
	}
}
