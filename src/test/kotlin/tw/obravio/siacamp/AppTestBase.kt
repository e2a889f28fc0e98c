package tw.obravio.siacamp

import android.app.Application
import android.webkit.WebView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import tw.obravio.siacamp.extension.genDeviceKey
import tw.obravio.siacamp.extension.getDeviceKey
import tw.obravio.siacamp.extension.setLoginToken
import tw.obravio.siacamp.extension.setUserSerial
import tw.obravio.siacamp.stub.AppServer
import tw.obravio.siacamp.stub.Host

/** Robolectric's WebView fetches nothing and does not record posts: this one records them. */
@Implements(WebView::class)
class PostingWebView : ShadowWebView() {
    val posts = mutableListOf<Pair<String, String>>()

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        posts.add(url to String(postData))
    }
}

/** Each test runs on a fresh install with the stand-in app server and WorkManager started, as the launcher does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostingWebView::class])
abstract class AppTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var server: AppServer

    @Before
    fun startHost() {
        server = Host.startAppServer()
        Host.startWorkManager()
    }

    @After
    fun stopServer() = server.stop()

    /** A user that the server knows, logged in on this device. */
    fun loginUser(userSerial: Int = 12, loginToken: String = "token-12") {
        app.genDeviceKey()
        server.sessions.add(AppServer.Session(userSerial, loginToken, app.getDeviceKey()))
        app.setUserSerial(userSerial)
        app.setLoginToken(loginToken)
    }
}
