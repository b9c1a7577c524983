/*
 * Hosts a FamilyWebView that opens a bookkeeping page built from the base link, transaction info
 * and connection type passed to newInstance. Page navigations are intercepted. Camera links start
 * a QR scan and record in the shared isPayBill flag whether the scan is for paying a bill, and a
 * login link is forwarded to the registered ReLoginListener. When the scan returns,
 * onActivityResult sends the decoded text back to the page through sendResult, or steps the page
 * back if nothing was read.
 */
package com.cysario.familyCamSDK

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.google.zxing.integration.android.IntentIntegrator

class FamilyCamWebFragment : Fragment() {

    companion object {
        const val BASE_LINK = "base_link"
        const val TRANSINFO = "transInfo"
        const val TYPE = "type"
        /**
         * This lives in the companion object, so every fragment instance shares it. It is set when
         * a paybill link is tapped, cleared by a bookkeeping one, and read when the scan result
         * comes back.
         */
        @JvmField
        var isPayBill = false
        /**
         * Packs the three values into the arguments Bundle, which survives fragment re-creation;
         * onViewCreated and onActivityResult both read them back from there.
         */
        @JvmStatic
        fun newInstance(baseLink: String, transInfo: String, type: ConnectType) =
            FamilyCamWebFragment().apply {
                arguments = Bundle().apply {
                    putString(BASE_LINK, baseLink)
                    putString(TRANSINFO, transInfo)
                    putSerializable(TYPE, type)
                }
            }
    }


    private lateinit var viewWeb: FamilyWebView
    private var reLoginListener: ReLoginListener? = null

    /**
     * The branches are tested in order, so a URL containing both bookkeep/cam and paybill/cam is
     * handled as bookkeeping. Returning true keeps the WebView from navigating to the intercepted
     * URL.
     */
    private val mWebViewClient: WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return when {
                url.contains("bookkeep/cam") -> {
                    // Cleared before the scan starts so that onActivityResult sends the result to
                    // the bookkeeping endpoint.
                    isPayBill = false
                    ResultIntentIntegerator
                        .forSupportFragment(this@FamilyCamWebFragment)
                        .apply {
                            setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                        }
                        .initiateScan()
                    true
                }
                url.contains("paybill/cam") -> {
                    isPayBill = true
                    ResultIntentIntegerator
                        .forSupportFragment(this@FamilyCamWebFragment)
                        .apply {
                            setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                        }
                        .initiateScan()
                    true
                }
                url.contains("needlogin") -> {
                    // With no listener set this does nothing, but true is still returned, so the
                    // page stays where it is.
                    reLoginListener?.onReLogin()
                    true
                }
                else -> super.shouldOverrideUrlLoading(view, url)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_family_cam_web, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewWeb = view.findViewById<FamilyWebView>(R.id.view_web)!!
        viewWeb.webViewClient = mWebViewClient
        // Arguments are read with empty-string defaults. The overloaded loadUrl builds the start
        // URL from them and also remembers the type for later sendResult calls.
        viewWeb.loadUrl(
            arguments?.getString(BASE_LINK, ""),
            arguments?.getString(TRANSINFO, ""),
            arguments?.getSerializable(TYPE) as ConnectType
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        when {
            // parseActivityResult yields null when the request code is not the scanner's, and
            // contents are null or empty when nothing was scanned; both cases fall through to
            // goBack.
            result != null && !result.contents.isNullOrEmpty() -> {
                when {
                    isPayBill -> {
                        viewWeb.sendResult(
                            arguments?.getString(BASE_LINK, ""),
                            arguments?.getString(TRANSINFO, ""),
                            result.contents,
                            isPayBill
                        )
                    }
                    else -> {
                        // Bookkeeping keeps only the text before the first colon, so "A12:99"
                        // sends "A12"; text without a colon is sent whole.
                        viewWeb.sendResult(
                            arguments?.getString(BASE_LINK, ""),
                            arguments?.getString(TRANSINFO,""),
                            result.contents.split(":")[0],
                            isPayBill
                        )
                    }
                }
            }
            else -> {
                viewWeb.goBack()
            }
        }
    }

    fun getReLoginListener(): ReLoginListener? {
        return reLoginListener
    }

    fun setReLoginListener(reLoginListener: ReLoginListener?) {
        this.reLoginListener = reLoginListener
    }

}
