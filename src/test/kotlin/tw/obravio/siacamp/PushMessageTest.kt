/*
 * Feeds RemoteMessage objects addressed to the global topic into a freshly built
 * MyFirebaseMessagingService, then reads the NotificationManager shadow, stored settings, sent
 * broadcasts and the server state. Notifications are looked up by id: message_id supplies it, and
 * messages without one are read at id 1. Work the service queues runs through Host.runQueuedWork
 * and is awaited with Host.waitFor, since it finishes asynchronously.
 */
package tw.obravio.siacamp

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tw.obravio.siacamp.extension.*
import tw.obravio.siacamp.model.FcmManager
import tw.obravio.siacamp.stub.Host

class PushMessageTest : AppTestBase() {

    /**
     * A new service instance handles each message, so only stored settings carry over between
     * messages.
     */
    private fun receive(data: Map<String, String>, notification: RemoteMessage.Notification? = null) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage("/topics/global_seniorcamp", data, notification))

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun notificationMessageIsShownWithTitleFallbackAndItsTarget() {
        val url = "https://www.camp-main.example/campsite/news.php?id=9"
        receive(mapOf("goto_url" to url, "message_id" to "7"), RemoteMessage.Notification(null, "明天八點集合"))
        val shown = notifications.getNotification(7)
        // A null notification title falls back to the same fixed title that the titled-less data
        // message at 559 gets.
        assertEquals("夏令營", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("明天八點集合", shown.extras.getString(Notification.EXTRA_TEXT))
        // Tapping opens MainPage with goto_url as an extra.
        val opens = shadowOf(shown.contentIntent).savedIntents.last()
        assertEquals(MainPage::class.java.name, opens.component!!.className)
        assertEquals(url, opens.getStringExtra("goto_url"))

        // Neither has a message_id, so both use id 1 and the second replaces the first; only its
        // goto_url remains.
        receive(mapOf("goto_url" to url), RemoteMessage.Notification(null, "一"))
        receive(mapOf("goto_url" to "$url&page=2"), RemoteMessage.Notification(null, "二"))
        assertEquals("$url&page=2", shadowOf(notifications.getNotification(1).contentIntent).savedIntents.last().getStringExtra("goto_url"))

        // goto_app_google_play makes the tap open the store page for the given package instead of
        // MainPage.
        receive(mapOf("goto_app_google_play" to "tw.obravio.siacamp"), RemoteMessage.Notification("更新", ""))
        assertEquals("market://details?id=tw.obravio.siacamp", shadowOf(notifications.getNotification(1).contentIntent).savedIntent.dataString)
    }

    @Test
    fun dataMessagesAreShownOnlyToLoggedInUsersUnlessTheySayOtherwise() {
        // With no user logged in a data message is not shown unless notify_need_not_login is "1".
        receive(mapOf("title" to "營隊公告", "message" to "報名開始", "message_id" to "3"))
        assertEquals(0, notifications.allNotifications.size)
        receive(mapOf("title" to "營隊公告", "message" to "報名開始", "message_id" to "3", "notify_need_not_login" to "1"))
        assertEquals("營隊公告", notifications.getNotification(3).extras.getString(Notification.EXTRA_TITLE))

        loginUser()
        receive(mapOf("message" to "明天見", "message_id" to "4"))
        assertEquals("夏令營", notifications.getNotification(4).extras.getString(Notification.EXTRA_TITLE))
        // not_send_message "1" suppresses the notification even for a logged-in user.
        receive(mapOf("message" to "不顯示", "message_id" to "5", "not_send_message" to "1"))
        assertNull(notifications.getNotification(5))
    }

    @Test
    fun logoutMessageLogsOutOnlyWithTheMatchingToken() {
        loginUser()
        // The logout token is the MD5 of the serial followed by the user_logout value; "13" does
        // not match user 12, so the login stays and no notification is shown.
        receive(mapOf("user_logout" to "20260801", "user_logout_server_token" to "13".plus("20260801").md5(), "message_id" to "6"))
        assertEquals(12, app.getUserSerial())
        assertNull(notifications.getNotification(6))

        // With "12" in front the token matches: the user is logged out, the reload broadcast goes
        // out and the queued server logout ends the session.
        receive(mapOf("user_logout" to "20260801", "user_logout_server_token" to "1220260801".md5()))
        assertEquals(0, app.getUserSerial())
        assertEquals("", app.getLoginToken())
        assertEquals(1, shadowOf(app).broadcastIntents.last().getIntExtra("sync_app_reload_main_page", 0))
        Host.runQueuedWork()
        Host.waitFor("the server logout") { server.sessions.isEmpty() }
    }

    @Test
    fun dataMessagesDriveTopicsAndToken() {
        FcmManager.saveFcmToken(app, "push-token-1")
        app.setSubscribeGlobalTopic("global_seniorcamp")
        // The new global topic is stored at once; the subscribed topic changes only after the
        // queued work runs.
        receive(mapOf("resubscribe_global_topic" to "global_2027"))
        assertEquals("global_2027", app.getFcmGlobalTopic())
        Host.runQueuedWork()
        Host.waitFor("the global topic") { app.getSubscribeGlobalTopic() == "global_2027" }

        receive(mapOf("subscribe_other_topic" to "group_a"))
        Host.runQueuedWork()
        Host.waitFor("the other topic") { app.getSubscribeOtherTopic() == "group_a" }
        receive(mapOf("unsubscribe_other_topic" to "group_a"))
        Host.runQueuedWork()
        Host.waitFor("the unsubscription") { app.getSubscribeOtherTopic() == "" }

        // re_register_fcm_token empties the stored token and zeroes its time.
        receive(mapOf("re_register_fcm_token" to "1"))
        assertEquals("", app.getFcmToken())
        assertEquals(0L, app.getFcmTokenTime())
    }

    @Test
    fun dataMessagesSyncSettingsAndDriveThePage() {
        // The sync date is already today, so only sync_app_setting_now makes the settings sync
        // run.
        app.setAppSettingSyncDate(app.getLocalToday())
        receive(mapOf("sync_app_setting_now" to "1", "sync_front_end_data" to "1", "sync_js_callback_function" to "reloadList",
            "sync_js_callback" to "reloadList()", "sync_app_reload_main_page" to "1"))
        // The page callback broadcast is sent before the reload broadcast.
        val broadcasts = shadowOf(app).broadcastIntents.filter { it.action == "cefcamp_bc_sync_data" }
        assertEquals("reloadList()", broadcasts[0].getStringExtra("sync_js_callback"))
        assertEquals(1, broadcasts[1].getIntExtra("sync_app_reload_main_page", 0))
        Host.runQueuedWork()
        // The head title changes only once the queued sync has stored the server's settings.
        Host.waitFor("the settings") { app.getAppHeadTitle() == "夏令營 2026" }
    }

    @Test
    fun newTokenIsStoredKeepingTheOldOneForTheServer() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onNewToken("push-token-1")
        app.setFcmTokenTime(1785542400000L)
        // A second token moves the first to the old slot, which keeps it for the server, and
        // resets the token time to 0.
        service.onNewToken("push-token-2")

        assertEquals("push-token-2", app.getFcmToken())
        assertEquals("push-token-1", app.getOldFcmToken())
        assertEquals(0L, app.getFcmTokenTime())
        // An empty token is ignored and the stored one stays.
        service.onNewToken("")
        assertEquals("push-token-2", app.getFcmToken())
    }
}
