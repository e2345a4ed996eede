/*
 * Keeps the last WebView passed to set without pinning it; get returns null after collection or
 * before set.
 */
package com.fenvovel.mryq.ui.feature.home

import android.webkit.WebView

import java.lang.ref.WeakReference

/** 以弱引用持有首页 WebView。 */
object HomeWebViewHolder {
    private var homeWebViewRef: WeakReference<WebView>? = null

    fun set(webView: WebView) {
        homeWebViewRef = WeakReference(webView)
    }

    fun get(): WebView? = homeWebViewRef?.get()
}
