/*
 * Builds a WebView whose HTTPS connections are checked against the certificates held in
 * ConfigStorage, and turns WebView and SSL failures into WebViewErrorCode values for the SDK
 * listener or the log. The constructor loads those certificates into a BKS key store and builds a
 * TLS SSLContext around a PinnedTrustManager. It installs that context's socket factory into a
 * static field of android.net.http.HttpsConnection by reflection, then creates the WebView with
 * caching and file access switched off. It attaches a SecureWebViewClient that shares the same
 * trust store and trust manager. loadUrl drives page loads, reportSslError, allowUrl and
 * notifyUrlBlocked carry failures and decisions outward, and destroy drops the trust store and
 * clears the WebView cache.
 */
package unnamed;

import android.app.Activity;
import android.net.http.SslError;
import android.view.ViewGroup;
import android.webkit.CacheManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.AstWebViewListener;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.sdk.comm.CommException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public final class TrustedWebView {

    private final String logTag = CommonUtils.objectSimpleName(this);

    /**
     * Always set by the constructor; allowUrl forwards to it without a null check.
     */
    private SecureWebViewClient mWebViewClient;

    /**
     * Only this class's reference is cleared by destroy; the client keeps the reference it was
     * given at construction.
     */
    private KeyStore mTrustStore;

    private PinnedTrustManager mPinnedTrustManager;

    /**
     * Package-visible and null until the constructor creates the view; getWebView returns this
     * same instance.
     */
    WebView webView = null;
    private AstSdkListener sdkListener;


    /**
     * Constructor of WebView class.
     *
     * @param activity         Activity which is taking place in.
     * @param allowedHosts     Set of allowed url patterns
     * @param sdkListener      SDK listener for handling webview related events
     * @param webViewListener  listener for handling webview related events
     */
    public TrustedWebView(final Activity activity, final Set<String> allowedHosts,
                          AstSdkListener sdkListener, AstWebViewListener webViewListener)
            throws CommException, ClassNotFoundException, IllegalAccessException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Stored first and never null-checked later, so a null listener makes notifyUrlBlocked and
        // reportSslError with showCustomData true throw.
        this.sdkListener = sdkListener;

        // Any read or parse failure arrives here as a CommException, so construction stops before
        // the reflection step or the WebView is created.
        mTrustStore = loadTrustStore();

        KeyManagerFactory keyManagerFactory =
                KeyManagerFactory.getInstance("X509");
        // The store holds only certificate entries and no password is given, so the resulting key
        // managers have no client key to present.
        keyManagerFactory.init(mTrustStore, null);

        mPinnedTrustManager = new PinnedTrustManager();
        // A single trust manager means every server chain on this context is judged by
        // PinnedTrustManager.checkServerTrusted instead of the platform default.
        TrustManager[] tm = new TrustManager[1];
        tm[0] = mPinnedTrustManager;

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), tm, new SecureRandom());

        Class<?> httpsConnectionClass;
        // Throws ClassNotFoundException, passed on by the constructor, when the device has no such
        // class.
        httpsConnectionClass = Class.forName("android.net.http.HttpsConnection");

        Field[] fields = httpsConnectionClass.getDeclaredFields();
        Field sslSocketFactoryField;
        // Scans every declared field by name. set(null, ...) writes a static field, so the factory
        // applies to all HttpsConnection use in the process, not only this view. If no field
        // matches, nothing is installed and no error is raised.
        for (int i = 0; i < fields.length; i++) {
            sslSocketFactoryField = fields[i];
            if (sslSocketFactoryField.getName().equals("mSslSocketFactory")) {
                sslSocketFactoryField.setAccessible(true);
                sslSocketFactoryField.set(null, sslContext.getSocketFactory());
            }
        }

        // Allow data urls also
        allowedHosts.add("data:.*");

        webView = new WebView(activity);
        // The client gets the same trust store and pinned trust manager as the socket factory, so
        // both judge certificates against the same ConfigStorage data.
        mWebViewClient = new SecureWebViewClient(this, allowedHosts, mTrustStore, mPinnedTrustManager);
        mWebViewClient.setListener(webViewListener);

        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);


        // No cache, no file access and no saved passwords limit what the page can leave behind or
        // read locally. DOM storage stays on and pages are kept to a single window.
        WebSettings settings = webView.getSettings();
        settings.setAppCacheEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(false);
        settings.setSavePassword(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportMultipleWindows(false);

        // Looked up by reflection because the method may be absent. NoSuchMethodException is
        // ignored silently, any other Throwable is logged, and construction continues either way.
        try { // try to disable cache using CacheManager.setCacheDisabled
            Method method = CacheManager.class.getDeclaredMethod("setCacheDisabled", boolean.class);
            method.setAccessible(true);
            method.invoke(null, true);
            // nothing to do if method not found
        } catch (NoSuchMethodException e) {
        } catch (Throwable t) {
            Logger.LOG.beginThreadBlock(logTag).
                    appendThrowable(t).
                    newLine();
        }

        // Attached only after all settings are applied.
        webView.setWebViewClient(mWebViewClient);
    }

    /**
     * Reads the trusted certificates as text, parses them one by one until CertificateReader
     * returns null, and stores each as a certificate entry. Empty input yields an empty store.
     * Each checked failure is rethrown as a CommException carrying a matching WebViewErrorCode.
     */
    private static KeyStore loadTrustStore() throws CommException {
        try {
            byte[] allowedCerts = ConfigStorage.INSTANCE.readTrustedCerts();

            ByteArrayInputStream in = new ByteArrayInputStream(allowedCerts);

            // Allow provider for BKS store type
            KeyStore trusted = KeyStore.getInstance("BKS", new BouncyCastleProvider());
            // load(null) creates an empty store; without it setCertificateEntry throws
            // KeyStoreException.
            trusted.load(null);

            // Parse the certificates in the stream
            CertificateReader reader = new CertificateReader(new InputStreamReader(in));
            while (true) {
                X509Certificate cert = (X509Certificate) reader.readCertificate();
                if (cert == null) {
                    break;
                }

                // The alias is the subject name, so a later certificate with the same subject
                // replaces the earlier entry.
                trusted.setCertificateEntry(cert.getSubjectX500Principal().getName(), cert);
            }

            reader.close();
            return trusted;
        } catch (IOException e) {
            throw new CommException(e, ErrorSource.WEBVIEW_MODEL, WebViewErrorCode.ERROR_KEY_STORE_READ_TRUSTED_CERTS.code);
        } catch (KeyStoreException e) {
            throw new CommException(e, ErrorSource.WEBVIEW_MODEL, WebViewErrorCode.ERRPR_KEY_STORE_CREATION_FAILED.code);
        } catch (NoSuchAlgorithmException e) {
            throw new CommException(e, ErrorSource.WEBVIEW_MODEL, WebViewErrorCode.ERROR_KEY_STORE_NO_SUCH_ALGORITHM.code);
        } catch (CertificateException e) {
            throw new CommException(e, ErrorSource.WEBVIEW_MODEL, WebViewErrorCode.ERROR_KEY_STORE_CERTIFICATE_EXCEPTION.code);
        }
    }

    /**
     * Loads the desired url or reloads the current url
     *
     * @param url url to load. In order to reload the current url set to null
     */
    public int loadUrl(String url) {
        // Returns 0 on success and the LOAD_URL_EXCEPTION code on any Exception, so callers must
        // check the int rather than catch.
        try {
            Logger.LOG.beginThreadBlock(logTag).
                    appendCode(380).appendText(url).
                    newLine();

            // A null url reloads whatever page is current instead of loading a new one.
            if (url != null)
                webView.loadUrl(url);
            else
                webView.reload();

            // Focus is requested after the load starts. The result is only logged and does not
            // affect the return value.
            boolean requestedFocus = webView.requestFocusFromTouch();
            Logger.LOG.beginThreadBlock(logTag).
                    appendCode(381).
                    appendBoolean(requestedFocus).
                    newLine();
            return 0;
        } catch (Exception e) {
            Logger.LOG.beginThreadBlock(logTag).
                    appendText(WebViewErrorCode.LOAD_URL_EXCEPTION.toString()).
                    appendThrowable(e).
                    newLine();
            return WebViewErrorCode.LOAD_URL_EXCEPTION.code;
        }
    }

    /**
     * For webview views only
     * Gets access to underlying webview
     *
     * @return WebView
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * Reports an ssl error to the webview's client
     * @param error ssl error, or null if a webview error code is given
     * @param customMessage optional message appended to the log output
     * @param sdkErrorCode webview error code used when no ssl error is given
     * @param showCustomData true to report the error to the SDK listener, false to only log it
     */
    public void reportSslError(SslError error, String customMessage, int sdkErrorCode, boolean showCustomData) {
        // This starting value is always replaced, because every branch of both switches assigns
        // title.
        int title = WebViewErrorCode.SSL_ERROR.code;
        Logger.LOG.beginThreadBlock(logTag)
                .appendCode(382)
                .newLine();

        if (error != null) {
            int errCode = error.getPrimaryError();

            Logger.LOG.beginThreadBlock(logTag)
                    .appendCode(383)
                    .appendInt(errCode)
                    .appendCode(384)
                    .appendText(error.toString())
                    .newLine();

            // The primary error picks the code. Unknown primary values become
            // ERROR_WEB_VIEW_SSL_UNKOWN.
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    if (error.hasError(SslError.SSL_NOTYETVALID)) {
                        title = WebViewErrorCode.ERROR_WEB_VIEW_SSL_NOT_YET_VALID.code;
                    } else {
                        title = WebViewErrorCode.ERROR_WEB_VIEW_SSL_UNTRUSTED.code;
                    }
                    break;
                case SslError.SSL_EXPIRED:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_SSL_EXPIRED.code;
                    break;
                case SslError.SSL_IDMISMATCH:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_SSL_ID_MISMATCH.code;
                    break;
                case SslError.SSL_UNTRUSTED:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_SSL_UNTRUSTED.code;
                    break;
                default:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_SSL_UNKOWN.code;
                    break;
            }
        } else {
            // WebViewClient error codes
            switch (sdkErrorCode) {
                case WebViewClient.ERROR_BAD_URL:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_BAD_URL.code;
                    break;
                case WebViewClient.ERROR_CONNECT:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_CONNECT_ERROR.code;
                    break;
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_SSL_HANDSHAKE_FAILED.code;
                    break;
                case WebViewClient.ERROR_FILE:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_FILE_ERROR.code;
                    break;
                case WebViewClient.ERROR_FILE_NOT_FOUND:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_FILE_NOT_FOUND_ERROR.code;
                    break;
                case WebViewClient.ERROR_REDIRECT_LOOP:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_REDIRECT_LOOP.code;
                    break;
                case WebViewClient.ERROR_TIMEOUT:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_TIMEOUT_ERROR.code;
                    break;
                case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_TOO_MANY_REQUESTS.code;
                    break;
                case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_UNSUPPORTED_SCHEME.code;
                    break;
                case WebViewClient.ERROR_AUTHENTICATION:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_SSL_AUTHENTICATION_ERROR.code;
                    break;
                case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_UNSUPPORTED_AUTH_SCHEME.code;
                    break;
                case WebViewClient.ERROR_HOST_LOOKUP:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_HOST_LOOKUP_FAILED.code;
                    break;
                case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_PROXY_AUTHENTICATION_FAILED.code;
                    break;
                case WebViewClient.ERROR_IO:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_IO_ERROR.code;
                    break;
                // -1 maps to the unknown-error code. In the default branch, an sdkErrorCode equal
                // to ERROR_WEB_VIEW_SDK_UNTRUSTED passes through unchanged and any other value
                // becomes ERROR_WEB_VIEW_OTHER_ERROR.
                case -1:
                    title = WebViewErrorCode.ERROR_WEB_VIEW_UNKOWN_ERROR.code;
                    break;
                default:
                    if (sdkErrorCode == WebViewErrorCode.ERROR_WEB_VIEW_SDK_UNTRUSTED.code) {
                        title = WebViewErrorCode.ERROR_WEB_VIEW_SDK_UNTRUSTED.code;
                    } else {
                        title = WebViewErrorCode.ERROR_WEB_VIEW_OTHER_ERROR.code;
                    }
                    break;
            }
        }

        // Builds a log suffix; for a customMessage of "cert" it becomes " - cert", and for null it
        // stays empty.
        String text = "";
        if(customMessage != null) {
            text += " - " + customMessage;
        }

        // When showCustomData is false the error is only logged, with the suffix and numeric
        // title.
        if(!showCustomData) {
            Logger.LOG.beginThreadBlock(logTag)
                    .appendCode(385)
                    .appendText(text)
                    .appendCode(386)
                    .appendInt(title)
                    .appendCode(387)
                    .newLine();
        } else {
            // The listener receives the device type, error source and title only; customMessage is
            // not passed on.
            sdkListener.onAlert(AstDeviceType.VIRTUALDEVICE, ErrorSource.WEBVIEW_MODEL.getCode(), title);
        }
    }

    /**
     * Releases the trust store and clears the webview cache
     */
    public void destroy() {
        // Only the trust store reference and the cache are released; the WebView itself remains,
        // and getWebView still returns it.
        mTrustStore = null;
        if (webView != null) {
            webView.clearCache(true);
        }
    }

    /**
     * Notifies the webview client that custom error url is allowed to load.
     * @param customErrorUrl Url which is allowed to show
     */
    public void allowUrl(String customErrorUrl) {
        // Forwards the url to the client, which decides what happens with it.
        mWebViewClient.setCustomErrorHtml(customErrorUrl);
    }

    /**
     * Notifies the application that a certain url has been blocked.
     * @param url Url which is blocked from displaying
     */
    public void notifyUrlBlocked(String url) {
        // Reported to the listener only; nothing is checked or blocked here.
        sdkListener.onUrlBlocked(url);
    }
}
