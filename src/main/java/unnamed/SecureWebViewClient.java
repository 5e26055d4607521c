package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selrira.midapp.ast.api.AstWebViewListener;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

/**
 * The client of a TrustedWebView: only URLs matching one of the allowed patterns (regular
 * expressions over the whole URL) are loaded, others are reported as blocked; a certificate the
 * platform does not trust is accepted only when the pinned trust manager accepts it for the host.
 * Load and SSL errors are reported through the TrustedWebView, which maps them to WebViewErrorCode, and
 * the custom error page is shown instead. Page events go on to the app's listener, if one is set.
 */
public class SecureWebViewClient extends WebViewClient {

    private final TrustedWebView trustedWebView;

    /**
     * An empty set blocks every URL.
     */
    private final Set<String> allowedHosts;

    private final PinnedTrustManager trustManager;

    private AstWebViewListener listener;

    private String customErrorHtml;

    public SecureWebViewClient(TrustedWebView trustedWebView, Set<String> allowedHosts, KeyStore trustStore,
                               PinnedTrustManager trustManager) {
        this.trustedWebView = trustedWebView;
        this.allowedHosts = allowedHosts;
        this.trustManager = trustManager;
    }

    public void setListener(AstWebViewListener listener) {
        this.listener = listener;
    }

    /**
     * The page (HTML) shown when a page cannot be loaded.
     */
    public void setCustomErrorHtml(String customErrorHtml) {
        this.customErrorHtml = customErrorHtml;
    }

    private boolean isAllowed(String url) {
        for (String pattern : allowedHosts) {
            // String.matches must cover the whole URL, so a pattern needs a trailing ".*" to allow
            // paths beneath it.
            if (url.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no custom page set, nothing is loaded here and the WebView keeps its own error display.
     */
    private void showError(WebView view) {
        if (customErrorHtml != null) {
            view.loadData(customErrorHtml, "text/html", "UTF-8");
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!isAllowed(url)) {
            trustedWebView.notifyUrlBlocked(url);
            return true;
        }
        // Returning false lets the WebView load the URL itself; returning true means the URL is
        // consumed and never loaded.
        trustManager.setHost(Uri.parse(url).getHost());
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // This is checked again because shouldOverrideUrlLoading is not called for every load,
        // such as a URL the app loads directly.
        if (!isAllowed(url)) {
            view.stopLoading();
            trustedWebView.notifyUrlBlocked(url);
            return;
        }
        trustManager.setHost(Uri.parse(url).getHost());
        if (listener != null) {
            listener.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (listener != null) {
            listener.onPageFinished(view, url);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (listener != null) {
            listener.onLoadResource(view, url);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (listener != null) {
            listener.onFormResubmission(view, dontResend, resend);
        } else {
            super.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (listener != null) {
            listener.onScaleChanged(view, oldScale, newScale);
        }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (listener != null) {
            listener.onUnhandledKeyEvent(view, event);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // A load error passes a null SslError and the WebView error code. The SSL path passes the
        // SslError and 0.
        trustedWebView.reportSslError(null, description, errorCode, customErrorHtml == null);
        showError(view);
        if (listener != null) {
            listener.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        X509Certificate certificate = error.getCertificate().getX509Certificate();
        try {
            // The host comes from the failing URL, not the current page, since a resource may come
            // from another allowed host.
            trustManager.setHost(Uri.parse(error.getUrl()).getHost());
            // Only the leaf certificate is checked, as a one-element chain.
            trustManager.checkServerTrusted(new X509Certificate[]{certificate}, "RSA");
            // Returning here means an accepted certificate neither reports an error nor shows the
            // error page.
            handler.proceed();
            return;
        } catch (CertificateException e) {
            // not pinned
        } catch (IllegalArgumentException e) {
            // no certificate, or the pinned certificates cannot be read
        }
        // Both rejection paths fall through to cancel, report the error, and show the error page.
        handler.cancel();
        trustedWebView.reportSslError(error, null, 0, customErrorHtml == null);
        showError(view);
    }
}
