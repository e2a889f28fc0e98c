/*
 * Exposes methods to JavaScript running in a WebView so page scripts can trigger native actions.
 * Those actions are logging out, opening the login screen with a return address, showing photo,
 * toast and alert dialogs, checking for an app update and closing the activity. Several entry
 * points have empty bodies, so a script can call them and nothing happens. Most actions are passed
 * to UserUtility with the hosting activity as context.
 */
package tw.obravio.siacamp.model

import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import tw.obravio.siacamp.Login

class WebAppJSInterface(private val activity: AppCompatActivity, private val webview: WebView) {
    // Methods annotated with @JavascriptInterface are callable from JavaScript in the WebView.

    @JavascriptInterface
    fun hideUserNLoginIcons() {
        // No-op.
    }

    @JavascriptInterface
    fun switchHeaderLoginIcon() {
        // No-op.
    }

    @Suppress("DEPRECATION")
    @JavascriptInterface
    fun logout() {
        // JavaScript bridge calls arrive off the main thread, so the WebView load and the cookie
        // clearing are posted to the UI thread. UserUtility.userLogout below runs straight away on
        // the calling thread and is not ordered after this posted block.
        activity.runOnUiThread {
            webview.loadUrl("https://www.campsite.example/camp/logout.php?camp=seniorcamp&logout=1")
            val cookieManager: CookieManager = CookieManager.getInstance()
            // From API 21, cookies are removed asynchronously and then flushed to storage. Older
            // devices need a CookieSyncManager created before the removal so the change can be
            // synced.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(null)
                cookieManager.flush()
            } else {
                val cookieSyncManager = CookieSyncManager.createInstance(activity)
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
                cookieSyncManager.sync()
                cookieSyncManager.startSync()
            }
        }

        UserUtility.userLogout(activity)
    }

    @JavascriptInterface
    fun login(redirectUrl: String) {
        // The page's redirect target reaches the Login activity under the redirect_url key.
        val bundle = Bundle()
        bundle.putString("redirect_url", redirectUrl)
        UserUtility.gotoActivity(activity, Login::class.java, bundle)
    }

    @JavascriptInterface
    fun switchUserIcons() {
        // No-op.
    }

    @JavascriptInterface
    fun switchNoticeReadedIcon(is_readed: Int) {
        // No-op.
    }

    @JavascriptInterface
    fun showImageZoomDialog(image_url: String,  photo_brief: String) {
        UserUtility.showPhotoViewDialogFragment(activity, image_url, photo_brief)
    }

    @JavascriptInterface
    fun verifyUpdateApp(check_app_version_name: String) {
        UserUtility.manuallyVerifyLatestAppVersion(activity, check_app_version_name)
    }

    @JavascriptInterface
    fun closeApp() {
        activity.finish()
    }

    @JavascriptInterface
    fun showToastMsg(msg: String) {
        UserUtility.showToastMessage(activity, msg)
    }

    @JavascriptInterface
    fun showAlertMsg(msg: String) {
        UserUtility.showAlertMsg(activity, msg)
    }
}
