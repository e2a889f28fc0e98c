/*
 * Drives the start and login screens under Robolectric. MainActivity routing covers the first
 * start, a logged-in user and a goto_url extra. LoginSelect and the Login form's checks follow,
 * and then full logins against the local AppServer. Each test builds an activity, clicks views or
 * calls the page's JavaScript interface, and reads the next started activity from its shadow.
 * Network results are awaited with Host.waitFor and checked in stored user data, the server's
 * sessions and log, and the posts recorded by PostingWebView. The shared logIn helper types the
 * credentials, checks the loading dialog and returns the screen started after the answer.
 */
package tw.obravio.siacamp

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tw.obravio.siacamp.extension.*
import tw.obravio.siacamp.model.WebAppJSInterface
import tw.obravio.siacamp.stub.Host

class StartAndLoginTest : AppTestBase() {

    @Test
    fun firstStartMakesDeviceKeySyncsFetchesTokenSubscribesAndOpensLoginSelect() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // A new device key is 32 lowercase hex characters.
        assertTrue(main.getDeviceKey().matches(Regex("[0-9a-f]{32}")))
        // With no user logged in, the start screen routes to LoginSelect and finishes itself.
        assertEquals(LoginSelect::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        Host.runQueuedWork()
        // waitFor returns only when both conditions hold, that is, when the settings sync date is
        // stored and the global topic subscription is stored.
        Host.waitFor("settings and topic") { main.getAppSettingSyncDate().isNotEmpty() && main.getSubscribeGlobalTopic() == "global_seniorcamp" }
        // The title and colour come from settings.properties, sent in the anonymous settings
        // answer.
        assertEquals("夏令營 2026", main.getAppHeadTitle())
        assertEquals("#2E7D32", main.getAppBGColor())
        assertTrue(main.getFcmToken().isNotEmpty())
        // user_serial=0 sends the settings request down the server's anonymous path, which is
        // checked with sync_token instead of a session.
        assertTrue(server.log.any { it.startsWith("download.php?act_type=get_camp_app_setting {user_serial=0") && it.endsWith("}") })
    }

    @Test
    fun startDispatchesLoggedInUsersAndGotoUrlToMainPage() {
        loginUser()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(MainPage::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val url = "https://www.camp-main.example/campsite/news.php"
        // Clearing the serial logs the user out, so only the goto_url extra can route the next
        // start to MainPage.
        app.setUserSerial(0)
        val fromPush = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("goto_url", url)).setup().get()
        val started = shadowOf(fromPush).nextStartedActivity
        assertEquals(MainPage::class.java.name, started.component!!.className)
        assertEquals(url, started.getStringExtra("goto_url"))

        // An empty goto_url counts as none: a logged-out start goes to LoginSelect.
        val empty = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("goto_url", "")).setup().get()
        assertEquals(LoginSelect::class.java.name, shadowOf(empty).nextStartedActivity.component!!.className)
    }

    @Test
    fun loginSelectTakesColourAndOffersVisitorAndLogin() {
        app.setAppBGColor("#123456")
        val select = Robolectric.buildActivity(LoginSelect::class.java).setup().get()
        // ColorDrawable stores ARGB, so "#123456" parsed as opaque gives 0xFF123456. That literal
        // is a Long in Kotlin and needs toInt to compare with the Int colour.
        assertEquals(0xFF123456.toInt(), (select.findViewById<android.view.View>(R.id.container).background as ColorDrawable).color)

        select.findViewById<Button>(R.id.btn_visitor_login).performClick()
        assertEquals(MainPage::class.java.name, shadowOf(select).nextStartedActivity.component!!.className)
        select.findViewById<Button>(R.id.btn_login).performClick()
        assertEquals(Login::class.java.name, shadowOf(select).nextStartedActivity.component!!.className)
    }

    @Test
    fun loginChecksTheFieldsInOrder() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        val account = login.findViewById<EditText>(R.id.login_account)
        val password = login.findViewById<EditText>(R.id.login_password)

        // The fields are checked in order: an empty account gets its toast and focus before the
        // password is looked at.
        login.findViewById<Button>(R.id.login_button).performClick()
        assertEquals("請輸入帳號", ShadowToast.getTextOfLatestToast())
        assertTrue(account.hasFocus())

        account.setText("camper01")
        login.findViewById<Button>(R.id.login_button).performClick()
        assertEquals("請輸入密碼", ShadowToast.getTextOfLatestToast())
        assertTrue(password.hasFocus())
        // No request reaches the server while a field is empty.
        assertEquals(0, server.log.size)

        // The back icon and the logo both lead back to LoginSelect.
        login.findViewById<ImageView>(R.id.back_icon).performClick()
        assertEquals(LoginSelect::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        login.findViewById<ImageView>(R.id.logo).performClick()
        assertEquals(LoginSelect::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    /** Types the account and password on a new Login screen and waits for the answer; gives the screen opened after. */
    private fun logIn(account: String, password: String, intent: Intent = Intent()): Intent? {
        // A device key is needed because the server's login fails when user_device_key is empty.
        app.genDeviceKey()
        val login = Robolectric.buildActivity(Login::class.java, intent).setup().get()
        login.findViewById<EditText>(R.id.login_account).setText(account)
        login.findViewById<EditText>(R.id.login_password).setText(password)
        login.findViewById<Button>(R.id.login_button).performClick()
        // The loading dialog must be showing while the request is out, and the helper checks below
        // that it has been dismissed once the answer is handled.
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        // A finishing Login means success; a toast means failure.
        Host.waitFor("the login answer") { login.isFinishing || ShadowToast.shownToastCount() > 0 }
        assertFalse(loading.isShowing)
        // This is null when Login started nothing, as after a failed login.
        return shadowOf(login).nextStartedActivity
    }

    @Test
    fun loginWithKnownAccountStoresUserAndOpensMainPagePostingIt() {
        // The accounts.properties entries are read as "serial,password", so camper01 with the
        // right password logs in as serial 12.
        val started = logIn("camper01", "summer2026")!!

        assertEquals(MainPage::class.java.name, started.component!!.className)
        assertEquals(12, app.getUserSerial())
        assertEquals("camper01", app.getUserAccount())
        // The server makes a random login token for each successful login. The stored token must
        // be the one from the only session.
        assertEquals(server.sessions.single().loginToken, app.getLoginToken())
        val page = Robolectric.buildActivity(MainPage::class.java, started).setup().get()
        // PostingWebView's shadow records each post as a pair of URL and body; opening MainPage
        // after a login must post exactly once.
        val post = Shadow.extract<PostingWebView>(page.findViewById(R.id.main_webview)).posts.single()
        // The body sends the stored serial, token and device key, so the page opens as the
        // logged-in user.
        assertEquals("&user_serial=12&login_token=${app.getLoginToken()}&user_device_key=${app.getDeviceKey()}", post.second)
    }

    @Test
    fun loginWithWrongPasswordStaysOnLoginLoggedOut() {
        // A wrong password gets the server's plain fail answer: Login starts nothing and shows the
        // failure toast.
        assertEquals(null, logIn("camper01", "winter"))
        assertEquals("登入失敗，請確認帳號與密碼", ShadowToast.getTextOfLatestToast())
        assertEquals(0, app.getUserSerial())
        assertTrue(server.sessions.isEmpty())
    }

    @Test
    fun loginAskedByThePageReturnsToItsRedirectUrl() {
        val page = Robolectric.buildActivity(MainPage::class.java).setup().get()
        val redirect = "https://www.camp-main.example/campsite/my_camp.php?id=7"
        (shadowOf(page.findViewById<android.webkit.WebView>(R.id.main_webview)).getJavascriptInterface("AndroidJSInterface") as WebAppJSInterface)
            .login(redirect)
        val toLogin = shadowOf(page).nextStartedActivity
        // The page's login call opens Login with the page's URL in redirect_url.
        assertEquals(redirect, toLogin.getStringExtra("redirect_url"))

        // The intent passed in carries redirect_url into the new Login screen.
        val started = logIn("leader02", "lakeside99", toLogin)
        // After a successful login, Login forwards the redirect as goto_url for MainPage.
        assertEquals(redirect, started!!.getStringExtra("goto_url"))
        val next = Robolectric.buildActivity(MainPage::class.java, started).setup().get()
        val posted = Shadow.extract<PostingWebView>(next.findViewById(R.id.main_webview)).posts.single()
        // The redirect already has a query ("?id=7"), so app_login=1 is appended with "&".
        assertEquals("$redirect&app_login=1", posted.first)
        // The post must carry the new login's serial, not the anonymous serial 0.
        assertFalse(posted.second.contains("user_serial=0"))
    }
}
