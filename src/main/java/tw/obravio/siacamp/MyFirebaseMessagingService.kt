/*
 * Receives Firebase Cloud Messaging callbacks and turns them into local notifications or app-side
 * actions. A message with a notification payload is posted at once. A data-only message is first
 * scanned for control flags such as logout, topic changes, token reset, sync and page reload,
 * which run before a notification is optionally shown. sendNotification chooses the tap target,
 * wraps it in a PendingIntent and posts under message_id, with getNotificationManager making sure
 * the channel exists on Android O and later. New tokens go straight to FcmManager.saveFcmToken.
 */
package tw.obravio.siacamp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import tw.obravio.siacamp.extension.getUserSerial
import tw.obravio.siacamp.extension.md5
import tw.obravio.siacamp.extension.setFcmGlobalTopic
import tw.obravio.siacamp.extension.setFcmToken
import tw.obravio.siacamp.extension.setFcmTokenTime
import tw.obravio.siacamp.extension.setOtherFcmTopic
import tw.obravio.siacamp.extension.setSubscribeGlobalTopic
import tw.obravio.siacamp.model.FcmManager
import tw.obravio.siacamp.model.UserUtility

class MyFirebaseMessagingService : FirebaseMessagingService() {

    val TAG = MyFirebaseMessagingService::class.java.simpleName

    override fun onNewToken(token: String) {
        FcmManager.saveFcmToken(applicationContext, token)
    }

    /**
     * Uses the notification payload when present, reading only goto_url, goto_app_google_play and
     * message_id from the data map. Otherwise it treats the data map as both a command set and the
     * source of the notification's text.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.getNotification() != null) {
            val title = remoteMessage.getNotification()!!.getTitle()
            var body: String = remoteMessage.getNotification()!!.getBody() ?: ""
            val extraData = Bundle()
            // message_id becomes the notification id, so every message without one shares id 1 and
            // replaces the previous such notification.
            var message_id = 1
            if (remoteMessage.getData().size > 0) {
                val data: Map<String, String> = remoteMessage.getData()
                if (data.containsKey("goto_url")) {
                    extraData.putString("goto_url", data["goto_url"])
                }
                if (data.containsKey("goto_app_google_play")) {
                    extraData.putString("goto_app_google_play", data["goto_app_google_play"])
                }
                if (data.containsKey("message_id")) {
                    // A numeric string such as "7" gives id 7; a non-numeric value makes toInt
                    // throw, so the handler ends and nothing is posted.
                    message_id = data["message_id"]?.toInt() ?: 1
                }
            }
            // This branch ignores the login requirement and not_send_message, so a notification
            // payload is always shown.
            sendNotification(message_id,
                    body, title, extraData)
        } else if (remoteMessage.getData().size > 0) {
            val data: Map<String, String>? = remoteMessage.getData()
            if (data != null) {
                var notSendMessage = false
                var needLogin = true
                // Each numeric flag counts only when it parses to exactly 1; "0" or "2" keeps the
                // default, while a non-numeric value throws and stops every step below it.
                if (data.containsKey("not_send_message") && data["not_send_message"] != null && data["not_send_message"]!!.toInt() == 1) {
                    notSendMessage = true
                }
                if (data.containsKey("notify_need_not_login") && data["notify_need_not_login"] != null && data["notify_need_not_login"]!!.toInt() == 1) {
                    needLogin = false
                }
                // The mere presence of user_logout suppresses the notification, even when the
                // token check fails. Logout happens only when user_logout_server_token equals the
                // md5 of the user serial's string followed by the user_logout value, e.g. serial
                // 42 and "abc" hash "42abc".
                if (data.containsKey("user_logout")) {
                    notSendMessage = true
                    if (data.containsKey("user_logout_server_token")) {
                        val user_logout = data["user_logout"] ?: ""
                        var userSerial = getUserSerial()
                        if (data["user_logout_server_token"] == (userSerial.toString() + user_logout).md5()) {
                            UserUtility.userLogoutInBackground(applicationContext)
                        }
                    }
                }
                if (data.containsKey("resubscribe_global_topic")) {
                    val topic = data["resubscribe_global_topic"] ?: ""
                    if (topic.length > 0) {
                        // The new global topic and the reset subscribed value are stored before
                        // FcmManager.checkSubscribeGlobalTopic runs, so the check reads them.
                        setFcmGlobalTopic(topic)
                        setSubscribeGlobalTopic("")
                        FcmManager.checkSubscribeGlobalTopic(applicationContext)
                    }
                }
                if (data.containsKey("subscribe_other_topic")) {
                    val topic = data["subscribe_other_topic"] ?: ""
                    if (topic.length > 0) {
                        setOtherFcmTopic(topic)
                        FcmManager.checkSubscribeOtherTopic(applicationContext)
                    }
                }
                if (data.containsKey("unsubscribe_other_topic")) {
                    val topic = data["unsubscribe_other_topic"] ?: ""
                    if (topic.length > 0) {
                        FcmManager.checkUnSubscribeOtherTopic(applicationContext, topic)
                    }
                }
                if (data.containsKey("re_register_fcm_token") && data["re_register_fcm_token"] != null && data["re_register_fcm_token"]!!.toInt() == 1) {
                    // Only the stored token and its time are reset here; nothing is requested from
                    // Firebase in this handler.
                    setFcmToken("")
                    setFcmTokenTime(0L)
                }
                if (data.containsKey("sync_app_setting_now") && data["sync_app_setting_now"] != null && data["sync_app_setting_now"]!!.toInt() == 1) {
                    UserUtility.checkSyncAllAppSetting(applicationContext, true)
                }
                if (data.containsKey("sync_front_end_data") && data["sync_front_end_data"] != null && data["sync_front_end_data"]!!.toInt() == 1) {
                    // Either callback value may be null and is then put into the broadcast as a
                    // null extra.
                    val sync_js_callback_function = if (data.containsKey("sync_js_callback_function")) data["sync_js_callback_function"] else null
                    val sync_js_callback = if (data.containsKey("sync_js_callback")) data["sync_js_callback"] else null
                    val intent = Intent("cefcamp_bc_sync_data")
                    intent.putExtra("sync_js_callback_function", sync_js_callback_function)
                    intent.putExtra("sync_js_callback", sync_js_callback)
                    // Setting the package limits delivery of this broadcast to receivers in that
                    // package.
                    intent.setPackage("tw.obravio.siacamp")
                    sendBroadcast(intent)
                }
                if (data.containsKey("sync_app_reload_main_page") && data["sync_app_reload_main_page"] != null && data["sync_app_reload_main_page"]!!.toInt() == 1) {
                    UserUtility.sendBroadcastAppReloadMainPage(applicationContext)
                }
                val extraData = Bundle()
                if (data.containsKey("goto_url")) {
                    extraData.putString("goto_url", data["goto_url"])
                }
                if (data.containsKey("goto_app_google_play")) {
                    extraData.putString("goto_app_google_play", data["goto_app_google_play"])
                }
                // Same fallback of 1 as the notification branch; a non-numeric value throws here,
                // after the control actions above have already run.
                val message_id = if (data.containsKey("message_id") && data["message_id"] != null) data["message_id"]!!.toInt() else 1
                var title: String? = null
                if (data.containsKey("title")) {
                    title = data["title"]
                }
                var message = ""
                if (data.containsKey("message")) {
                    message = data["message"] ?: ""
                }
                // The early returns come after all control actions, so suppressing the
                // notification never skips them.
                if (notSendMessage) {
                    return
                }
                // Unless the message says otherwise, only logged-in users get notified
                if (needLogin) {
                    if (!UserUtility.isUserLogin(applicationContext)) {
                        return
                    }
                }
                sendNotification(message_id,
                        message, title, extraData)
            }
        }
    }

    /**
     * The tap target has a priority order: goto_url opens MainPage with that URL; otherwise
     * goto_app_google_play opens a store listing; with neither, a plain MainPage intent is used. A
     * null title falls back to a string resource.
     */
    fun sendNotification(message_id: Int, message: String, title: String?, extra_data: Bundle?) {
        var intent: Intent? = null
        var isMarket = false
        if (extra_data != null) {
            if (extra_data.containsKey("goto_url")) {
                val goto_url = extra_data.getString("goto_url")
                intent = Intent(this, MainPage::class.java)
                intent.putExtra("goto_url", goto_url)
            } else if (extra_data.containsKey("goto_app_google_play")) {
                val app_google_play = extra_data.getString("goto_app_google_play")
                try {
                    // The market scheme targets the store app, and the catch builds an http store
                    // URL instead if building this intent throws.
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_google_play))
                    isMarket = true
                } catch (e: Exception) {
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app_google_play))
                }
            }
        }
        if (intent == null) {
            intent = Intent(this, MainPage::class.java)
        }
        var pendingIntent: PendingIntent?
        if (isMarket) {
            pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
            }
        } else {
            // addParentStack inserts the manifest-declared parents of MainActivity beneath the
            // target, so pressing back from the opened screen walks through them.
            val stackBuilder = TaskStackBuilder.create(this)
            stackBuilder.addParentStack(MainActivity::class.java)
            stackBuilder.addNextIntent(intent)

            // message_id is used as the request code because extras are not part of intent
            // equality. Notifications with different ids keep separate goto_url targets; a newer
            // one with the same id updates the extras, as it also replaces the notification.
            pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stackBuilder.getPendingIntent(
                    message_id,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else {
                stackBuilder.getPendingIntent(
                    message_id,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
        }

        var notificationTitle = title
        if (notificationTitle == null) {
            notificationTitle = getString(R.string.notification_title)
        }

        // The large icon is decoded from resources on every call.
        val notification_large_icon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon)
        val channelId = getString(R.string.notification_channel_id)
        val channelName = getString(R.string.notification_channel_name)
        val notiBuilder: NotificationCompat.Builder
        // From Android O the builder needs the channel id; the older constructor is used below
        // that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notiBuilder = NotificationCompat.Builder(this, channelId)
        } else {
            notiBuilder = NotificationCompat.Builder(this)
        }
        // On Android O and later the channel's importance, lights and vibration take effect, so
        // the defaults, lights and priority set here matter only on older versions.
        notiBuilder.setSmallIcon(R.drawable.notification_small_icon)
                .setLargeIcon(notification_large_icon)
                .setContentTitle(notificationTitle).setContentText(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
                .setLights(Color.parseColor("#FF990000"), 500, 500)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notiBuilder.setContentIntent(pendingIntent)
        val notificationManager: NotificationManager = getNotificationManager(channelId, channelName)
        // Posting with an id already showing replaces that notification instead of adding a new
        // one.
        notificationManager.notify(message_id, notiBuilder.build())
    }

    /**
     * Creating a channel whose id already exists does not reset its importance on the platform, so
     * calling this before every notify keeps the user's channel settings.
     */
    fun getNotificationManager(channelId: String, channelName: String): NotificationManager {
        val notificationManager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            channel.enableLights(true)
            channel.enableVibration(true)
            notificationManager.createNotificationChannel(channel)
        }
        return notificationManager
    }
}
