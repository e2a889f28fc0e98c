/*
 * Wraps five server calls (FCM token registration, app-settings sync, login, FCM token
 * unregistration and logout), each as an inner task whose exec builds a URL with query parameters
 * and a form body, then enqueues a POST on a fresh OkHttpClient. Replies arrive on an OkHttp
 * background thread. The register and sync tasks parse the JSON reply and write accepted values
 * through Context extension setters, which is the state they share with the rest of the app. The
 * unregister and logout tasks only close the response. Login is the one task that touches UI: it
 * dismisses its dialog and opens MainPage through runOnUiThread.
 */
package tw.obravio.siacamp.network

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import tw.obravio.siacamp.MainPage
import tw.obravio.siacamp.R
import tw.obravio.siacamp.extension.*
import tw.obravio.siacamp.model.FcmManager
import tw.obravio.siacamp.model.UserUtility

/**
 * Network tasks backed by OkHttp.
 *
 * Each task posts its request asynchronously and handles the server response
 * in an OkHttp callback.
 */
class OkHttpTasks {

    /**
     * Registers (or re-registers) the device's FCM push notification token with the server.
     *
     * The FCM fields are sent in the URL of `/download.php`; the user serial, login token and
     * device key are posted as form fields. App settings returned in the server response are
     * persisted locally.
     */
    inner class RegisterFCMTokenToServerTask(val context: Context) {

        /**
         * Sends the FCM token registration request and handles the response.
         *
         * @param params [fcmProjectId, userSerial, fcmToken, oldFcmToken]
         */
        fun exec(params: Array<String>) {
            // The array must hold at least four entries, or indexing throws on the caller's thread
            // before any request is queued. Empty strings are accepted in every slot, and only
            // oldFcmToken is checked for emptiness in this method.
            val fcmProjectId = params[0]
            val userSerial = params[1]
            val fcmToken = params[2]
            val oldFcmToken = params[3]

            // Device key and login token are read once, at call time, so a login that changes them
            // after exec returns does not affect this request.
            val deviceKey = context.getDeviceKey()
            val loginToken = context.getLoginToken()

            // The FCM fields travel in the query string, each passed through the urlEncode
            // extension, while the credentials go in the form body built below.
            var urlStr = context.getAppServerUrl() + "/download.php?" +
                    "act_type=" + "fcm_register".urlEncode() +
                    "&fcm_project_id=" + fcmProjectId.urlEncode() +
                    "&fcm_token=" + fcmToken.urlEncode() +
                    "&app_name=" + "seniorcamp".urlEncode() +
                    "&platform=" + "Android".urlEncode()
            // The old token is appended only when one is pending. For example, with oldFcmToken ""
            // the URL ends at &platform=Android and no old_fcm_token parameter is sent.
            if (oldFcmToken.isNotEmpty()) {
                urlStr += "&old_fcm_token=" + oldFcmToken.urlEncode()
            }

            // OkHttp's FormBody encodes names and values itself as
            // application/x-www-form-urlencoded, so the credentials are added raw.
            val builder = FormBody.Builder()
            builder.add("user_serial", userSerial)
            builder.add("login_token", loginToken)
            builder.add("user_device_key", deviceKey)

            val fcmBody = builder.build()

            // A new client is built per call, so its connection pool and settings are not shared
            // with the other tasks.
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(urlStr)
                .post(fcmBody)
                .build()
            // enqueue returns at once. The callbacks below run later on an OkHttp worker thread,
            // so nothing in them may touch views directly.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Network failure is silently ignored
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // A missing body is treated like an empty one. string() reads the whole reply
                    // and closes the body, and an empty string skips all parsing.
                    val rbody = response.body
                    var body = ""
                    if (rbody != null) {
                        body = rbody.string()
                    }

                    if (body.length > 0) {
                        try {
                            // Every read below except global_topic uses getString, getInt or
                            // getLong, which throw when the key is missing or the value cannot be
                            // converted, and the catch swallows that. All reads come before the
                            // first setter, so a reply lacking any of these keys saves nothing at
                            // all.
                            val json = JSONObject(body)
                            // Only an object whose status is exactly "ok" is applied. Any other
                            // status, or a reply that is not a JSON object, leaves stored settings
                            // untouched.
                            if (json.length() > 0 && json.has("status")
                                && json.getString("status") == "ok"
                            ) {
                                // Required field; its value is not used
                                json.getInt("user_serial")
                                // fcm_active_time is stored only at the end, through
                                // setFcmTokenTime, whose result decides whether the old token is
                                // cleared.
                                val fcm_active_time = json.getLong("fcm_active_time")
                                val return_token = json.getString("return_token") ?: ""
                                val webview_main_url = json.getString("webview_main_url") ?: ""
                                val webview_main_url_vdate = json.getString("webview_main_url_vdate") ?: ""
                                val webview_link_url_filter = json.getString("webview_link_url_filter") ?: ""
                                val webview_link_url_access_filter = json.getString("webview_link_url_access_filter") ?: ""
                                val app_bgcolor = json.getString("app_bgcolor") ?: ""
                                val app_head_bgcolor = json.getString("app_head_bgcolor") ?: ""
                                val app_head_text_color = json.getString("app_head_text_color") ?: ""
                                val app_slide_menu_bgcolor = json.getString("app_slide_menu_bgcolor") ?: ""
                                val app_slide_menu_text_color = json.getString("app_slide_menu_text_color") ?: ""
                                val app_head_title = json.getString("app_head_title") ?: ""
                                val app_setting_active_time = json.getLong("app_setting_active_time")
                                val webview_failing_url_ignore_f_regex_filter = json.getString("webview_failing_url_ignore_f_regex_filter") ?: ""
                                val webview_failing_url_ignore_filter = json.getString("webview_failing_url_ignore_filter") ?: ""
                                // global_topic is the one optional key. Null means absent and
                                // skips the subscription check, while an empty string still runs
                                // it.
                                var global_topic: String? = null
                                if (json.has("global_topic")) {
                                    global_topic = json.getString("global_topic")
                                }

                                // The main URL changes only when both the URL and its vdate are
                                // non-empty and setWebViewMainUrl reports success. The renew flag
                                // and vdate are written after that call, so they are never updated
                                // for a URL that was not saved. The stored vdate is not compared
                                // here, so the renew flag depends only on the setter's result.
                                if (webview_main_url.isNotEmpty() && webview_main_url_vdate.isNotEmpty()
                                    && context.setWebViewMainUrl(webview_main_url)
                                ) {
                                    context.setRenewWebViewMainUrl(1)
                                    context.setWebViewMainUrlVDate(webview_main_url_vdate)
                                }

                                // Each filter overwrites its stored value only when non-empty, so
                                // an empty string keeps the previous filter rather than clearing
                                // it.
                                if (webview_link_url_filter.isNotEmpty()) {
                                    context.setWebViewLinkUrlIntentFilter(webview_link_url_filter)
                                }
                                if (webview_link_url_access_filter.isNotEmpty()) {
                                    context.setWebViewLinkUrlAccessFilter(webview_link_url_access_filter)
                                }
                                if (webview_failing_url_ignore_f_regex_filter.isNotEmpty()) {
                                    context.setWebViewFailingUrlIgnoreFileRegexFilter(webview_failing_url_ignore_f_regex_filter)
                                }
                                if (webview_failing_url_ignore_filter.isNotEmpty()) {
                                    context.setWebViewFailingUrlIgnoreFilter(webview_failing_url_ignore_filter)
                                }

                                // Title and colors follow the same rule: an empty value keeps the
                                // current one.
                                if (app_head_title.isNotEmpty()) context.setAppHeadTitle(app_head_title)
                                if (app_bgcolor.isNotEmpty()) context.setAppBGColor(app_bgcolor)
                                if (app_head_bgcolor.isNotEmpty()) context.setAppHeadBGColor(app_head_bgcolor)
                                if (app_head_text_color.isNotEmpty()) context.setAppHeadTextColor(app_head_text_color)
                                if (app_slide_menu_bgcolor.isNotEmpty()) context.setAppSlideMenuBGColor(app_slide_menu_bgcolor)
                                if (app_slide_menu_text_color.isNotEmpty()) context.setAppSlideMenuTextColor(app_slide_menu_text_color)
                                // A negative active time, for example -1, skips the update, while
                                // 0 and above are stored.
                                if (app_setting_active_time >= 0) context.setAppSettingActiveTime(app_setting_active_time)

                                // The topic is saved before checkSubscribeGlobalTopic is called,
                                // so by the time the check runs the stored topic already holds the
                                // reply's value.
                                if (global_topic != null) {
                                    if (global_topic.isNotEmpty()) {
                                        context.setFcmGlobalTopic(global_topic)
                                    }
                                    FcmManager.checkSubscribeGlobalTopic(context)
                                }

                                // Save the FCM token time.
                                // Once it is saved, the old token reference is no longer needed.
                                if (context.setFcmTokenTime(fcm_active_time)) {
                                    context.setOldFcmToken("")
                                }
                                // The current token is registered again, so it is no longer pending logout
                                if (context.getFcmToken() == context.getLogoutFcmToken()) {
                                    context.setLogoutFcmToken("")
                                }

                                // The login token is replaced only for a user who is logged in
                                // when the reply arrives, and only when it differs, so an
                                // identical return_token triggers no reload broadcast.
                                if (return_token.isNotEmpty() && UserUtility.isUserLogin(context)
                                    && return_token != context.getLoginToken()
                                ) {
                                    context.setLoginToken(return_token)
                                    // Reload the main page so the WebView picks up the new token
                                    UserUtility.sendBroadcastAppReloadMainPage(context)
                                }
                            }
                        } catch (ex: Exception) {
                            // ignore and pass
                        }
                    }
                }
            })
        }
    }

    /**
     * Fetches app settings (colors, WebView URL filters, FCM topic) from the server and caches
     * them locally.
     *
     * A logged-in user sends the session credentials; otherwise the request is authenticated
     * with an MD5-derived `sync_token` on an anonymous device key.
     */
    inner class SyncAllAppSettingTask(val context: Context) {

        /**
         * Sends the app settings sync request and caches the results locally.
         *
         * Anonymous requests use:
         * `sync_token = md5("0" + deviceKey + utcTimes + appName)`
         */
        fun exec() {
            // Both branches fill user_serial and user_device_key. Only the anonymous branch adds
            // sync_time and sync_token, and only the logged-in branch adds login_token.
            val builder = FormBody.Builder()

            var postActParams = ""

            // Login state is read here to shape the request and read again in the callback before
            // a returned token is stored, so a logout in between blocks the token update.
            if (UserUtility.isUserLogin(context)) {
                // Authenticated user: use credentials from the current session
                postActParams += "&app_name=" + "seniorcamp".urlEncode()
                builder.add("user_serial", context.getUserSerial().toString())
                builder.add("user_device_key", context.getDeviceKey())
                builder.add("login_token", context.getLoginToken())
            } else {
                // Anonymous: use "0" as the user serial with a hashed sync token
                val utcTimes = context.getUTCTimes()
                // The single utcTimes value feeds both the hash and sync_time, so the posted time
                // always matches the one that was hashed.
                val deviceKey = context.getDeviceKey()
                // Example: deviceKey "abc" and utcTimes 12345 give the input "0abc12345seniorcamp"
                // to the md5 extension, and the leading 0 matches the user_serial sent below.
                val syncToken = "0$deviceKey${utcTimes}seniorcamp".md5()

                postActParams += "&app_name=" + "seniorcamp".urlEncode()
                builder.add("user_serial", "0")
                builder.add("user_device_key", context.getDeviceKey())
                builder.add("sync_time", utcTimes.toString())
                builder.add("sync_token", syncToken)
            }

            // Both branches append the same app_name parameter, so postActParams ends up identical
            // either way. device_info joins the build brand, model and Android release and is
            // url-encoded because these can contain spaces.
            val url = (context.getAppServerUrl()
                    + "/download.php?act_type=" + "get_camp_app_setting".urlEncode()
                    + "&device_info=" + "App version 1.4 - ${Build.BRAND} ${Build.MODEL} Android ${Build.VERSION.RELEASE}".urlEncode()
                    + "&device_platform=Android" + postActParams)

            val fcmBody = builder.build()
            // As in the other tasks, each exec gets its own client, and the callbacks run on an
            // OkHttp worker thread.
            val client = OkHttpClient()

            val request = Request.Builder().url(url).post(fcmBody).build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Network failure is silently ignored
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    val rbody = response.body
                    var body = ""
                    if (rbody != null) {
                        body = rbody.string()
                    }

                    if (body.length > 0) {
                        try {
                            val json = JSONObject(body)
                            // A reply with status "ok" is applied, and any other status falls
                            // through to the login_fail check below. Replies without a status are
                            // ignored.
                            if (json.length() > 0 && json.has("status")) {
                                if (json.getString("status") == "ok") {
                                    // return_token is optional here, unlike in the register task.
                                    // The webview and color keys read with getString are still
                                    // required, and a missing one throws into the catch before any
                                    // setting is written.
                                    val return_token = if (json.has("return_token")) json.getString("return_token") else ""
                                    val webview_main_url = json.getString("webview_main_url") ?: ""
                                    val webview_main_url_vdate = json.getString("webview_main_url_vdate") ?: ""
                                    val webview_link_url_filter: String? = json.getString("webview_link_url_filter")
                                    val webview_link_url_access_filter: String? = json.getString("webview_link_url_access_filter")
                                    val app_bgcolor = json.getString("app_bgcolor") ?: ""
                                    val app_head_bgcolor = json.getString("app_head_bgcolor") ?: ""
                                    val app_head_text_color = json.getString("app_head_text_color") ?: ""
                                    val app_slide_menu_bgcolor = json.getString("app_slide_menu_bgcolor") ?: ""
                                    val app_slide_menu_text_color = json.getString("app_slide_menu_text_color") ?: ""
                                    val app_head_title = json.getString("app_head_title") ?: ""
                                    val app_setting_active_time = json.getLong("app_setting_active_time")
                                    val global_topic = if (json.has("global_topic")) json.getString("global_topic") else null
                                    val webview_failing_url_ignore_f_regex_filter = json.getString("webview_failing_url_ignore_f_regex_filter") ?: ""
                                    val webview_failing_url_ignore_filter = json.getString("webview_failing_url_ignore_filter") ?: ""

                                    // The app version and the three optional filters below are
                                    // saved before the completeness gate, so they take effect even
                                    // when the colors are incomplete.
                                    val android_app_version = if (json.has("android_app_version")) json.getString("android_app_version") else ""
                                    if (android_app_version.isNotEmpty()) context.setAppVersionName(android_app_version)

                                    // The head-menu icon filter is passed to its setter whenever
                                    // the key exists, even if it is an empty string. The two
                                    // back-button filters are kept unchanged when empty.
                                    val app_hide_head_menu_icon_filter = if (json.has("app_hide_head_menu_icon_filter")) json.getString("app_hide_head_menu_icon_filter") else null
                                    if (app_hide_head_menu_icon_filter != null) context.setHideHeadMenuIconFilter(app_hide_head_menu_icon_filter)

                                    val android_backbutton_exit_filter = if (json.has("android_backbutton_exit_filter")) json.getString("android_backbutton_exit_filter") else ""
                                    if (android_backbutton_exit_filter.isNotEmpty()) context.setBackButtonExitFilter(android_backbutton_exit_filter)

                                    val android_backbutton_ajax_page_url_filter = if (json.has("android_backbutton_ajax_page_url_filter")) json.getString("android_backbutton_ajax_page_url_filter") else ""
                                    if (android_backbutton_ajax_page_url_filter.isNotEmpty()) context.setBackButtonAjaxPageUrlFilter(android_backbutton_ajax_page_url_filter)

                                    // The gate requires a main URL and all five colors. If any one
                                    // is empty, none of the URL, filter, title, color, active-time
                                    // or topic values in this block is saved.
                                    if (webview_main_url.isNotEmpty() && app_bgcolor.isNotEmpty()
                                        && app_head_bgcolor.isNotEmpty() && app_head_text_color.isNotEmpty()
                                        && app_slide_menu_bgcolor.isNotEmpty() && app_slide_menu_text_color.isNotEmpty()
                                    ) {
                                        // The URL is rewritten only when the incoming vdate
                                        // differs from the stored one. For example, a stored "A"
                                        // and a received "A" short-circuit before
                                        // setWebViewMainUrl, so the renew flag stays as it was.
                                        if (webview_main_url.isNotEmpty() && webview_main_url_vdate.isNotEmpty()
                                            && context.getWebViewMainUrlVDate() != webview_main_url_vdate
                                            && context.setWebViewMainUrl(webview_main_url)
                                        ) {
                                            context.setRenewWebViewMainUrl(1)
                                            context.setWebViewMainUrlVDate(webview_main_url_vdate)
                                        }
                                        if (webview_link_url_filter != null && webview_link_url_filter.isNotEmpty()) {
                                            context.setWebViewLinkUrlIntentFilter(webview_link_url_filter)
                                        }
                                        if (webview_link_url_access_filter != null && webview_link_url_access_filter.isNotEmpty()) {
                                            context.setWebViewLinkUrlAccessFilter(webview_link_url_access_filter)
                                        }
                                        if (webview_failing_url_ignore_f_regex_filter.isNotEmpty()) {
                                            context.setWebViewFailingUrlIgnoreFileRegexFilter(webview_failing_url_ignore_f_regex_filter)
                                        }
                                        if (webview_failing_url_ignore_filter.isNotEmpty()) {
                                            context.setWebViewFailingUrlIgnoreFilter(webview_failing_url_ignore_filter)
                                        }

                                        if (app_head_title.isNotEmpty()) context.setAppHeadTitle(app_head_title)
                                        if (app_bgcolor.isNotEmpty()) context.setAppBGColor(app_bgcolor)
                                        if (app_head_bgcolor.isNotEmpty()) context.setAppHeadBGColor(app_head_bgcolor)
                                        if (app_head_text_color.isNotEmpty()) context.setAppHeadTextColor(app_head_text_color)
                                        if (app_slide_menu_bgcolor.isNotEmpty()) context.setAppSlideMenuBGColor(app_slide_menu_bgcolor)
                                        if (app_slide_menu_text_color.isNotEmpty()) context.setAppSlideMenuTextColor(app_slide_menu_text_color)
                                        // The sync date from getLocalToday is recorded only
                                        // together with a non-negative active time, so a value of
                                        // -1 leaves both unchanged.
                                        if (app_setting_active_time >= 0) {
                                            context.setAppSettingActiveTime(app_setting_active_time)
                                            context.setAppSettingSyncDate(context.getLocalToday())
                                        }

                                        // Same topic rule as in the register task: an absent key
                                        // skips the check, and an empty value keeps the stored
                                        // topic but still runs the subscription check.
                                        if (global_topic != null) {
                                            if (global_topic.isNotEmpty()) {
                                                context.setFcmGlobalTopic(global_topic)
                                            }
                                            FcmManager.checkSubscribeGlobalTopic(context)
                                        }
                                    }

                                    // The token refresh sits outside the completeness gate, so a
                                    // reply with incomplete colors can still update the login
                                    // token.
                                    if (return_token.isNotEmpty() && UserUtility.isUserLogin(context)
                                        && return_token != context.getLoginToken()
                                    ) {
                                        context.setLoginToken(return_token)
                                        // Reload the main page so the WebView picks up the new token
                                        UserUtility.sendBroadcastAppReloadMainPage(context)
                                    }
                                } else if (json.has("login_fail")) {
                                    // login_fail is read as a string and then parsed. A
                                    // non-numeric value throws NumberFormatException into the
                                    // catch, and only the value 1 calls userLoginFail.
                                    if (Integer.parseInt(json.getString("login_fail")) == 1) {
                                        UserUtility.userLoginFail(context)
                                    }
                                }
                            }
                        } catch (ex: Exception) {
                            // ignore and pass
                        }
                    }
                }
            })

        }
    }

    /**
     * Sends the user's login credentials to the server.
     *
     * Posts `user_account`, `passwd`, and `user_device_key` to `/login_post.php`.
     */
    inner class UserLoginTask(
        val activity: Activity,
        val dialog: Dialog
    ) {

        /**
         * Sends the login request and handles the server response: a successful login stores the
         * user and opens MainPage, at the redirect URL when one was given.
         *
         * @param params [userAccount, userPassword, redirectUrl]
         */
        fun exec(params: Array<String>) {
            // params needs three entries, and redirectUrl is trimmed so that a whitespace-only
            // value counts as no redirect.
            val userAccount = params[0]
            val userPassword = params[1]
            val redirectUrl = params[2].trim()
            val deviceKey = activity.getDeviceKey()

            // Unlike the FCM tasks, this request sends the credentials only in the form body, and
            // the query string carries just act_type, app_name and platform.
            val urlStr = (activity.getAppServerUrl() + "/login_post.php?act_type=" + "login".urlEncode()
                    + "&app_name=" + "seniorcamp".urlEncode()
                    + "&platform=" + "Android".urlEncode())

            val builder = FormBody.Builder()
            builder.add("user_account", userAccount)
            builder.add("passwd", userPassword)
            builder.add("user_device_key", deviceKey)

            val loginBody = builder.build()

            val client = OkHttpClient()
            val request = Request.Builder().url(urlStr).post(loginBody).build()
            client.newCall(request).enqueue(object : Callback {
                // The dialog must be dismissed on the main thread, hence runOnUiThread, while the
                // toast is requested directly from the OkHttp thread.
                override fun onFailure(call: Call, e: IOException) {
                    activity.runOnUiThread { dialog.dismiss() }
                    UserUtility.showToastMessage(activity, activity.getString(R.string.login_fail_msg))
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // The body is read before the dialog is dismissed. An absent body becomes "",
                    // which JSONObject rejects, so it lands in the catch as a failed login.
                    val body = response.body?.string() ?: ""
                    activity.runOnUiThread { dialog.dismiss() }

                    // loggedIn starts false, so every path out of the try without a confirmed
                    // login falls through to the failure toast.
                    var loggedIn = false
                    try {
                        val json = JSONObject(body)
                        // Serial, token and account are written before isUserLogin is asked, so
                        // the check sees the reply's values. A status other than "ok" writes
                        // nothing.
                        if (json.has("status") && json.getString("status") == "ok") {
                            activity.setUserSerial(json.getInt("user_serial"))
                            activity.setLoginToken(json.getString("login_token"))
                            activity.setUserAccount(userAccount)
                            loggedIn = UserUtility.isUserLogin(activity)
                        }
                    } catch (ex: Exception) {
                        // not a login answer: the user stays logged out
                    }

                    if (loggedIn) {
                        // FCM registration is started only after the credentials are stored, so it
                        // sees the new login.
                        FcmManager.checkRegisterFcmTokenToServer(activity)
                        val bundle = Bundle()
                        // goto_url is added only when a redirect was given, and otherwise MainPage
                        // receives an empty bundle.
                        if (redirectUrl.isNotEmpty()) bundle.putString("goto_url", redirectUrl)
                        activity.runOnUiThread { UserUtility.gotoActivity(activity, MainPage::class.java, bundle) }
                    } else {
                        // Reached for a non-"ok" status, unparsable JSON, or an isUserLogin check
                        // that still fails after the values were stored.
                        UserUtility.showToastMessage(activity, activity.getString(R.string.login_fail_msg))
                    }
                }
            })
        }
    }

    /**
     * Unregisters an FCM token from the server.
     *
     * Posts `user_serial`, `user_device_key`, `sync_time`, and `sync_token` to
     * `/download.php?act_type=fcm_unregister` using an anonymous ("0" user serial) auth hash.
     */
    inner class UnregisterFcmTokenFromServerTask(val context: Context) {

        /**
         * Sends the FCM token unregistration request.
         *
         * @param params [targetUserSerial, fcmToken, fcmProjectId]
         */
        fun exec(params: Array<String>) {
            // params must hold at least three entries, in the order target serial, token, project
            // id.
            val target_user_serial = params[0]
            val fcm_token = params[1]
            val fcm_project_id = params[2]

            val deviceKey = context.getDeviceKey()
            val utcTimes = context.getUTCTimes()
            // Same anonymous hash as the sync task. For deviceKey "abc" and utcTimes 12345 the
            // input is "0abc12345seniorcamp", paired with user_serial "0" and sync_time 12345 in
            // the form below.
            val syncToken = "0$deviceKey${utcTimes}seniorcamp".md5()

            // The target serial, FCM token and project id travel in the query string, and the form
            // carries no login token, only the device key and the hash.
            val url = (context.getAppServerUrl() + "/download.php?act_type=" + "fcm_unregister".urlEncode()
                    + "&app_name=" + "seniorcamp".urlEncode()
                    + "&platform=" + "Android".urlEncode()
                    + "&target_user_serial=" + target_user_serial
                    + "&fcm_token=" + fcm_token.urlEncode()
                    + "&fcm_project_id=" + fcm_project_id.urlEncode())

            val builder = FormBody.Builder()
            builder.add("user_serial", "0")
            builder.add("user_device_key", deviceKey)
            builder.add("sync_time", utcTimes.toString())
            builder.add("sync_token", syncToken)

            val fcmBody = builder.build()

            val client = OkHttpClient()
            val request = Request.Builder().url(url).post(fcmBody).build()
            // The outcome is never inspected: a failure does nothing and a reply is only closed.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // Closing the unread response releases its connection back to this call's
                    // client.
                    response.close()
                }
            })
        }
    }

    /**
     * Revokes the server-side session associated with the given device key.
     *
     * Posts `user_device_key`, `logout_token`, and `logout_time` to
     * `/login_post.php?act_type=simple_logout`. The `logout_token` is `md5(deviceKey + time + appName)`.
     */
    inner class UserLogoutFromServerTask(val context: Context) {

        /**
         * Sends the server-side logout request.
         *
         * @param params [userSerial (unused), deviceKey, loginToken (unused), logoutFcmToken]
         */
        fun exec(params: Array<String>) {
            val user_serial = params[0]
            val deviceKey = params[1]
            val login_token = params[2]
            val logoutFcmToken = params[3]
            // The time is read once and used both inside the hash and as logout_time, so the two
            // always match.
            val utcTimes = context.getUTCTimes()

            // No leading 0 here, unlike the sync hash: deviceKey "abc" with utcTimes 12345 hashes
            // "abc12345seniorcamp".
            val logoutToken = (deviceKey + utcTimes + "seniorcamp").md5()

            val url = (context.getAppServerUrl() + "/login_post.php?act_type=" + "simple_logout".urlEncode()
                    + "&platform=" + "Android".urlEncode()
                    + "&app_name=" + "seniorcamp".urlEncode())

            val builder = FormBody.Builder()
            builder.add("user_device_key", deviceKey)
            builder.add("logout_token", logoutToken)
            builder.add("logout_time", utcTimes.toString())
            // logout_fcm_token is added only when non-empty, so passing "" sends no such field at
            // all.
            if (logoutFcmToken.isNotEmpty()) {
                builder.add("logout_fcm_token", logoutFcmToken)
            }

            val fcmBody = builder.build()

            val client = OkHttpClient()
            val request = Request.Builder().url(url).post(fcmBody).build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    response.close()
                }
            })
        }
    }
}
