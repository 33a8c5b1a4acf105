/*
 * Routes ad WebView navigation and resource events. Link clicks go to WebViewUrlHandler together
 * with the stored listener and ad context. Each intercepted request, loaded resource and finished
 * page is passed to CreativeInfoManager, and each override decision goes to BrandSafetyUtils, all
 * tagged with the fixed package string. When the renderer process dies, it reports a
 * render-process-gone error through the listener's callback and posts release of the WebView to
 * the main looper.
 */
package com.elvovia.ad.internal.view;

import android.os.Handler;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdErrorInfo;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.layouter.Layouter;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.util.Objects;

public final class AdWebViewClient extends WebViewClient {
    public final ViewUtils.LayoutListener listener;
    public final AdContext adContext;

    public AdWebViewClient(ViewUtils.LayoutListener listener, AdContext adContext) {
        this.listener = listener;
        this.adContext = adContext;
    }

    /**
     * Returns whatever WebViewUrlHandler.handleUrl decides for the request URI; true means the
     * WebView does not load that URL itself.
     */
    public boolean shouldOverrideUrlLoadingInternal(WebView webView, WebResourceRequest webResourceRequest) {
        return WebViewUrlHandler.handleUrl(webResourceRequest.getUrl(), this.listener, this.adContext);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Logger.d("LINE|SafeDK: Execution> Lcom/elvovia/ad/internal/view/AdWebViewClient;->shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)Z");
        // The decision is computed first so BrandSafetyUtils can receive it, and the same value is
        // returned unchanged.
        boolean shouldOverride = shouldOverrideUrlLoadingInternal(webView, webResourceRequest);
        BrandSafetyUtils.onShouldOverrideUrlLoadingWithHeaders("com.elvovia.ad", webView, webResourceRequest, shouldOverride);
        return shouldOverride;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // The superclass response (null by default, meaning the WebView fetches the resource
        // itself) is handed to CreativeInfoManager, and its return value is what the WebView uses.
        return CreativeInfoManager.onWebViewResponseWithHeaders("com.elvovia.ad", webView, webResourceRequest, super.shouldInterceptRequest(webView, webResourceRequest));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        // Older string-URL form of the same pass-through, so both callback variants reach
        // CreativeInfoManager.
        return CreativeInfoManager.onWebViewResponse("com.elvovia.ad", webView, url, super.shouldInterceptRequest(webView, url));
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        super.onLoadResource(webView, url);
        CreativeInfoManager.onResourceLoaded("com.elvovia.ad", webView, url);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        CreativeInfoManager.onWebViewPageFinished("com.elvovia.ad", webView, url);
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        // The message records whether the renderer crashed or was killed by the system, plus its
        // priority at exit.
        String message = "onRenderProcessGone, didCrash:" + renderProcessGoneDetail.didCrash() + ", rendererPriorityAtExit: " + renderProcessGoneDetail.rendererPriorityAtExit();
        // Throws NullPointerException before any error is reported if the ad context is missing.
        Objects.requireNonNull(this.adContext);
        // Only a Layouter may be passed as the listener; any other implementation fails with a
        // ClassCastException when casting below.
        AdErrorInfo errorInfo = new AdErrorInfo(AdErrorCode.WEB_VIEW_RENDER_PROCESS_GONE, message);
        ((Layouter) this.listener).callback.reportError(errorInfo);
        // The renderer is gone, so the WebView has to be released on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> WebViewUtils.releaseWebView(webView));
        // Returning true tells WebView the loss was handled; returning false would let the system
        // kill the whole app process.
        return true;
    }
}
