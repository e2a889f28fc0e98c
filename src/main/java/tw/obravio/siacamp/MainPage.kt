/*
 * Hosts the app's main WebView screen. On creation it colors and titles the header from stored
 * settings, runs the FCM token, topic and app-setting checks, and builds a start URL carrying
 * app_login=1. It then POSTs the user serial, login token and device key to that URL. File
 * requests from the page go through a WebChromeClient, which stores the WebView callback in
 * fileChooserCallback and launches a picker whose result handler answers it. A receiver registered
 * only between onStart and onStop passes sync data into the page through webAppCallJS or reloads
 * the main page, and the menu tap and back key are also forwarded to the page's JavaScript.
 */
package tw.obravio.siacamp

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity
import tw.obravio.siacamp.databinding.MainPageBinding
import tw.obravio.siacamp.extension.getAppHeadBGColor
import tw.obravio.siacamp.extension.getAppHeadTextColor
import tw.obravio.siacamp.extension.getAppHeadTitle
import tw.obravio.siacamp.extension.getDeviceKey
import tw.obravio.siacamp.extension.getLoginToken
import tw.obravio.siacamp.extension.getUserSerial
import tw.obravio.siacamp.extension.getWebViewMainUrl
import tw.obravio.siacamp.extension.urlEncode
import tw.obravio.siacamp.model.FcmManager
import tw.obravio.siacamp.model.UserUtility
import tw.obravio.siacamp.model.WebAppCallJS
import tw.obravio.siacamp.model.WebAppJSInterface

class MainPage : AppCompatActivity(){

    val TAG = MainPage::class.java.simpleName
    /**
     * Assigned to this in onCreate; the extension getters are called through it, so touching it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var activity : AppCompatActivity
    lateinit var webAppCallJS : WebAppCallJS
    lateinit var syncContentBroadReceiver : BroadcastReceiver
    /**
     * Set in onShowFileChooser and answered by goSelectFileResult once the picker returns.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri?>>? = null
    private val REQUEST_SELECT_FILE = 1000

    private lateinit var binding: MainPageBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = MainPageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.hide()
        activity = this

        //固定螢幕方向為直向(感測器)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        //Header設置
        if(activity.getAppHeadBGColor().isNotEmpty()){
            // The same stored color string is parsed once for each of the four header views, so
            // container, home icon, title and menu icon always share one background.
            binding.container.setBackgroundColor(Color.parseColor(activity.getAppHeadBGColor()))
            binding.headerHomeIcon.setBackgroundColor(Color.parseColor(activity.getAppHeadBGColor()))
            binding.campAppTitle.setBackgroundColor(Color.parseColor(activity.getAppHeadBGColor()))
            binding.menuIcon.setBackgroundColor(Color.parseColor(activity.getAppHeadBGColor()))
        }
        if(activity.getAppHeadTextColor().isNotEmpty()){
            binding.campAppTitle.setTextColor(Color.parseColor(activity.getAppHeadTextColor()))
        }
        if(activity.getAppHeadTitle().isNotEmpty()){
            binding.campAppTitle.text = activity.getAppHeadTitle()
        }


        //取得或更新FCM Token至服務端
        FcmManager.checkGetFcmToken(activity)
        FcmManager.checkRegisterFcmTokenToServer(activity)

        //本地App.Setting資料檢查或同步
        UserUtility.checkSyncAllAppSetting(activity)

        //檢查需訂閱Global主題
        FcmManager.checkSubscribeGlobalTopic(activity)
        //檢查需要訂閱的其它主題
        FcmManager.checkSubscribeOtherTopic(activity)


        //WebApp JS相關動作
        webAppCallJS = WebAppCallJS(binding.mainWebview)

        //BroadReceiver instance
        syncContentBroadReceiver = object : BroadcastReceiver() {
            // When both sync_js_callback_function and sync_js_callback are present, they are
            // passed to the page as function name and parameter, with a missing string becoming
            // "". Otherwise sync_app_reload_main_page equal to 1 re-POSTs the main page, and any
            // other intent is ignored.
            override fun onReceive(context: Context?, data_intent: Intent?) {
                if(data_intent != null){
                    if(data_intent.hasExtra("sync_js_callback_function") && data_intent.hasExtra("sync_js_callback")){
                        val callbackFunction = data_intent.getStringExtra("sync_js_callback_function") ?: ""
                        val callbackParam = data_intent.getStringExtra("sync_js_callback") ?: ""
                        webAppCallJS.syncCallback(callbackFunction, callbackParam)//callback js sync data
                    }else if (data_intent.hasExtra("sync_app_reload_main_page") && data_intent.getIntExtra("sync_app_reload_main_page", 0) == 1){
                        gotoWebViewMainPage()
                    }
                }
            }
        }


        binding.menuIcon.setOnClickListener {
            webAppCallJS.slideCampMenu()
        }
        // A title tap reloads the stored main URL with freshly read credentials.
        binding.campAppTitle.setOnClickListener {
            gotoWebViewMainPage()
        }

        //網址檢查
        var gotoUrl = ""
        // Read once here and reused in the POST body built below.
        val gotoLoginToken = activity.getLoginToken()
        val requestedUrl = if(intent.hasExtra("goto_url")) intent.getStringExtra("goto_url") else null
        // goto_url is used only when it passes isMainSiteUrl; otherwise, or when the extra is
        // absent, the stored main URL is loaded.
        gotoUrl = if(requestedUrl != null && isMainSiteUrl(requestedUrl)) requestedUrl else activity.getWebViewMainUrl()


        //app login status
        if(!gotoUrl.contains("app_login=1") && !gotoUrl.contains("app_login=1".urlEncode())){
            //無# (問號在#後)
            if(!gotoUrl.contains("#")){
                gotoUrl += (if(!gotoUrl.contains("?") && !gotoUrl.contains("?".urlEncode())) "?" else "&") + "app_login=1"
            }else{//有# (問號在#前)
                gotoUrl = gotoUrl.substring(0, gotoUrl.indexOf("#")).plus((if(!gotoUrl.contains("?") && !gotoUrl.contains("?".urlEncode())) "?" else "&") + "app_login=1").plus(gotoUrl.substring(gotoUrl.indexOf("#")))
            }
        }

        var postParamStr = ""
        // Produces a body of the form
        // "&user_serial=<serial>&login_token=<token>&user_device_key=<key>", with token and key
        // passed through urlEncode and the serial inserted as is.
        postParamStr += "&user_serial=".plus("${activity.getUserSerial()}")
            .plus("&login_token=").plus(gotoLoginToken.urlEncode())
            .plus("&user_device_key=").plus(activity.getDeviceKey().urlEncode())


        val settings : WebSettings = binding.mainWebview.settings
        settings.javaScriptEnabled = true
        settings.defaultTextEncodingName = "UTF-8"
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        // Cached resources are used even when expired, and the network is used only when nothing
        // is cached.
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        // mixedContentMode exists from API 21, hence the version guard; with NEVER_ALLOW, http
        // subresources on an https page are blocked.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW


        binding.mainWebview.apply {
            webViewClient = MyWebViewClient(activity, binding.mainWebview, binding.loadingBar, binding.menuIcon)
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri?>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {

                    // Returning true tells the WebView that this callback will be answered, so it
                    // waits for goSelectFileResult to deliver the chosen Uris.
                    fileChooserCallback=filePathCallback

                    val selectFileIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "*/*"
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                    goSelectFileResult.launch(selectFileIntent)

                    return true
                }
            }
            // Registered before postUrl, so the first loaded page can already call
            // AndroidJSInterface.
            addJavascriptInterface(WebAppJSInterface(activity, binding.mainWebview), "AndroidJSInterface")

            // postUrl sends the byte array as a form-encoded POST body; toByteArray uses UTF-8.
            postUrl(gotoUrl, postParamStr.toByteArray())
        }


        UserUtility.verifyLatestAppVersion(activity)

    }


    /**
     * This is a property initializer, so the launcher is registered while the activity is
     * constructed, before it is started, as the Activity Result API requires. A cancel sends null
     * to tell the WebView nothing was chosen, while OK converts the returned intent into a Uri
     * array through parseResult.
     */
    val goSelectFileResult = registerForActivityResult(
            StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_CANCELED) {
                fileChooserCallback?.onReceiveValue(null)
            } else if(result.resultCode == Activity.RESULT_OK) {
                if(fileChooserCallback == null) return@registerForActivityResult
                val results = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                fileChooserCallback?.onReceiveValue(results)
                fileChooserCallback = null
            }
        }

    private fun isMainSiteUrl(url: String): Boolean {
        val mainHost = Uri.parse(activity.getWebViewMainUrl()).host
        val target = Uri.parse(url)
        val scheme = target.scheme?.lowercase()
        return !mainHost.isNullOrEmpty() &&
            (scheme == "https" || scheme == "http") &&
            mainHost.equals(target.host, ignoreCase = true)
    }

    /**
     * Repeats the app_login=1 insertion and credential POST on the stored main URL only, ignoring
     * any goto_url, and rereads the login token so current values are sent. It is called from the
     * receiver and from a title tap.
     */
    fun gotoWebViewMainPage(){
        var webViewMainUrl = activity.getWebViewMainUrl()
        if(!webViewMainUrl.contains("app_login=1") && !webViewMainUrl.contains("app_login=1".urlEncode())) {
            //無# (問號在#後)
            if (!webViewMainUrl.contains("#")) {
                webViewMainUrl += (if(!webViewMainUrl.contains("?") && !webViewMainUrl.contains("?".urlEncode())) "?" else "&") + "app_login=1"
            }else{//有# (問號在#前)
                webViewMainUrl = webViewMainUrl.substring(0, webViewMainUrl.indexOf("#")).plus((if(!webViewMainUrl.contains("?") && !webViewMainUrl.contains("?".urlEncode())) "?" else "&") + "app_login=1").plus(
                    webViewMainUrl.substring(webViewMainUrl.indexOf("#")))
            }
        }

        var postParamStr = ""
        postParamStr += "&user_serial=".plus("${activity.getUserSerial()}")
            .plus("&login_token=").plus(activity.getLoginToken().urlEncode())
            .plus("&user_device_key=").plus(activity.getDeviceKey().urlEncode())


        binding.mainWebview.postUrl(webViewMainUrl, postParamStr.toByteArray())
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SELECT_FILE) {

            if (resultCode == RESULT_CANCELED) {
                fileChooserCallback?.onReceiveValue(null)
            } else if(resultCode == Activity.RESULT_OK) {
                if(fileChooserCallback == null) return
                val results = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                fileChooserCallback?.onReceiveValue(results)
                fileChooserCallback = null
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The back key is handed to page JavaScript, and super.onBackPressed is not called here.
        webAppCallJS.appCallBackPressed()
    }


    override fun onStart() {
        super.onStart()
        // Only broadcasts with action "cefcamp_bc_sync_data" from senders holding the package's
        // SYNC_DATA permission are delivered.
        val intentFilter = IntentFilter("cefcamp_bc_sync_data")
        registerReceiver(syncContentBroadReceiver, intentFilter, "$packageName.permission.SYNC_DATA", null)
    }

    override fun onStop() {
        super.onStop()
        // Balances the registration in onStart, so broadcasts sent while the activity is stopped
        // never reach the receiver.
        unregisterReceiver(syncContentBroadReceiver)
    }

}
