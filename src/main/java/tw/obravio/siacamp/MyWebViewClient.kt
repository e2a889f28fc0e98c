/*
 * Drives an app WebView's navigation, loading bar, menu icon and error display. Each link the page
 * tries to open goes through shouldOverrideUrlLoading, which either hands it to another app or
 * re-sends it as a POST carrying app_login=1 and the stored user serial, login token and device
 * key. onPageStarted and onPageFinished share the loadingFinished, redirect and isPageFinished
 * flags with the link handlers to decide when the loading bar may be hidden. Load errors that the
 * failing-URL filters don't excuse replace the page with the errorHtml document.
 */
package tw.obravio.siacamp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import tw.obravio.siacamp.extension.checkHideHeadMenuIconFilter
import tw.obravio.siacamp.extension.checkWebViewFailingUrlIgnoreFileRegexFilter
import tw.obravio.siacamp.extension.checkWebViewFailingUrlIgnoreFilter
import tw.obravio.siacamp.extension.checkWebViewLinkUrlAccessFilter
import tw.obravio.siacamp.extension.checkWebViewLinkUrlIntentFilter
import tw.obravio.siacamp.extension.getDeviceKey
import tw.obravio.siacamp.extension.getLoginToken
import tw.obravio.siacamp.extension.getUserSerial
import tw.obravio.siacamp.extension.getWebViewMainUrl
import tw.obravio.siacamp.extension.urlEncode

/**
 * Holds the views it toggles: loading_bar is shown while a page loads, and menu_icon is shown or
 * hidden for each navigated URL; activity supplies strings, filters and the stored credentials.
 */
class MyWebViewClient(val activity: Activity, val webView: WebView, val loading_bar: View, val menu_icon: ImageView) : WebViewClient() {

    var error_reload_count = 0
    /**
     * Recomputed from false on every onReceivedError call; true means the failure matched an
     * ignore filter, and the current page stays as it is.
     */
    var nonPageError = false

    /**
     * These three flags are written by the link handlers and the page callbacks below; redirect
     * being true at onPageFinished keeps the loading bar up and consumes the flag.
     */
    var redirect = false
    var loadingFinished = true
    var isPageFinished = true

    /**
     * Built once at construction, so the message strings and the home link's main URL are those in
     * effect when this client is created; the home button navigates there by a script location
     * change.
     */
    var errorHtml = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>Error</title>\n<style>\n" +
        "*{" +
        "    border: 0;" +
        "    padding: 0;" +
        "    margin: 0;" +
        "    -webkit-box-sizing: border-box;" +
        "    -moz-box-sizing: border-box;" +
        "    box-sizing: border-box;" +
        "    text-decoration: none;" +
        "}\n" +
        "body{" +
        "    color: #000;" +
        "    font-family:\"Yuanti TC Regular\", STHeiti, \"PingFang SC Regular\";" +
        "    font-size: 16px;" +
        "    vertical-align: top;" +
        "    background-color: #fff;" +
        "    line-height: 1.6;" +
        "}\n" +
        "a:link, a:active, a:visited {" +
        "    text-decoration: none;" +
        "}\n" +
        "a:hover {" +
        "    opacity: 0.8;" +
        "    cursor: pointer;" +
        "}\n" +
        ".page_error_block {" +
        "    background-color: #fafafa;" +
        "    padding: 20px 0px 25px 0px;" +
        "    border: 1px solid #eee;" +
        "    margin: 0px 0px 0px 0px;" +
        "    width: 100%;" +
        "}\n" +
        ".error_msg {" +
        "    margin: 0 auto 20px auto;" +
        "    text-align: center;" +
        "    /*font-weight: bold;*/" +
        "    color: #007b15;" +
        "}\n" +
        ".home_button {" +
        "    width: 100px;" +
        "    margin: 10px auto 0px auto;" +
        "    text-align: center;" +
        "    background-color: #aa8800;" +
        "    padding: 5px 0px;" +
        "    color: #fff;" +
        "    font-size: 0.9em;" +
        "}" +
        "</style>\n</head>\n<body>\n" +
        "<div class=\"page_error_block\">\n" +
        "<div class=\"error_msg\" style=\"color: #007b15;\">${activity.getString(R.string.webview_error_html)}</div>\n" +
        "<div class=\"home_button\" onclick=\"location.href='${activity.getWebViewMainUrl()}';\">${activity.getString(R.string.goto_home_page)}</div>\n" +
        "</div>\n" +
        "</body>\n" +
        "</html>\n"

    /**
     * String overload whose body is the same as the WebResourceRequest overload below, so any
     * change must be made in both. It always returns true, so WebView never loads a URL by itself:
     * every link is either posted through webView.postUrl or sent to another app.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url != null) {
            // A link arriving while a page is still loading, such as a server redirect, clears the
            // pending-load state so the redirect check below does not count it as a second load.
            if (!isPageFinished) {
                loadingFinished = true
                redirect = false
            }

            // The icon is set for every URL, including ones that are then opened outside the
            // WebView.
            if (activity.checkHideHeadMenuIconFilter(url)) {
                menu_icon.visibility = View.GONE
            } else {
                menu_icon.visibility = View.VISIBLE
            }

            if (activity.checkWebViewLinkUrlIntentFilter(url)) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // If no app can handle the intent, the exception is dropped and the tap does
                // nothing.
                try { activity.startActivity(intent) } catch (e: ActivityNotFoundException) { }
            } else {
                var postUrl = ""

                if (activity.checkWebViewLinkUrlAccessFilter(url)) {
                    // If an earlier posted load has not yet reached onPageStarted, loadingFinished
                    // is still false, so this load is marked as a redirect and onPageFinished
                    // leaves the bar visible once.
                    if (!loadingFinished) redirect = true
                    loadingFinished = false

                    // app_login=1 goes into the query, before any fragment
                    postUrl = url
                    if (!postUrl.contains("app_login=1") && !postUrl.contains("app_login=1".urlEncode())) {
                        if (!postUrl.contains("#")) {
                            postUrl += if (postUrl.contains("?") || postUrl.contains("?".urlEncode())) "&app_login=1" else "?app_login=1"
                        } else {
                            postUrl = postUrl.substring(0, postUrl.indexOf("#")) + (if (postUrl.contains("?") || postUrl.contains("?".urlEncode())) "&app_login=1" else "?app_login=1") + postUrl.substring(postUrl.indexOf("#"))
                        }
                    }

                    // The login token and device key are URL-encoded, while the user serial is
                    // inserted as returned; toByteArray sends the body as UTF-8 bytes.
                    val postData = "&user_serial=${activity.getUserSerial()}&login_token=${activity.getLoginToken().urlEncode()}&user_device_key=${activity.getDeviceKey().urlEncode()}"
                    webView.postUrl(postUrl, postData.toByteArray())
                } else {
                    // URLs that fail the access filter also leave the WebView and go to whichever
                    // app handles ACTION_VIEW, with the same silent failure when none does.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try { activity.startActivity(intent) } catch (e: ActivityNotFoundException) { }
                }
            }
        }

        return true
    }

    /**
     * With a null request the url stays null, so nothing is loaded or launched and the method just
     * returns true, blocking that navigation.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        var url: String? = null
        if (request != null) url = request.url.toString()

        if (url != null) {
            if (!isPageFinished) {
                loadingFinished = true
                redirect = false
            }

            if (activity.checkHideHeadMenuIconFilter(url)) {
                menu_icon.visibility = View.GONE
            } else {
                menu_icon.visibility = View.VISIBLE
            }

            if (activity.checkWebViewLinkUrlIntentFilter(url)) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try { activity.startActivity(intent) } catch (e: ActivityNotFoundException) { }
            } else {
                var postUrl = ""

                if (activity.checkWebViewLinkUrlAccessFilter(url)) {
                    if (!loadingFinished) redirect = true
                    loadingFinished = false

                    // app_login=1 goes into the query, before any fragment
                    postUrl = url
                    if (!postUrl.contains("app_login=1") && !postUrl.contains("app_login=1".urlEncode())) {
                        if (!postUrl.contains("#")) {
                            postUrl += if (postUrl.contains("?") || postUrl.contains("?".urlEncode())) "&app_login=1" else "?app_login=1"
                        } else {
                            postUrl = postUrl.substring(0, postUrl.indexOf("#")) + (if (postUrl.contains("?") || postUrl.contains("?".urlEncode())) "&app_login=1" else "?app_login=1") + postUrl.substring(postUrl.indexOf("#"))
                        }
                    }

                    val postData = "&user_serial=${activity.getUserSerial()}&login_token=${activity.getLoginToken().urlEncode()}&user_device_key=${activity.getDeviceKey().urlEncode()}"
                    webView.postUrl(postUrl, postData.toByteArray())
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try { activity.startActivity(intent) } catch (e: ActivityNotFoundException) { }
                }
            }
        }

        return true
    }

    /**
     * Marks a load as in progress; about:blank or an empty URL does not show the loading bar.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isPageFinished = false
        loadingFinished = false

        if (url != null && url.isNotEmpty() && url != "about:blank") loading_bar.visibility = View.VISIBLE
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isPageFinished = true

        // Example: a normal link load arrives here with redirect false, sets loadingFinished to
        // true and hides the bar; a load flagged as a redirect keeps the bar visible and clears
        // redirect, so the next finish can hide it.
        if (!redirect) loadingFinished = true

        if (loadingFinished && !redirect) {
            loading_bar.visibility = View.GONE
        } else {
            redirect = false
        }

        super.onPageFinished(view, url)
    }

    /**
     * An error whose description mentions INTERNET_DISCONNECTED skips both ignore filters, so it
     * always shows the error page; a null failingUrl does the same.
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        nonPageError = false
        val internetDisconnected = description?.contains("INTERNET_DISCONNECTED", true) ?: false // :ERR_INTERNET_DISCONNECTED

        if (failingUrl != null && !internetDisconnected) {
            if (activity.checkWebViewFailingUrlIgnoreFileRegexFilter(failingUrl)) {
                nonPageError = true
            }

            if (activity.checkWebViewFailingUrlIgnoreFilter(failingUrl)) {
                nonPageError = true
            }
        }

        if (!nonPageError) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            view?.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null)
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // A null request gives an empty string, which is still passed to both filters.
        val failingUrl = request?.url?.toString() ?: ""

        nonPageError = false
        val internetDisconnected = error?.description?.contains("INTERNET_DISCONNECTED", true) ?: false // :ERR_INTERNET_DISCONNECTED

        if (!internetDisconnected) {
            if (activity.checkWebViewFailingUrlIgnoreFileRegexFilter(failingUrl)) {
                nonPageError = true
            }

            if (activity.checkWebViewFailingUrlIgnoreFilter(failingUrl)) {
                nonPageError = true
            }
        }

        // This overload also fires for subresources such as images, so any failing URL that no
        // filter matches replaces the whole page with errorHtml.
        if (!nonPageError) {
            super.onReceivedError(view, request, error)
            view?.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null)
        }
    }

    /**
     * HTTP status errors get only the default handling, and the page is not replaced.
     */
    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        super.onReceivedSslError(view, handler, error)
        // The load is cancelled for any certificate error, so such a page is never shown.
        handler?.cancel()
    }
}
