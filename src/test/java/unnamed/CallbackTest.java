package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.enums.AstDeviceType;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK API component runs the tasks posted to it on its own thread, one after another, and
 * turns a task that fails unexpectedly into an alert.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackTest {

    /**
     * A queue is used because the listener is called from the API's own thread, not from the
     * test's.
     */
    private final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<String>();

    private final AstSdkListener listener = (AstSdkListener) Proxy.newProxyInstance(
            AstSdkListener.class.getClassLoader(), new Class<?>[]{AstSdkListener.class},
            (proxy, method, args) -> {
                calls.add(method.getName() + Arrays.toString(args));
                return null;
            });

    private String next() throws InterruptedException {
        // Returns null after five seconds, so a missing call shows up as a null in the comparison
        // instead of hanging the test.
        return calls.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void postedTasksRunInOrderAndAnUncaughtErrorIsReported() throws Exception {
        DeviceSdkApi api = new DeviceSdkApi(listener, AstDeviceType.VIRTUALDEVICE);

        api.addTask(new CodeValueCommand(0, 1));
        api.addTask(new CodeValueCommand(0, 2));
        // a task for a device session fails on the API component with a ClassCastException
        api.addTask(new StartDetectionCommand());
        api.addTask(new CodeValueCommand(0, 3));

        // The last report arriving after the alert shows that a failed task does not stop the
        // tasks queued behind it.
        assertArrayEquals(new String[]{
                "onReport[VIRTUALDEVICE, 1]",
                "onReport[VIRTUALDEVICE, 2]",
                "onAlert[VIRTUALDEVICE, " + ErrorSource.SDK_API_MODEL.getCode() + ", " + SdkErrorCode.UNCHECKED_EXCEPTION.code + "]",
                "onReport[VIRTUALDEVICE, 3]"},
                new String[]{next(), next(), next(), next()});
        api.stop();
    }
}
