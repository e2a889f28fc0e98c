/*
 * Drives MainPage through its WebView: PostingWebView records every postUrl, so tests read the URL
 * and body the page sent, and the bridge is the object registered as the "AndroidJSInterface"
 * JavaScript interface. Each test opens a fresh MainPage with open, sometimes with a goto_url
 * extra, then calls the WebViewClient, WebChromeClient, broadcasts or bridge directly. Results are
 * read from posts, loaded URLs, dialogs, toasts and started activities. Broadcast receivers,
 * queued work and image loading finish asynchronously, so tests drain the main looper or wait with
 * Host.waitFor.
 */
package tw.obravio.siacamp

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import tw.obravio.siacamp.dialog.PhotoViewDialogFragment
import tw.obravio.siacamp.extension.*
import tw.obravio.siacamp.model.WebAppJSInterface
import tw.obravio.siacamp.stub.Host

class MainPageTest : AppTestBase() {

    /**
     * setup runs create, start and resume, so the page has already posted its first URL when open
     * returns.
     */
    private fun open(intent: Intent = Intent()): MainPage = Robolectric.buildActivity(MainPage::class.java, intent).setup().get()

    private val MainPage.webView: WebView get() = findViewById(R.id.main_webview)
    /**
     * Shadow.extract yields a PostingWebView only because AppTestBase registers that class as the
     * WebView shadow.
     */
    private val MainPage.posts get() = Shadow.extract<PostingWebView>(webView).posts
    private val MainPage.bridge get() = shadowOf(webView).getJavascriptInterface("AndroidJSInterface") as WebAppJSInterface

    @Test
    fun mainPageTakesHeaderSettingsAndPostsTheMainUrlWithTheLoginFields() {
        loginUser()
        app.setAppHeadBGColor("#1B5E20"); app.setAppHeadTextColor("#FFFDE7"); app.setAppHeadTitle("營隊")
        app.setWebViewMainUrl("https://www.camp-main.example/campsite/main.php#top")
        val page = open()

        val title = page.findViewById<TextView>(R.id.camp_app_title)
        assertEquals("營隊", title.text)
        assertEquals(0xFFFFFDE7.toInt(), title.currentTextColor)
        assertEquals(0xFF1B5E20.toInt(), (page.findViewById<View>(R.id.container).background as ColorDrawable).color)
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.webView.settings.mixedContentMode)
        // app_login=1 is added to the query ahead of the "#top" fragment, and the body carries the
        // serial, token and device key that loginUser stored.
        assertEquals("https://www.camp-main.example/campsite/main.php?app_login=1#top" to
            "&user_serial=12&login_token=token-12&user_device_key=${app.getDeviceKey()}", page.posts.single())

        // A title click posts the same main URL and body again, so the second recorded post equals
        // the first.
        title.performClick()
        assertEquals(page.posts[0], page.posts[1])
        page.findViewById<View>(R.id.menu_icon).performClick()
        assertEquals("javascript:slideCampMenu();", shadowOf(page.webView).lastLoadedUrl)
        // Back on the main page is handed to the page: the last loaded URL is a JavaScript call to
        // appCallBack with "seniorcamp".
        @Suppress("DEPRECATION") page.onBackPressed()
        assertTrue(shadowOf(page.webView).lastLoadedUrl.contains("appCallBack(\"seniorcamp\")"))
    }

    @Test
    fun gotoUrlIsFollowedOnlyOnTheMainSite() {
        // The host in goto_url is matched without regard to case, so "WWW" is still accepted;
        // replace only evens out the posted URL for comparison, and "&app_login=1" follows the
        // existing "?id=3".
        assertEquals("https://www.camp-main.example/campsite/news.php?id=3&app_login=1",
            open(Intent().putExtra("goto_url", "https://WWW.camp-main.example/campsite/news.php?id=3")).posts.single().first
                .replace("WWW", "www"))
        // A goto_url off the main site is dropped and the stored main URL is posted instead; the
        // expected "&app_login=1" means the default main URL already has a query.
        assertEquals(app.getWebViewMainUrl() + "&app_login=1",
            open(Intent().putExtra("goto_url", "https://evil.example/campsite/news.php")).posts.single().first)
    }

    @Test
    fun syncBroadcastsReloadOrCallThePage() {
        val page = open()
        // This broadcast comes from another package's context while targeting this app; the page
        // must ignore it, so lastLoadedUrl stays null after the looper is drained.
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.other.app" })
        app.createPackageContext("com.other.app", 0).sendBroadcast(Intent("cefcamp_bc_sync_data")
            .putExtra("sync_js_callback_function", "f").putExtra("sync_js_callback", "f()").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(page.webView).lastLoadedUrl)
        app.sendBroadcast(Intent("cefcamp_bc_sync_data").putExtra("sync_js_callback_function", "refreshNotice")
            .putExtra("sync_js_callback", "refreshNotice(3)").setPackage(app.packageName))
        Host.waitFor("the callback") { shadowOf(page.webView).lastLoadedUrl?.contains("refreshNotice(3)") == true }
        // The callback is wrapped in a typeof guard on the name from sync_js_callback_function, so
        // a page lacking that function runs nothing.
        assertEquals("javascript:if( typeof refreshNotice !=  \"undefined\" ){refreshNotice(3);}", shadowOf(page.webView).lastLoadedUrl)

        // The reload broadcast makes the page post its main URL again, giving a second entry in
        // posts.
        tw.obravio.siacamp.model.UserUtility.sendBroadcastAppReloadMainPage(app)
        Host.waitFor("the reload") { page.posts.size == 2 }
    }

    @Test
    fun fileChooserHandsTheChosenFileToThePage() {
        val page = open()
        // chosen starts as an empty array rather than null, so the final assertNull proves the
        // callback was called with null on cancel.
        var chosen: Array<Uri?>? = arrayOf()
        // Returning true means the app keeps the callback and opens a GET_CONTENT picker for a
        // result.
        assertTrue(shadowOf(page.webView).webChromeClient.onShowFileChooser(page.webView, { chosen = it }, null))
        val request = shadowOf(page).nextStartedActivityForResult
        assertEquals("android.intent.action.GET_CONTENT", request.intent.action)
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertNull(chosen)
    }

    @Test
    fun newerAppVersionIsOfferedOnceADay() {
        // RulesTest shows "1.4" passes the version check and "1.5" fails it, so this first open
        // shows the update prompt.
        app.setAppVersionName("1.5")
        open()
        val prompt = ShadowDialog.getLatestDialog()
        assertEquals("已有新版本的 App，是否前往更新？", prompt.findViewById<TextView>(android.R.id.message).text)
        prompt.findViewById<View>(android.R.id.button1).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("market://details?id=tw.obravio.siacamp", shadowOf(app).nextStartedActivity.dataString)

        // The first open stored today's check date, so a second open the same day shows no prompt
        // although the stored version is still newer.
        ShadowDialog.reset()
        open()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun linksAreRoutedByTheFilters() {
        val page = open()
        val client = shadowOf(page.webView).webViewClient
        val menu = page.findViewById<View>(R.id.menu_icon)

        // A URL matching the intent filter is handed to another app with ACTION_VIEW, and true
        // keeps the WebView from loading it.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://docs.google.com/a.pdf"))
        assertEquals("https://docs.google.com/a.pdf", shadowOf(app).nextStartedActivity.dataString)

        // A URL passing the access filter is posted in the WebView with app_login=1 added to the
        // existing query before the fragment; camp_list.php also matches the hide-menu filter, so
        // the menu icon goes GONE and nothing is started outside.
        client.shouldOverrideUrlLoading(page.webView, "https://www.camp-main.example/campsite/camp_list.php?y=1#x")
        assertEquals("https://www.camp-main.example/campsite/camp_list.php?y=1&app_login=1#x", page.posts.last().first)
        assertEquals(View.GONE, menu.visibility)
        assertNull(shadowOf(app).nextStartedActivity)

        // A URL outside the access filter is opened by another app, and the menu icon is shown
        // again.
        client.shouldOverrideUrlLoading(page.webView, "https://elsewhere.example/")
        assertEquals("https://elsewhere.example/", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(View.VISIBLE, menu.visibility)

        // With checkActivities(true) startActivity throws when nothing resolves the intent; the
        // call still returns true, so the failure does not escape shouldOverrideUrlLoading.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "nosuchapp://open"))
    }

    @Test
    fun loadingBarAndErrorPageFollowTheLoads() {
        val page = open()
        val client = shadowOf(page.webView).webViewClient
        val bar = page.findViewById<View>(R.id.loading_bar)

        // onPageStarted shows the loading bar and onPageFinished hides it.
        client.onPageStarted(page.webView, "https://www.camp-main.example/campsite/a.php", null)
        assertEquals(View.VISIBLE, bar.visibility)
        client.onPageFinished(page.webView, "https://www.camp-main.example/campsite/a.php")
        assertEquals(View.GONE, bar.visibility)

        // The two errors differ in description and URL: the first loads nothing, the second loads
        // the error page.
        @Suppress("DEPRECATION") client.onReceivedError(page.webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://www.camp-main.example/p/a.PNG?v=2")
        assertNull(shadowOf(page.webView).lastLoadDataWithBaseURL)
        @Suppress("DEPRECATION") client.onReceivedError(page.webView, -2, "net::ERR_INTERNET_DISCONNECTED", "https://www.camp-main.example/p/a.png")
        // The error page is loaded with loadDataWithBaseURL and links back to the stored main URL
        // through location.href.
        val error = shadowOf(page.webView).lastLoadDataWithBaseURL.data
        assertTrue(error.contains("網頁載入失敗") && error.contains("location.href='${app.getWebViewMainUrl()}'") && error.contains("回首頁"))

        var cancelled = false
        // An SSL error is never let through: the handler's cancel is called.
        client.onReceivedSslError(page.webView, object : android.webkit.SslErrorHandler() { override fun cancel() { cancelled = true } }, null)
        assertTrue(cancelled)
    }

    @Test
    fun bridgeLogoutClearsTheUserHereAndOnTheServer() {
        loginUser()
        // The server records push-token-1 as belonging to user 12, so the queued unregistration
        // has an entry to remove.
        server.registrations["push-token-1"] = 12
        app.setFcmToken("push-token-1")
        app.setFcmTokenTime(1785542400000L)
        val page = open()
        CookieManager.getInstance().setCookie("https://www.campsite.example", "sid=1")

        // Logout clears cookies, loads the site logout URL and leaves local state as
        // UserUtility.userLogout does; running the queued work then removes the session and the
        // token registration on the server.
        page.bridge.logout()

        assertEquals("https://www.campsite.example/camp/logout.php?camp=seniorcamp&logout=1", shadowOf(page.webView).lastLoadedUrl)
        assertFalse(CookieManager.getInstance().hasCookies())
        assertEquals(0, app.getUserSerial())
        assertEquals("", app.getLoginToken())
        assertEquals(0L, app.getFcmTokenTime())
        Host.runQueuedWork()
        Host.waitFor("the server logout") { server.sessions.isEmpty() && server.registrations.isEmpty() }
    }

    @Test
    fun bridgeShowsMessagesChecksVersionsAndCloses() {
        val page = open()
        page.bridge.showToastMsg("已報名")
        assertEquals("已報名", ShadowToast.getTextOfLatestToast())
        page.bridge.showAlertMsg("請先繳費")
        assertEquals("請先繳費", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        // "1.4" passes and gives the up-to-date toast; "1.6" fails and shows the update prompt,
        // since the given name is stored before the check.
        page.bridge.verifyUpdateApp("1.4")
        assertEquals("目前已是最新版本", ShadowToast.getTextOfLatestToast())
        page.bridge.verifyUpdateApp("1.6")
        assertEquals("已有新版本的 App，是否前往更新？", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        // closeApp finishes the activity.
        page.bridge.closeApp()
        assertTrue(page.isFinishing)
    }

    /** Taps [view] by touch [times] in a row, then lets the double-tap timeout pass. */
    private fun tap(view: View, times: Int = 1) {
        // Each tap is a DOWN and UP pair at the view centre with one timestamp, followed by 100 ms
        // of idle so the next tap in the loop can pair with it.
        repeat(times) {
            val now = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.width / 2f, view.height / 2f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // Waiting past the double-tap timeout lets a pending single tap be delivered before the
        // caller checks the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100L))
    }

    @Test
    fun photoViewerTapsToggleTheOverlayAndAZoomHidesIt() {
        val page = open()
        page.bridge.showImageZoomDialog("http://127.0.0.1:1/none.jpg", "")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val viewer = page.supportFragmentManager.findFragmentByTag("photo_view_dialog") as PhotoViewDialogFragment
        val root = viewer.requireView()
        val photo = root.findViewById<android.widget.ImageView>(R.id.photo_view)
        val closeArea = root.findViewById<View>(R.id.photo_view_close_area)

        // An empty caption leaves the brief hidden.
        assertEquals(View.GONE, root.findViewById<View>(R.id.photo_view_brief).visibility)
        Host.waitFor("the placeholder") { photo.drawable != null }
        // One tap hides the close area and the next brings it back while the empty brief stays
        // hidden; a double tap hides it again.
        tap(photo)
        assertEquals(View.GONE, closeArea.visibility)
        tap(photo)
        assertEquals(View.VISIBLE, closeArea.visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.photo_view_brief).visibility)
        tap(photo, times = 2)
        assertEquals(View.GONE, closeArea.visibility)
        // The close button dismisses the viewer, so after the looper drains the fragment is no
        // longer added.
        root.findViewById<View>(R.id.photo_view_close_button).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(viewer.isAdded)
    }

    @Test
    fun photoViewerKeepsItsPhotoAndCaptionWhenRecreated() {
        // recreate destroys and rebuilds the activity; the FragmentManager restores the viewer,
        // whose photo URL and caption must come back with it.
        val controller = Robolectric.buildActivity(MainPage::class.java).setup()
        shadowOf(controller.get().webView).getJavascriptInterface("AndroidJSInterface").let { it as WebAppJSInterface }
            .showImageZoomDialog("http://127.0.0.1:1/fire.jpg", "營火晚會")
        shadowOf(Looper.getMainLooper()).idle()
        controller.recreate()
        val viewer = controller.get().supportFragmentManager.findFragmentByTag("photo_view_dialog") as PhotoViewDialogFragment
        assertEquals("http://127.0.0.1:1/fire.jpg", viewer.photoUrl)
        assertEquals("營火晚會", viewer.requireView().findViewById<TextView>(R.id.photo_view_brief).text.toString())
    }
}
