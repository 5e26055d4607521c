/*
 * Starts the SDK under Robolectric with a dynamic-proxy listener that answers config parameters
 * and queues every other listener callback as a string. The tests then read those strings in order
 * to check what init reported. The config bundle the listener returns sets the outcome: with an
 * empty name (after TestApp.device()) start-up begins activation, while "config-missing" makes
 * init fail. Each test's SDK is shut down afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.AstSdkFactory;
import com.selrira.midapp.ast.sdk.comm.InterfaceNative;
import com.ralririx.mobile.TestApp;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK starts from its configuration files through the native core stand-in: a fresh install
 * with the software token asks for activation; a missing SDK configuration is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    /**
     * Filled from whatever thread calls the listener and drained by next(), so callbacks are read
     * in arrival order.
     */
    private final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<String>();

    private AstSdk sdk;

    /** A listener that answers the app's config parameters and records every callback. */
    private AstSdkListener listener(final String configBundle) {
        return (AstSdkListener) Proxy.newProxyInstance(AstSdkListener.class.getClassLoader(),
                new Class<?>[]{AstSdkListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getAppConfigParameter")) {
                        switch ((AstConfigParameter) args[0]) {
                        case CONFIG_BUNDLE: return configBundle;
                        // Dots are escaped, so the whitelist entry is a regular expression
                        // matching that local portal path.
                        case WHITELIST: return Collections.singletonList("http://127\\.0\\.0\\.1:8282/portal/.*");
                        case CERTIFICATE_POLICY: return "software";
                        case SERVER_BUSY_TIMEOUT: return 30;
                        case CONNECTION_RETRY_COUNTER: return 2;
                        case CONNECTION_RETRY_INTERVAL: return 5;
                        case USE_DEVICE_NAME_SOFTWARE: return false;
                        case USE_DEVICE_NAME_HARDWARE: return false;
                        case ALLOWED_HOST_DEVICES: return ".*";
                        default: return null;
                        }
                    }
                    // Only listener methods are recorded, so Object methods called on the proxy
                    // stay out of the queue; each entry is the method name followed by
                    // Arrays.toString of its arguments, e.g. onActivationBegin[VIRTUALDEVICE].
                    if (method.getDeclaringClass() == AstSdkListener.class) {
                        calls.add(method.getName() + Arrays.toString(args));
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    private String next() throws InterruptedException {
        // Waits up to 10 seconds for the next callback and returns null if none came, so a missing
        // callback fails the assertion instead of hanging.
        return calls.poll(10, TimeUnit.SECONDS);
    }

    @After
    public void exit() {
        // sdk stays null when getSdk was never reached, so there is nothing to exit.
        if (sdk != null) {
            sdk.exit(0);
        }
    }

    @Test
    public void freshInstallWithTheSoftwareTokenBeginsActivation() throws Exception {
        TestApp.device();
        sdk = AstSdkFactory.getSdk(RuntimeEnvironment.getApplication(), listener(""));

        AstStatus status = sdk.init("en", new byte[]{1, 0, 0, 0, 0, 1}, "RalriRix");

        assertEquals(AstStatus.OK, status);
        assertEquals("onDeviceConnection[VIRTUALDEVICE, CONNECTED]", next());
        assertEquals("onActivationBegin[VIRTUALDEVICE]", next());
        // the native worker took the start-up data and the configuration
        InterfaceNative.thread.join();
        // After join the worker has stopped, so getError is final; null means it raised nothing.
        assertNull(InterfaceNative.thread.getError());
    }

    @Test
    public void missingSdkConfigIsReportedThroughTheListener() throws Exception {
        sdk = AstSdkFactory.getSdk(RuntimeEnvironment.getApplication(), listener("config-missing"));

        AstStatus status = sdk.init("en", new byte[]{1, 0, 0, 0, 0, 1}, "RalriRix");

        assertEquals(AstStatus.INTERNAL_ERROR, status);
        // The failure comes back twice: as INTERNAL_ERROR from init and as an onReport callback
        // with the SDK error code.
        assertEquals("onReport[VIRTUALDEVICE, " + SdkErrorCode.ERROR_LOADING_SDK_CONFIG_FILE.getCode() + "]", next());
    }
}
