/*
 * Implements the public SDK facade: a static block tries to load the native library, and when it
 * loaded, each instance builds a comm settings object and two device APIs (identity and virtual),
 * binds the context and listener, checks the native build and starts a background signature check
 * of the native library. Public operations mostly synchronize on a shared lock, pick the target
 * device through deviceFor according to the configured auth mode, and then either forward to that
 * device or answer INVALID_DEVICE through listener callbacks. init has to succeed before
 * getAstChannel hands out per-thread channels. Disconnection and limit events run device shutdown
 * on separate ShutdownThread instances, and exit tears down receivers, devices, channels, web
 * views and cookies in a fixed order.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.AstUpdate;
import com.selrira.midapp.ast.api.AstUpdateListener;
import com.selrira.midapp.ast.api.AstWebViewListener;
import com.selrira.midapp.ast.api.astchannel.AstChannel;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.AppContext;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.InterfaceNative;
import com.selrira.midapp.ast.sdk.comm.LoggingSdkListener;
import com.selrira.midapp.ast.sdk.comm.ReceiverRegistry;
import com.selrira.midapp.ast.sdk.comm.RefKey;
import com.selrira.midapp.ast.sdk.comm.SdkConfig;
import com.selrira.midapp.ast.sdk.comm.CommSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * The main interface for user interaction
 */
public class AstSdkImpl implements DeviceListener, AstSdk {

    /**
     * Error source passed to CommSettings, carried by every CommException built in this class, and
     * used by the verifier's alert.
     */
    private static final ErrorSource routerType = ErrorSource.ROUTER;

    /**
     * Tag for internal log blocks; the public API entry and exit logs use sdkLogTag, which is
     * computed from the same class.
     */
    private static final String logTag = CommonUtils.classSimpleName(AstSdkImpl.class);

    /**
     * Tag for log blocks written on entry to and exit from the public API methods.
     */
    private static final String sdkLogTag = CommonUtils.classSimpleName(AstSdkImpl.class);

    /**
     * Static reference that each constructor call replaces once the native library has loaded, so
     * it points at the verifier of the most recently built instance.
     */
    public static NativeLibVerifier nativeVerifier;

    // Device type used for reports and alerts that are not tied to a device.
    private static final AstDeviceType defaultDeviceType = AstDeviceType.VIRTUALDEVICE;

    /** The native library has been loaded and is now ready to use. */
    public static boolean nativeLoaded;

    /**
     * Assigned only in bindListener, so it stays null when the native library failed to load;
     * reportError and the device callbacks dereference it.
     */
    private LoggingSdkListener sdkListener;

    /**
     * Null when the native library failed to load; most public methods call getAuthMode on it, and
     * init returns before reaching it in that case.
     */
    private CommSettings commManager;

    /**
     * One channel per calling thread, keyed by Thread.getId(); each NativeChannel also receives
     * this same map in its constructor.
     */
    private HashMap<Long, AstChannel> channels;

    /**
     * Both device APIs are created only when the native library loaded, and they receive the same
     * listener as the comm settings.
     */
    private DeviceSdkApi virtualDevice;
    private DeviceSdkApi identityDevice;

    static {
        // System.loadLibrary reports a missing or unlinkable library with an Error, not an
        // Exception, so catching Throwable is what lets a failed load set the flag instead of
        // breaking class initialization.
        try {

            /* load the native library */
            System.loadLibrary("nb");

            nativeLoaded = true;
        } catch (Throwable t) {
            nativeLoaded = false;
        }
    }

    /**
     * Instantiates the SDK and binds the context and the listener to it.
     */
    public AstSdkImpl(Context context, LoggingSdkListener listener) {

        // The channel map is allocated on both branches, so it exists even on an instance whose
        // other fields stayed null.
        channels = new HashMap<Long, AstChannel>();

        // With no native library only a log line is written, and the comm settings, devices and
        // listener all remain null.
        if (!nativeLoaded) {
            Logger.LOG.beginThreadBlock(logTag).appendCode(184).newLine();
        } else {

            // The comm settings and both devices have to exist before bindListener, because it
            // calls setListener on each of them and then loads the config bundle.
            commManager = new CommSettings(listener, routerType);

            identityDevice = new DeviceSdkApi(listener, AstDeviceType.MIDENTITY);
            virtualDevice = new DeviceSdkApi(listener, AstDeviceType.VIRTUALDEVICE);

            bindListener(context, listener);

            // Runs a native call, so it only executes on the branch where the library is known to
            // be loaded.
            checkLibraryBuild(context);

            // Started after both devices exist because its failure path calls requestShutdown on
            // each; the constructor does not wait for the check to finish.
            nativeVerifier = new NativeLibVerifier();
            nativeVerifier.start();

            // Debug.waitingForDebugger is true only while the process is waiting for a debugger to
            // attach; after appExit the constructor carries on with the next check.
            if (Debug.waitingForDebugger()) {
                Log.e("system", "finish (15)");
                DeviceSdkApi.defaultCode = 15;
                listener.appExit(15); // debugger detected
            }

            // Matches any build fingerprint starting with "generic"; as with the previous check,
            // the code 15 or 116 is stored in DeviceSdkApi.defaultCode and sent to the listener's
            // appExit.
            if (Build.FINGERPRINT.startsWith("generic")) {
                Log.e("system", "finish (116)");
                DeviceSdkApi.defaultCode = 116;
                listener.appExit(116); // emulator detected
            }
        }
    }

    /**
     * Returns the web view for this activity: it builds and stores a new TrustedWebView the first
     * time, and on later calls reloads the stored one. Every listed checked exception becomes a
     * CommException with its own WebViewErrorCode.
     */
    private WebView getOrCreateWebView(Activity activity, String url,
                                       List<String> whitelist, String webViewErrorPage, AstWebViewListener listener) throws CommException {
        WebView oWebView;
        if (mWebViews.get(activity) == null) {
            // Copies the whitelist into a set; a null whitelist makes HashSet throw
            // NullPointerException, which none of the catch clauses handle, so it reaches
            // openWebView's caller.
            Set<String> enforcedFrameWhitelist = new HashSet<String>(whitelist);
            try {
                TrustedWebView trustedWebView =
                        new TrustedWebView(activity, enforcedFrameWhitelist, sdkListener, listener);
                // The error page value is passed to allowUrl before any page is loaded.
                trustedWebView.allowUrl(webViewErrorPage);

                // With a null url the view is created and stored without loading anything.
                if (url != null) {
                    // CheckStyle: ignore
                    URL newUrl = new URL(url); // do not remove - check format
                            // Runs only after the URL constructor above parsed the string; a
                            // MalformedURLException skips the load and the put, and is mapped to
                            // ERROR_INVALID_URL_FORMAT.
                            trustedWebView.loadUrl(url);
                }
                // The view is stored only after it was created and loaded without error, so a
                // failed attempt leaves no entry and the next call tries again from scratch.
                mWebViews.put(activity, trustedWebView);
                oWebView = trustedWebView.getWebView();
            } catch (UnrecoverableKeyException e) {
                // From here on, each exception type maps to one distinct code under routerType,
                // and the cause is not kept in the CommException.
                throw new CommException(
                        routerType,
                        WebViewErrorCode.ERROR_MID_VIEW_UNRECOVERABLE_EXCEPTION.getCode());
            } catch (KeyManagementException e) {
                throw new CommException(
                        routerType,
                        WebViewErrorCode.ERROR_MID_VIEW_KEY_MANAGEMENT_EXCEPTION.getCode());
            } catch (KeyStoreException e) {
                throw new CommException(
                        routerType,
                        WebViewErrorCode.ERROR_MID_VIEW_KEY_STORE_EXCEPTION.getCode());
            } catch (NoSuchAlgorithmException e) {
                throw new CommException(
                        routerType,
                        WebViewErrorCode.ERROR_MID_VIEW_NO_SUCH_ALGORITHM_EXCEPTION.getCode());
            } catch (IllegalArgumentException e) {
                throw new CommException(
                        routerType,
                        WebViewErrorCode.ERROR_MID_VIEW_ILLEGAL_ARGUMENT_EXCEPTION.getCode());
            } catch (ClassNotFoundException e) {
                throw new CommException(
                        routerType,
                        WebViewErrorCode.ERROR_MID_VIEW_CLASS_NOT_FOUND_EXCEPTION.getCode());
            } catch (IllegalAccessException e) {
                throw new CommException(
                        routerType,
                        WebViewErrorCode.ERROR_MID_VIEW_ILLEGAL_ACCESS_EXCEPTION.getCode());
            } catch (MalformedURLException e) {
                throw new CommException(
                        routerType,
                        WebViewErrorCode.ERROR_INVALID_URL_FORMAT.getCode());
            }
        } else {
            // Existing view: the whitelist, error page and listener given on this call are
            // ignored, and the stored view only loads the new url.
            Logger.LOG.beginThreadBlock(logTag).appendCode(225).newLine();

            mWebViews.get(activity).loadUrl(url);
            oWebView = mWebViews.get(activity).getWebView();
        }
        return oWebView;
    }

    /**
     * Maps each activity to its TrustedWebView; closeWebView and closeWebViews change it while
     * holding this instance's monitor rather than lock.
     */
    private HashMap<Activity, TrustedWebView> mWebViews =
            new HashMap<Activity, TrustedWebView>();

    /**
     * Reports through the listener under the default VIRTUALDEVICE type, for errors that belong to
     * no particular device.
     */
    private void reportError(int code) {
        sdkListener.onReport(defaultDeviceType, code);
    }

    /**
     * Reads a build code from the native interface and logs it; any value other than 1 or 4 shows
     * a long toast to the given context.
     */
    public static void checkLibraryBuild(Context context) {
        InterfaceNative ni = new InterfaceNative();
        int code = ni.nb_15();
        Logger.LOG.beginThreadBlock(logTag).appendCode(186).appendInt(code).newLine();

        if (code != 1 && code != 4) {
            Toast.makeText(context, "Development native libraries\nDo not release!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Background thread that verifies the signature of the packaged native library with an RSA
     * public key built from CryptoUtils.publicKey.
     */
    public final class NativeLibVerifier extends Thread {

        /**
         * Holds the outer instance explicitly so the catch block can reach its listener and
         * devices.
         */
        private AstSdkImpl owner;

        /**
         * False until run finishes a verification that returned true; it stays false when
         * verification throws.
         */
        public boolean verified = false;

        public NativeLibVerifier() {
            owner = AstSdkImpl.this;
        }

        @Override
        public final void run() {
            try {
                // The provider object is handed straight to getInstance, so it does not need to be
                // registered in the JVM's provider list.
                final KeyFactory keyFactory =
                        KeyFactory.getInstance("RSA", new BouncyCastleProvider());
                final PublicKey pub = keyFactory.generatePublic(
                        new X509EncodedKeySpec(
                                CryptoUtils.publicKey));

                // Picks the library path by CPU family: the x86 path when CommonUtils.isX86() is
                // true, the armeabi path otherwise.
                if (CommonUtils.isX86()) {
                    verified = CryptoUtils.verifySignature(
                            "lib/x86/libnb.so", pub);
                } else {
                    verified
                            = CryptoUtils.verifySignature("lib/armeabi/libnb.so",
                            pub);
                }

            } catch (Throwable err) {
                // Only a thrown error reaches this block; a verification that merely returns false
                // just leaves verified false. Here an alert is raised and both devices get a
                // DO_EXIT shutdown request.
                Logger.LOG.beginThreadBlock(logTag).appendCode(185).appendThrowable(err).newLine();
                owner.sdkListener.onAlert(defaultDeviceType, routerType.getCode(), SdkErrorCode.ERROR_NATIVE_LIBRARY_SIGNATURE_VERIFICATION.getCode());
                owner.identityDevice.requestShutdown(new RefKey(DeviceOperation.DO_EXIT));
                owner.virtualDevice.requestShutdown(new RefKey(DeviceOperation.DO_EXIT));
            }
        }
    }

    /**
     * Runs one requestShutdown on a separate thread so that the event callback which starts it is
     * not blocked by the shutdown.
     */
    final class ShutdownThread extends Thread {

        /**
         * The RefKey to pass to requestShutdown, such as DO_EXIT or an ALERT carrying an alert and
         * a code.
         */
        private final RefKey message;

        private final DeviceSdkApi device;

        public ShutdownThread(DeviceSdkApi device, RefKey message) {
            this.message = message;
            this.device = device;
        }

        @Override
        public final void run() {
            // Renames the current thread, which is this ShutdownThread while run executes, so its
            // log lines can be told apart.
            Thread.currentThread().setName("InternalShutdownThread");
            Logger.LOG.beginThreadBlock(logTag).appendCode(268).newLine();
            device.requestShutdown(message);
        }
    }


    /**
     * Maps a device type to a device the auth mode allows: MIDENTITY unless the mode is SOFTWARE,
     * VIRTUALDEVICE unless it is HARDWARE. For example, HARDWARE with VIRTUALDEVICE yields null,
     * BOTH yields either device, and a null auth mode passes both inequality tests, so both
     * devices are selectable. A null or other type yields null.
     */
    private DeviceSdkApi deviceFor(AstDeviceType type) {
        DeviceSdkApi selected = null;
        if (type == AstDeviceType.MIDENTITY) {
            if (commManager.getAuthMode() != SdkConfig.AuthMode.SOFTWARE)
                selected = identityDevice;
        } else if (type == AstDeviceType.VIRTUALDEVICE) {
            if (commManager.getAuthMode() != SdkConfig.AuthMode.HARDWARE)
                selected = virtualDevice;
        }
        return selected;
    }

    /**
     * Lets the String overloads hand a char array or null to the char[] overloads, keeping null as
     * null instead of throwing.
     */
    private static char[] toCharArrayOrNull(String password) {
        return password == null ? null : password.toCharArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final DeviceSdkApi getState(AstDeviceType type) {
        // Unlike deviceFor, the auth mode is not checked: MIDENTITY returns the identity device,
        // and every other value, null included, returns the virtual device.
        return type == AstDeviceType.MIDENTITY ? identityDevice : virtualDevice;
    }

    /**
     * Monitor shared by the public operations so that they never run concurrently on one instance;
     * the web view close methods use this instance's monitor instead.
     */
    private final Object lock = new Object();

    /**
     * Binds the application context and the listener to the SDK.
     */
    public final void bindListener(Context activity, LoggingSdkListener listener) {
        // Besides the constructor, this can be called again to replace the context and listener on
        // every component.
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(187).newLine();

            // The context is checked before the shared AppContext is updated, but the listener is
            // checked after, so a null listener throws with the new context already in place.
            if (activity == null) throw new NullPointerException("Activity is null");

            final AppContext app = AppContext.INSTANCE;
            app.setContext(activity);

            if (listener == null) throw new NullPointerException("AstSdkListener is null");
            this.sdkListener = listener;

            // Registers this instance as the listener's monitor, in addition to it being the
            // listener's target.
            this.sdkListener.setMonitor(this);

            commManager.setListener(listener);

            identityDevice.setListener(listener);
            virtualDevice.setListener(listener);

            // The config bundle is loaded only after every component has the new listener.
            commManager.loadConfigBundle();

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(188).newLine();
        }
    }

    /**
     * Native handle kept per instance: init calls startWorker on it, and exit calls nb_14 on it.
     */
    private final InterfaceNative nativeInterface = new InterfaceNative();

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setLimits(AstDeviceType type, int alert, int code) {

        // Shutdown with an ALERT key runs on its own thread, but only for a device the auth mode
        // allows.
        DeviceSdkApi selectedDevice = deviceFor(type);
        if (selectedDevice != null) {
            new ShutdownThread(selectedDevice, new RefKey(DeviceOperation.ALERT, alert, code)).start();
        }

        // In BOTH mode, a limit on the virtual device also ends the identity device, synchronously
        // on the caller's thread.
        if ((commManager.getAuthMode() == SdkConfig.AuthMode.BOTH) && (type == AstDeviceType.VIRTUALDEVICE)) {
            identityDevice.requestShutdown(new RefKey(DeviceOperation.DO_EXIT));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onConnectionChanged(AstDeviceType deviceType, AstConnectionState state) {
        // Only DISCONNECTED is acted on. The allowed device gets an asynchronous DO_EXIT, and for
        // the virtual device the identity device is also stopped synchronously on this thread,
        // whatever the auth mode.
        if (state == AstConnectionState.DISCONNECTED) {
            DeviceSdkApi selectedDevice = deviceFor(deviceType);
            if (selectedDevice != null) {
                Thread sdFinisher = new ShutdownThread(selectedDevice, new RefKey(DeviceOperation.DO_EXIT));
                sdFinisher.start();
            }

            /* if this is a virtual device, also stop the midentity */
            if (deviceType == AstDeviceType.VIRTUALDEVICE) {
                Logger.LOG.beginThreadBlock(logTag).appendCode(269).newLine();
                identityDevice.requestShutdown(new RefKey(DeviceOperation.DO_EXIT));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onConnectionUpdated(AstDeviceType deviceType, AstConnectionState state) {

        // Acts only when the identity device disconnects in BOTH mode, ending it on a
        // ShutdownThread; every other combination is ignored.
        if (state == AstConnectionState.DISCONNECTED) {

            DeviceSdkApi selectedDevice = deviceFor(deviceType);
            if ((selectedDevice != null) && (deviceType == AstDeviceType.MIDENTITY)) {
                if (commManager.getAuthMode() == SdkConfig.AuthMode.BOTH) {
                    Logger.LOG.beginThreadBlock(logTag).appendCode(270).newLine();
                    new ShutdownThread(selectedDevice, new RefKey(DeviceOperation.DO_EXIT)).start();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void closeWebView(Activity pActivity) {
        Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(226).newLine();

        // Under this instance's monitor the stored view is blanked with about:blank, then
        // destroyed, then removed; an activity with no view only leads to a remove.
        synchronized (this) {
            if (mWebViews.get(pActivity) == null) {
                mWebViews.remove(pActivity);
            } else {
                mWebViews.get(pActivity).getWebView().loadUrl("about:blank");
                mWebViews.get(pActivity).destroy();

                mWebViews.remove(pActivity);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void closeWebViews() {
        Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(227).newLine();

        synchronized (this) {
            // Each view is blanked and destroyed before the map is cleared; exit calls this while
            // it already holds lock, so lock is taken first and this instance's monitor second.
            for (TrustedWebView w : mWebViews.values()) {
                if (w != null) {
                    w.getWebView().loadUrl("about:blank");
                    w.destroy();
                }
            }

            mWebViews.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enableCookieSharing(boolean enable) {
        // The cookie setting is static on NativeChannel, so it applies to every channel and not
        // only to the caller's.
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(230).appendBoolean(enable).appendCode(231).newLine();

            NativeChannel.setCookieSync(enable);

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(232).newLine();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exit(int statusCode) {
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(228).newLine();

            // Teardown order: broadcast receivers are unregistered first, then the native call,
            // then both devices get DO_EXIT requests before the channels are released.
            ReceiverRegistry.INSTANCE.unregisterAll();

            nativeInterface.nb_14();

            identityDevice.requestShutdown(new RefKey(DeviceOperation.DO_EXIT));
            virtualDevice.requestShutdown(new RefKey(DeviceOperation.DO_EXIT));

            // Every entry is a NativeChannel because getAstChannel is the only code here that
            // fills the map; each is released before the map is emptied.
            for (AstChannel channel : channels.values()) {
                ((NativeChannel) channel).release();
            }

            channels.clear();

            // Web views and cookies are cleared after the devices and channels are gone.
            closeWebViews();

            NativeChannel.clearCookies();

            // Sets the static NativeConnection.firstSend flag back to true before the next session
            // starts.
            NativeConnection.firstSend = true;

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(229).newLine();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getAppConfigParameterData() {
        // Returns the stored app config bytes, or null after an IOException has been reported as
        // READ_APP_CONFIG_FAILED.
        byte[] bytes = null;
        try {
            bytes = ConfigStorage.INSTANCE.readAppConfig();
        } catch (IOException e) {
            reportError(SdkErrorCode.READ_APP_CONFIG_FAILED.code);
        }

        return bytes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AstChannel getAstChannel() {
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(253).newLine();

            // In SOFTWARE and BOTH mode only the virtual device's state decides; in HARDWARE mode
            // the identity device's; a null auth mode returns null at once. An uninitialized
            // device gives null rather than a channel.
            if ((commManager.getAuthMode() == SdkConfig.AuthMode.SOFTWARE) || (commManager.getAuthMode() == SdkConfig.AuthMode.BOTH)) {
                if (virtualDevice.state == CommandState.UNINITIALIZED) {
                    Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(254).newLine();
                    return null;
                }
            } else if (commManager.getAuthMode() == SdkConfig.AuthMode.HARDWARE) {
                if (identityDevice.state == CommandState.UNINITIALIZED) {
                    Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(255).newLine();
                    return null;
                }
            } else if (commManager.getAuthMode() == null) {
                Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(256).newLine();
                return null;
            }

            AstChannel currentChannel = null;
            // The thread id is boxed to a Long key, so each calling thread gets its own channel.
            Long threadId = Thread.currentThread().getId();

            // The map is also guarded by its own monitor because every NativeChannel holds a
            // reference to it.
            synchronized (channels) {
                if (channels.get(threadId) == null) {
                    channels.put(threadId, new NativeChannel(channels));
                } else if (!((NativeChannel) channels.get(threadId)).isConnected()) {
                    channels.remove(threadId).closeConnection();
                    channels.put(threadId, new NativeChannel(channels));
                }
            }

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(257).newLine();

            // Read after the inner block; the entry was created or replaced there if needed.
            currentChannel = channels.get(threadId);

            return currentChannel;
        }
    }

    /**
     * This function checks the size of the current screen of the
     * device and compares it to the allowed hosts list.
     *
     * @return Returns true if the current device's screen size is allowed and false otherwise.
     */
    private boolean isScreenSizeAllowed() {
        // Accepts either ".*" or a rule of the form "<=normal;>=600": a size class for old
        // platforms and a three-digit smallest-width dp for API 13 and later. Anything else is
        // rejected.
        boolean isAllowedScreen = false;

        final Context context = AppContext.INSTANCE.getContext();
        final Configuration config = context.getResources().getConfiguration();
        // Position of the ';' separator; it is -1 when the string has none, but it is only used
        // after the format check, which requires a ';'.
        final int spaceIndex = commManager.getAllowedHostDevices().indexOf(';');

        Logger.LOG.beginThreadBlock(logTag).appendCode(271).newLine();

        // String.matches has to match the whole string, so for example "<=large;>=1000", with four
        // digits, fails and the screen is not allowed.
        if (!commManager.getAllowedHostDevices().matches("^(\\.\\*|[<>][=](small|normal|large|xlarge)[;][<>][=][0-9]{3})")) {
            Logger.LOG.beginThreadBlock(logTag).appendCode(272).appendText(commManager.getAllowedHostDevices()).newLine();

        } else if (commManager.getAllowedHostDevices().equals(".*")) {
            isAllowedScreen = true;
            Logger.LOG.beginThreadBlock(logTag).appendCode(273).newLine();

        } else {

            // Parse allowed list
            boolean greaterFlag;
            String allowedScreenSize;
            // Example "<=large;>=600": the ';' is at index 7, so API 13+ takes ";>=600" and older
            // versions take "<=large".
            if (android.os.Build.VERSION.SDK_INT >= 13) {
                allowedScreenSize = commManager.getAllowedHostDevices().substring(spaceIndex).trim();
            } else {
                allowedScreenSize = commManager.getAllowedHostDevices().substring(0, spaceIndex).trim();
            }

            // A part without ">=" is treated as "<=", the only other operator the format allows.
            if (allowedScreenSize.contains(">=")) {
                greaterFlag = true;
            } else {
                greaterFlag = false;
            }
            // Removing the operator characters leaves "600" or "large" from the example above.
            allowedScreenSize = allowedScreenSize.replaceAll("[><=;]", "");
            Logger.LOG.beginThreadBlock(logTag).appendCode(274).appendText(allowedScreenSize).appendCode(275).appendInt(Build.VERSION.SDK_INT).newLine();

            if (android.os.Build.VERSION.SDK_INT >= 13) {
                // The format check guarantees exactly three digits here, so this parse cannot
                // fail.
                final int allowedSize = Integer.valueOf(allowedScreenSize);

                try {
                    // Use reflection to find the smallest dimension of the device
                    Field dpField = config.getClass().getDeclaredField("smallestScreenWidthDp");
                    int actualSize = dpField.getInt(config);
                    Logger.LOG.beginThreadBlock(logTag).appendCode(276).appendInt(actualSize).newLine();

                    // Determine if device has allowed size
                    if ((actualSize <= allowedSize && !greaterFlag) ||
                            (actualSize >= allowedSize && greaterFlag)) {
                        isAllowedScreen = true;
                        Logger.LOG.beginThreadBlock(logTag).appendCode(277).newLine();
                        return isAllowedScreen;
                    }
                } catch (Exception e) {
                    reportError(SdkErrorCode.ERROR_ALLOWED_HOST_DEVICES_ACCESSING_DEVICE_CONFIG.code);
                    Logger.LOG.beginThreadBlock(logTag).appendCode(278).newLine();
                    return isAllowedScreen;
                }

            } else {
                // Stays 0 only if no name matched, which the format check rules out.
                int allowedScreenLayout = 0;

                if (allowedScreenSize.equals("small")) {
                    allowedScreenLayout = Configuration.SCREENLAYOUT_SIZE_SMALL;
                } else if (allowedScreenSize.equals("normal")) {
                    allowedScreenLayout = Configuration.SCREENLAYOUT_SIZE_NORMAL;
                } else if (allowedScreenSize.equals("large")) {
                    allowedScreenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
                } else if (allowedScreenSize.equals("xlarge")) {
                    allowedScreenLayout = Configuration.SCREENLAYOUT_SIZE_XLARGE;
                }

                Logger.LOG.beginThreadBlock(logTag).appendCode(279).appendInt((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)).newLine();
                // The masked screen layout size is compared by value, and the platform constants
                // rise from small to xlarge, so "<=large" accepts small, normal and large.
                if (((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= allowedScreenLayout && !greaterFlag)
                        || ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= allowedScreenLayout && greaterFlag)) {
                    isAllowedScreen = true;
                    Logger.LOG.beginThreadBlock(logTag).appendCode(280).newLine();
                    return isAllowedScreen;
                }
            }

            // Reached when the size falls outside the bound; the method then returns false.
            Logger.LOG.beginThreadBlock(logTag).appendCode(281).newLine();

        }
        return isAllowedScreen;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AstStatus init(String deviceType, byte[] authHandles, String tmdUrl) {  // CheckStyle: ignore

        // Steps run in a fixed order and the first status that is not OK is returned at once: comm
        // init, config parameters, device info, permissions, worker start, host check, then device
        // initialization.
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(189).appendText(deviceType).appendCode(190).appendText(CommonUtils.toHex(authHandles)).appendCode(191).appendText(tmdUrl).appendCode(192).newLine();

            if (!nativeLoaded) {
                Logger.LOG.beginThreadBlock(logTag).appendText(SdkErrorCode.ERROR_NATIVE_LIBRARY_NOT_EXIST.toString());
                // Without the native library bindListener was never run, so the listener may be
                // null and the report is skipped.
                if (sdkListener != null) {
                    reportError(SdkErrorCode.ERROR_NATIVE_LIBRARY_NOT_EXIST.getCode());
                }
                return AstStatus.INTERNAL_ERROR;
            }

            // Cookies from an earlier session are cleared before any new connection is set up.
            NativeChannel.clearCookies();

            AstStatus status = commManager.init(deviceType, authHandles, tmdUrl);
            if (status != AstStatus.OK) {
                return status;
            }

            status = commManager.loadConfigParameters();
            if (status != AstStatus.OK) {
                return status;
            }

            status = commManager.loadDeviceInfo();
            if (status != AstStatus.OK) {
                return status;
            }

            status = commManager.checkPermissions();
            if (status != AstStatus.OK) {
                return status;
            }

            // The worker is started before the host device check, so it runs even when the screen
            // is refused.
            nativeInterface.startWorker();

            /* check if this app is allowed to run on this device */
            if (!isScreenSizeAllowed()) {
                // For a refused screen, the listener gets UNSUPPORTED_HOST_DEVICE and both devices
                // are put in BLOCKED_STATE, yet init still returns the OK status left by
                // checkPermissions.
                Logger.LOG.beginThreadBlock(sdkLogTag).appendEnum(SdkErrorCode.PARAM_ALLOWED_HOST_DEVICES_TYPE).newLine();
                sdkListener.onInformationAvailable(AstContextType.SYSTEM,
                        AstInformationKey.UNSUPPORTED_HOST_DEVICE, null);

                /* ensure all commands are blocked */
                virtualDevice.state = CommandState.BLOCKED_STATE;
                identityDevice.state = CommandState.BLOCKED_STATE;

            } else {

                // In BOTH mode the virtual device is initialized first, and a failure there skips
                // the identity device; a null auth mode initializes neither device and returns OK.
                if ((commManager.getAuthMode() == SdkConfig.AuthMode.SOFTWARE) || (commManager.getAuthMode() == SdkConfig.AuthMode.BOTH)) {
                    status = virtualDevice.initialize(commManager);
                    if (status != AstStatus.OK) {
                        return status;
                    }
                }

                if ((commManager.getAuthMode() == SdkConfig.AuthMode.HARDWARE) || (commManager.getAuthMode() == SdkConfig.AuthMode.BOTH)) {
                    status = identityDevice.initialize(commManager);
                    if (status != AstStatus.OK) {
                        return status;
                    }
                }
            }

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(193).appendText(status.toString()).appendCode(194).newLine();

            return status;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WebView openWebView(Activity pActivity, String url) {

        Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(220).appendText(url).appendCode(221).newLine();

        // Convenience overload that opens the view with no web view listener.
        return openWebView(pActivity, url, null);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public WebView openWebView(Activity pActivity, String url,
                               AstWebViewListener pWebViewListener) {

        Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(222).appendText(url).appendCode(223).newLine();

        // Only the activity is checked here; a null url creates a view without loading a page.
        if (pActivity == null) {
            throw new NullPointerException("Activity parameter must not be null.");
        }

        // Unchecked cast: the WHITELIST config parameter is assumed to be a List of String.
        List<String> whitelist =
                (List<String>) sdkListener.getAppConfigParameter(
                        AstConfigParameter.WHITELIST);


        String webViewErrorPage = (String) this.sdkListener.getAppConfigParameter(
                AstConfigParameter.WEB_VIEW_ERROR_PAGE);

        // With no configured error page, this fixed text is used.
        if (webViewErrorPage == null) {
            webViewErrorPage = "Error - The requested page could not be opened";
        }

        WebView webView;
        try {
            // A CommException is logged, reported as WEBVIEW_INITIALIZE_FAILED and turned into a
            // null return; other exceptions reach the caller.
            webView = getOrCreateWebView(pActivity, url, whitelist, webViewErrorPage, pWebViewListener);
        } catch (CommException exception) {
            Logger.LOG.beginThreadBlock(logTag).appendEnum(SdkErrorCode.WEBVIEW_INITIALIZE_FAILED).appendCode(224).appendThrowable(exception).newLine();
            reportError(SdkErrorCode.WEBVIEW_INITIALIZE_FAILED.code);
            webView = null;
        }

        return webView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AstUpdate registerUpdate(AstUpdateListener listener) {
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(251).newLine();

            // A single handler is registered on both devices, whatever the auth mode, and is also
            // returned as the AstUpdate.
            UpdateHandler updateHandler = new UpdateHandler(listener, sdkListener, this);

            virtualDevice.registerHardwareCallback(updateHandler);
            identityDevice.registerHardwareCallback(updateHandler);

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(252).newLine();

            return updateHandler;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Override
    public void deactivate() {
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(233).newLine();

            try {
                // Passes a null user id to the data store; a CommException is only logged and
                // nothing is sent to the listener.
                UserDataStore.getInstance().deactivateUser(null);
            } catch (CommException exception) {
                Logger.LOG.beginThreadBlock(logTag).appendCode(234).appendThrowable(exception).newLine();
            }

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(235).newLine();
            return;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doActivation(AstDeviceType deviceType, String activationCode,
                             String userId, String pin) {
        // Converts the String arguments with toCharArrayOrNull and delegates to the char[]
        // overload, so both paths behave the same way.
        doActivation(
                deviceType,
                toCharArrayOrNull(activationCode),
                userId, toCharArrayOrNull(pin));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doActivation(AstDeviceType deviceType, char[] activationCode,
                             String userId, char[] pin) {
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(195).appendText(userId).appendCode(196).newLine();

            // The secrets are wrapped at once; every early return wipes both, while the success
            // path passes them to the device without wiping them here.
            SecureChars securePin = new SecureChars(pin);
            SecureChars secureActivationCode = new SecureChars(activationCode);

            // A null type is answered with INVALID_DEVICE plus INVALID_DEVICE_TYPE; a type the
            // auth mode does not allow gets INVALID_DEVICE plus DEVICE_TYPE_NOT_AVAILABLE.
            if (deviceType == null) {
                sdkListener.onActivationEnd(deviceType, AstStatus.INVALID_DEVICE);
                sdkListener.onReport(deviceType, SdkErrorCode.INVALID_DEVICE_TYPE.code);
                SecureChars.wipe(securePin);
                SecureChars.wipe(secureActivationCode);
                return;
            }

            DeviceSdkApi selectedDevice = deviceFor(deviceType);
            if (selectedDevice == null) {
                sdkListener.onActivationEnd(deviceType, AstStatus.INVALID_DEVICE);
                sdkListener.onReport(deviceType, SdkErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
                SecureChars.wipe(securePin);
                SecureChars.wipe(secureActivationCode);
                return;
            }

            Logger.LOG.appendVariable(userId);
            selectedDevice.activate(secureActivationCode, userId, securePin);

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(197).newLine();
            return;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void doConnectHwDevice(String deviceName) {
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(261).appendText(deviceName).appendCode(262).newLine();

            // In BOTH mode the virtual device has to be ready first; in every other mode the
            // request goes straight to the identity device.
            if ((commManager.getAuthMode() == SdkConfig.AuthMode.BOTH) && (!virtualDevice.isStateReady())) {
                sdkListener.onConnectHwDeviceEnd(AstStatus.INVALID_STATE);
                sdkListener.onReport(
                        AstDeviceType.MIDENTITY,
                        SdkErrorCode.CONNECTHWDEVICE_VIRTUAL_DEVICE_NOT_LOGGED_IN.code);
                Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(263).newLine();
                return;
            }

            identityDevice.connectHwDevice(commManager, deviceName);

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(264).newLine();
            return;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void doDeactivate(String userId) {
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(236).appendText(userId).appendCode(237).newLine();

            // Refused when the configured device type is MIDENTITY, and an empty user list is
            // returned with INVALID_STATE.
            if (commManager.getDeviceType() == AstDeviceType.MIDENTITY) {
                sdkListener.onDeactivateEnd(
                        AstStatus.INVALID_STATE,
                        new LinkedList<String>());
                sdkListener.onReport(
                        AstDeviceType.MIDENTITY,
                        SdkErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
                return;
            }

            try {
                // The limit is 64 bytes of UTF-8, not 64 characters: 64 ASCII characters pass,
                // while 33 two-byte characters (66 bytes) are rejected. A null user id skips the
                // check and goes on to deactivateUser.
                if (userId != null && userId.getBytes("UTF-8").length > 64) {
                    sdkListener.onDeactivateEnd(
                            AstStatus.INVALID_PARAMETER,
                            UserDataStore.getInstance().listUsers());
                    sdkListener.onReport(
                            AstDeviceType.VIRTUALDEVICE,
                            SdkErrorCode.DEACTIVATE_PARAMETER_USERID_IS_TOO_LONG.code);
                    return;
                }
            } catch (UnsupportedEncodingException exception) {
                sdkListener.onDeactivateEnd(
                        AstStatus.INVALID_PARAMETER,
                        UserDataStore.getInstance().listUsers());
                sdkListener.onReport(
                        AstDeviceType.VIRTUALDEVICE,
                        SdkErrorCode.UNSUPPORTED_STRING_ENCODING.code);
                return;
            }

            try {
                // On success and on failure alike, the listener gets the user list read after the
                // attempt; a CommException maps to INVALID_USER_ID.
                UserDataStore.getInstance().deactivateUser(userId);
                sdkListener.onDeactivateEnd(
                        AstStatus.OK,
                        UserDataStore.getInstance().listUsers());
            } catch (CommException exception) {
                sdkListener.onDeactivateEnd(
                        AstStatus.INVALID_USER_ID,
                        UserDataStore.getInstance().listUsers());
            }

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(238).newLine();
            return;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doDetectHwDevices() {
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(258).newLine();

            // Same guard as doConnectHwDevice: in BOTH mode a virtual device that is not ready
            // blocks detection with INVALID_STATE.
            if ((commManager.getAuthMode() == SdkConfig.AuthMode.BOTH) && (!virtualDevice.isStateReady())) {
                sdkListener.onDetectHwDevicesEnd(AstStatus.INVALID_STATE, new LinkedList<String>());
                sdkListener.onReport(
                        AstDeviceType.MIDENTITY,
                        SdkErrorCode.DETECTHWDEVICE_VIRTUAL_DEVICE_NOT_LOGGED_IN.code);
                Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(259).newLine();
                return;
            }

            identityDevice.detectHwDevices(commManager);
            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(260).newLine();
            return;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doDisconnectHwDevice() {

        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(265).newLine();

            // SOFTWARE mode has no hardware device to disconnect; cookies are cleared only in
            // HARDWARE mode, and BOTH keeps them.
            if (commManager.getAuthMode() == SdkConfig.AuthMode.SOFTWARE) {
                sdkListener.onDisconnectHwDeviceEnd(AstStatus.INVALID_DEVICE);
                sdkListener.onReport(
                        AstDeviceType.MIDENTITY,
                        SdkErrorCode.INVALID_DEVICE_TYPE.code);
                Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(266).newLine();
                return;
            }

            if (commManager.getAuthMode() == SdkConfig.AuthMode.HARDWARE) {
                NativeChannel.clearCookies();
            }

            // The identity device is shut down synchronously on this thread, and OK is reported
            // afterwards without checking the shutdown's outcome.
            identityDevice.requestShutdown(new RefKey(DeviceOperation.DO_EXIT));

            sdkListener.onDisconnectHwDeviceEnd(AstStatus.OK);
            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(267).newLine();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void doGetProperty(AstDeviceType deviceType, String name, AstPropertyOwner owner) {

        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(247).newLine();

            // On an invalid device the end callback gets null name and value plus zero numeric
            // fields, since no property was read.
            if (deviceType == null) {
                sdkListener.onGetPropertyEnd(deviceType, AstStatus.INVALID_DEVICE, null, null, 0, 0);
                sdkListener.onReport(deviceType, SdkErrorCode.INVALID_DEVICE_TYPE.code);
                return;
            }

            DeviceSdkApi selectedDevice = deviceFor(deviceType);
            if (selectedDevice == null) {
                sdkListener.onGetPropertyEnd(deviceType, AstStatus.INVALID_DEVICE, null, null, 0, 0);
                sdkListener.onReport(deviceType, SdkErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
                return;
            }

            selectedDevice.requestProperty(name, owner);

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(248).newLine();
            return;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doGetPropertyRequest(AstDeviceType deviceType) {
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(249).newLine();

            if (deviceType == null) {
                sdkListener.onGetPropertyBegin(deviceType, AstStatus.INVALID_DEVICE);
                sdkListener.onReport(deviceType, SdkErrorCode.INVALID_DEVICE_TYPE.code);
                return;
            }

            DeviceSdkApi selectedDevice = deviceFor(deviceType);
            if (selectedDevice == null) {
                sdkListener.onGetPropertyBegin(deviceType, AstStatus.INVALID_DEVICE);
                sdkListener.onReport(deviceType, SdkErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
                return;
            }

            // A get-property request ends the device's property update, while doSetPropertyRequest
            // starts one through startPropertyUpdate.
            selectedDevice.finishPropertyUpdate();

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(250).newLine();
            return;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doLogin(AstDeviceType deviceType, String pin, String userId) {
        doLogin(deviceType, toCharArrayOrNull(pin), userId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doLogin(AstDeviceType deviceType, char[] pin, String userId) {
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(198).appendEnum(deviceType).appendCode(199).newLine();

            // The PIN is wrapped before validation, so both early returns can wipe it; the user id
            // is logged as a variable before login.
            SecureChars securePin = new SecureChars(pin);

            if (deviceType == null) {
                sdkListener.onLoginEnd(deviceType, AstStatus.INVALID_DEVICE, null, null, 0, 0);
                sdkListener.onReport(
                        deviceType,
                        SdkErrorCode.INVALID_DEVICE_TYPE.code);

                SecureChars.wipe(securePin);
                return;
            }

            DeviceSdkApi selectedDevice = deviceFor(deviceType);
            if (selectedDevice == null) {
                sdkListener.onLoginEnd(deviceType, AstStatus.INVALID_DEVICE, null, null, 0, 0);
                sdkListener.onReport(
                        deviceType,
                        SdkErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);

                SecureChars.wipe(securePin);
                return;
            }

            Logger.LOG.appendVariable(userId);
            selectedDevice.login(securePin, userId);

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(200).newLine();
            return;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doPinChange(AstDeviceType deviceType, AstConfirmation confirmation,
                            String oldPin, String newPin) {
        doPinChange(deviceType, confirmation, toCharArrayOrNull(oldPin),
                toCharArrayOrNull(newPin));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doPinChange(AstDeviceType deviceType,
                            AstConfirmation confirmation, char[] oldPin, char[] newPin) {
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(212).appendEnum(confirmation).appendCode(213).newLine();

            // Both PINs are wrapped together and wiped together on each early return; the
            // confirmation value is logged, the PINs are not.
            SecureChars securePinOld = new SecureChars(oldPin);
            SecureChars securePinNew = new SecureChars(newPin);

            if (deviceType == null) {
                sdkListener.onPinChangeEnd(deviceType, AstStatus.INVALID_DEVICE, 0);
                sdkListener.onReport(
                        deviceType,
                        SdkErrorCode.INVALID_DEVICE_TYPE.code);

                SecureChars.wipe(securePinOld);
                SecureChars.wipe(securePinNew);
                return;
            }

            DeviceSdkApi selectedDevice = deviceFor(deviceType);

            if (selectedDevice == null) {

                Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(214).appendText(AstStatus.INVALID_DEVICE.toString()).appendCode(215).newLine();

                sdkListener.onPinChangeEnd(deviceType, AstStatus.INVALID_DEVICE, 0);
                sdkListener.onReport(
                        deviceType,
                        SdkErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);

                SecureChars.wipe(securePinOld);
                SecureChars.wipe(securePinNew);
                return;
            }

            selectedDevice.confirmPinChange(confirmation, securePinOld, securePinNew);
            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(216).newLine();
            return;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doPinChangeRequest(AstDeviceType deviceType) {
        synchronized (lock) {

            // The null check runs before the log line because that line calls
            // deviceType.toString().
            if (deviceType == null) {
                Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(206).newLine();
                sdkListener.onPinChangeBegin(deviceType, AstStatus.INVALID_DEVICE);
                sdkListener.onReport(
                        deviceType,
                        SdkErrorCode.INVALID_DEVICE_TYPE.code);
                return;
            }

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(207).appendText(deviceType.toString()).appendCode(208).newLine();

            DeviceSdkApi selectedDevice = deviceFor(deviceType);

            if (selectedDevice == null) {

                Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(209).appendText(AstStatus.INVALID_DEVICE.toString()).appendCode(210).newLine();

                sdkListener.onPinChangeBegin(deviceType, AstStatus.INVALID_DEVICE);
                sdkListener.onReport(
                        deviceType,
                        SdkErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
                return;
            }

            selectedDevice.requestChangePin();
            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(211).newLine();
            return;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doPinRequired(AstDeviceType deviceType,
                              AstConfirmation confirmation, String pin) {
        doPinRequired(deviceType, confirmation, toCharArrayOrNull(pin));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doPinRequired(AstDeviceType deviceType,
                              AstConfirmation confirmation, char[] pin) {
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(203).appendEnum(confirmation).appendCode(204).newLine();

            // Same pattern as doLogin: wrap first, wipe on an invalid or unavailable type,
            // otherwise hand the PIN to the device.
            SecureChars securePin = new SecureChars(pin);

            if (deviceType == null) {
                sdkListener.onPinRequiredEnd(deviceType, AstStatus.INVALID_DEVICE, 0);
                sdkListener.onReport(
                        deviceType,
                        SdkErrorCode.INVALID_DEVICE_TYPE.code);

                SecureChars.wipe(securePin);
                return;
            }

            DeviceSdkApi selectedDevice = deviceFor(deviceType);

            if (selectedDevice == null) {
                sdkListener.onPinRequiredEnd(deviceType, AstStatus.INVALID_DEVICE, 0);
                sdkListener.onReport(
                        deviceType,
                        SdkErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);

                SecureChars.wipe(securePin);
                return;
            }

            selectedDevice.confirmPin(confirmation, securePin);

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(205).newLine();
            return;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doPinUnblock(String pin1, String pin2) {
        doPinUnblock(toCharArrayOrNull(pin1),
                toCharArrayOrNull(pin2));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doPinUnblock(char[] pin1, char[] pin2) {
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(239).newLine();
            // Goes straight to the identity device, with no auth-mode or device checks and no wipe
            // at this level.
            identityDevice.handlePinPair(new SecureChars(pin1), new SecureChars(pin2));
            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(240).newLine();
            return;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doReactivation(String activationCode, String userId, String pin) {
        doReactivation(
                toCharArrayOrNull(activationCode),
                userId, toCharArrayOrNull(pin));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doReactivation(char[] activationCode, String userId, char[] pin) {
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(201).newLine();

            SecureChars activationCodeChars = new SecureChars(activationCode);
            SecureChars pinChars = new SecureChars(pin);

            // Goes straight to the virtual device, without the deviceFor auth-mode check used by
            // doActivation.
            virtualDevice.reactivate(activationCodeChars, userId, pinChars);
            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(202).newLine();
            return;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void doSetProperty(AstDeviceType deviceType, String name, byte[] value,
                              AstPropertyType type, AstPropertyOwner owner, int preWriteDelay,
                              int postWriteDelay) {
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(245).newLine();

            if (deviceType == null) {
                // An invalid device is answered with -1 for both numeric result fields, unlike the
                // zeros used by doGetProperty.
                sdkListener.onSetPropertyEnd(deviceType, AstStatus.INVALID_DEVICE, -1, -1);
                sdkListener.onReport(deviceType, SdkErrorCode.INVALID_DEVICE_TYPE.code);
                return;
            }

            DeviceSdkApi selectedDevice = deviceFor(deviceType);
            if (selectedDevice == null) {
                sdkListener.onSetPropertyEnd(deviceType, AstStatus.INVALID_DEVICE, -1, -1);
                sdkListener.onReport(deviceType, SdkErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
                return;
            }

            // The pre- and post-write delays are forwarded to the device unchanged.
            selectedDevice.setProperty(name, value, type, owner, preWriteDelay, postWriteDelay);

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(246).newLine();
            return;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doSetPropertyRequest(AstDeviceType deviceType) {
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(243).newLine();

            if (deviceType == null) {
                sdkListener.onSetPropertyBegin(deviceType, AstStatus.INVALID_DEVICE);
                sdkListener.onReport(deviceType, SdkErrorCode.INVALID_DEVICE_TYPE.code);
                return;
            }

            DeviceSdkApi selectedDevice = deviceFor(deviceType);
            if (selectedDevice == null) {
                sdkListener.onSetPropertyBegin(deviceType, AstStatus.INVALID_DEVICE);
                sdkListener.onReport(deviceType, SdkErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
                return;
            }

            selectedDevice.startPropertyUpdate();

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(244).newLine();
            return;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doTransaction(AstDeviceType deviceType, AstConfirmation confirmation, String text) {
        synchronized (lock) {

            // Only the confirmation value is logged; the transaction text goes to the device as a
            // plain String, without wrapping.
            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(217).appendEnum(confirmation).appendCode(218).newLine();

            if (deviceType == null) {
                sdkListener.onTransactionEnd(deviceType, AstStatus.INVALID_DEVICE);
                sdkListener.onReport(
                        deviceType,
                        SdkErrorCode.INVALID_DEVICE_TYPE.code);
                return;
            }

            DeviceSdkApi selectedDevice = deviceFor(deviceType);

            if (selectedDevice == null) {
                sdkListener.onTransactionEnd(deviceType, AstStatus.INVALID_DEVICE);
                sdkListener.onReport(
                        deviceType,
                        SdkErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
                return;
            }

            selectedDevice.confirmTransaction(confirmation, text);

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(219).newLine();
            return;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doTransportPin(String pin1, String pin2) {
        doTransportPin(toCharArrayOrNull(pin1),
                toCharArrayOrNull(pin2));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doTransportPin(char[] pin1, char[] pin2) {
        synchronized (lock) {

            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(241).newLine();
            // Like doPinUnblock, the pair goes to the identity device without auth-mode checks.
            identityDevice.handleTransportPinPair(new SecureChars(pin1), new SecureChars(pin2));
            Logger.LOG.beginThreadBlock(sdkLogTag).appendCode(242).newLine();
            return;
        }
    }
}
