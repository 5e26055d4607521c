/*
 * Listener passed to AstSdk.openWebView to be notified of state changes in the opened WebView:
 * page start and finish, resource loads, load errors, scale changes, form resubmission and
 * unhandled key events.
 */
package com.selrira.midapp.ast.api;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;

public interface AstWebViewListener {
    void onFormResubmission(WebView view, Message dontResend, Message resend);

    void onLoadResource(WebView webView, String url);

    void onPageFinished(WebView view, String url);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

    void onScaleChanged(WebView view, float oldScale, float newScale);

    void onUnhandledKeyEvent(WebView view, KeyEvent event);
}
