/*
 * A WebView set up for the bookkeeping and paybill pages, with zoom, wide viewport, JavaScript and
 * DOM storage enabled, and mixed content refused on API 21 and later. Every constructor applies
 * the same settings and starts with the port connection type. loadUrl records the connection type
 * and opens the bookkeeping page. sendResult later reuses that stored type to choose between the
 * Trans_info and Trans_info2 query parameters when posting a scanned code to the paybill or
 * bookkeeping QR endpoint.
 */
package com.cysario.familyCamSDK

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebSettings
import android.webkit.WebView
import java.net.URLEncoder

class FamilyWebView : WebView {

    /**
     * Decides the query parameter name in both URL builders; it stays TYPE_FAMILY_PORT until the
     * three-argument loadUrl sets it.
     */
    private lateinit var type: ConnectType

    constructor(context: Context) : super(context) {
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        settings.displayZoomControls = false
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptEnabled = true
        settings.blockNetworkImage = false
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.domStorageEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode =
                WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        type = ConnectType.TYPE_FAMILY_PORT
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptEnabled = true
        settings.blockNetworkImage = false
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.domStorageEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode =
                WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        type = ConnectType.TYPE_FAMILY_PORT

    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptEnabled = true
        settings.blockNetworkImage = false
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.domStorageEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode =
                WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        type = ConnectType.TYPE_FAMILY_PORT
    }

    /**
     * Overloads WebView.loadUrl. For base B and trans T with TYPE_FAMILY_APP, it opens
     * B/bookkeep?Trans_info2=T. A null url or trans is written into the string as the text null.
     */
    fun loadUrl(url: String?, trans: String?, type: ConnectType) {
        this.type = type
        this.loadUrl(
            when(type) {
                ConnectType.TYPE_FAMILY_PORT -> {
                    "$url/bookkeep?Trans_info=$trans"
                }
                ConnectType.TYPE_FAMILY_APP -> {
                    "$url/bookkeep?Trans_info2=$trans"
                }
            })
    }

    /**
     * The code is URL-encoded as UTF-8 so that spaces or ampersands in it cannot break the query;
     * for example, code "A B" becomes "A+B". isPaybill picks paybill/qr or bookkeep/qr, and the
     * stored type picks the parameter name.
     */
    fun sendResult(url: String?, trans: String?, code: String, isPaybill: Boolean)  {
        val mCode =  URLEncoder.encode(code, "UTF-8")
        when (isPaybill) {
            true -> {
                this.loadUrl(
                    when(type) {
                        ConnectType.TYPE_FAMILY_PORT -> {
                            "$url/paybill/qr?Trans_info=$trans&code=$mCode"
                        }
                        ConnectType.TYPE_FAMILY_APP -> {
                            "$url/paybill/qr?Trans_info2=$trans&code=$mCode"
                        }
                    })
            }
            else -> {
                this.loadUrl(
                    when(type) {
                        ConnectType.TYPE_FAMILY_PORT -> {
                            "$url/bookkeep/qr?Trans_info=$trans&code=$mCode"
                        }
                        ConnectType.TYPE_FAMILY_APP -> {
                            "$url/bookkeep/qr?Trans_info2=$trans&code=$mCode"
                        }
                    })
            }
        }
    }

}
