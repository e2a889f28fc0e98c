/*
 * Tests the background server calls against the local AppServer: settings sync, push-token
 * registration and unregistration, server logout and topic subscription. Each test starts the work
 * through UserUtility, FcmManager or WorkTasks, empties the WorkManager queue with
 * Host.runQueuedWork, then polls with Host.waitFor, which idles the main looper until a stored
 * value or server record changes. The assertions read the app's stored preferences through the
 * extension getters, and the server's sessions, registrations and request log.
 */
package tw.obravio.siacamp

import androidx.work.Data
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tw.obravio.siacamp.extension.*
import tw.obravio.siacamp.model.FcmManager
import tw.obravio.siacamp.model.UserUtility
import tw.obravio.siacamp.model.WorkTasks
import tw.obravio.siacamp.stub.Host

class ServerWorkTest : AppTestBase() {

    @Test
    fun settingsSyncOfALoggedInUserStoresTheSettingsAndTheDay() {
        loginUser()
        // This call does not run the sync by itself: the request is sent only when runQueuedWork
        // lets the queued work run.
        UserUtility.checkSyncAllAppSetting(app)
        Host.runQueuedWork()
        Host.waitFor("the settings") { app.getAppSettingSyncDate() == app.getLocalToday() }

        // These values come from the server's settings.properties, which AppServer adds through
        // settingPairs to every answer that succeeds.
        assertEquals("#1B5E20", app.getAppHeadBGColor())
        assertEquals("/campsite/ads/", app.getWebViewFailingUrlIgnoreFilter())
        assertEquals(1, app.getRenewWebViewMainUrl())
        assertEquals("2026-08-01", app.getWebViewMainUrlVDate())
        // Each log entry reads "act {form} -> answer", with passwd removed. user_serial=12 shows
        // that the request was sent for the logged-in user, not the anonymous serial 0.
        assertTrue(server.log.last().startsWith("download.php?act_type=get_camp_app_setting {user_serial=12, user_device_key="))
    }

    @Test
    fun settingsSyncRenewsTheMainUrlOnlyForANewVdate() {
        app.setWebViewMainUrl("https://www.camp-main.example/campsite/old.php")
        // This vdate equals the one the server sends (2026-08-01 in the first test), so the sync
        // is expected to keep the old URL and leave the renew flag at 0.
        app.setWebViewMainUrlVDate("2026-08-01")
        UserUtility.checkSyncAllAppSetting(app, true)
        Host.runQueuedWork()
        Host.waitFor("the settings") { app.getAppSettingSyncDate().isNotEmpty() }
        assertEquals("https://www.camp-main.example/campsite/old.php", app.getWebViewMainUrl())
        assertEquals(0, app.getRenewWebViewMainUrl())
    }

    @Test
    fun settingsSyncOfALoginTheServerForgotLogsOut() {
        loginUser()
        // With no session left, AppServer's session lookup fails and it answers
        // {"status":"fail","login_fail":"1"}. That answer must log the user out and store no sync
        // date.
        server.sessions.clear()
        UserUtility.checkSyncAllAppSetting(app)
        Host.runQueuedWork()
        Host.waitFor("the local logout") { !UserUtility.isUserLogin(app) }
        assertEquals("", app.getAppSettingSyncDate())
    }

    @Test
    fun tokenRegistrationReplacesTheOldTokenAndAppliesTheSettings() {
        loginUser()
        // Token 1 is registered in advance so the test can show that it gets dropped. AppServer
        // removes old_fcm_token from its map before it stores the new token.
        server.registrations["push-token-1"] = 12
        FcmManager.saveFcmToken(app, "push-token-1")
        // Saving a second token is expected to make push-token-1 the old token. That old token is
        // sent along with the new one and then cleared locally, which the waitFor below checks.
        FcmManager.saveFcmToken(app, "push-token-2")
        FcmManager.checkRegisterFcmTokenToServer(app)
        Host.runQueuedWork()
        Host.waitFor("the registration") { app.getFcmTokenTime() > 0 && app.getOldFcmToken() == "" }

        assertEquals(mapOf("push-token-2" to 12), server.registrations)
        // The fcm_register answer also carries the settings, so the background colour is applied
        // from that answer as well.
        assertEquals("#2E7D32", app.getAppBGColor())
    }

    @Test
    fun tokenUnregistrationDropsTheServersRecord() {
        // The unregister request must pass the server's sync_token check, which hashes "0", the
        // device key, sync_time and the app name.
        app.genDeviceKey()
        server.registrations["push-token-1"] = 12
        // target_user_serial must equal the serial that the token is registered to (12 here), or
        // the server answers fail and keeps the record.
        WorkTasks(app).doUnregisterFcmTokenFromServerWork(Data.Builder().putInt("target_user_serial", 12)
            .putString("fcm_token", "push-token-1").putString("fcm_project_id", app.getString(R.string.project_id)).build())
        Host.runQueuedWork()
        Host.waitFor("the unregistration") { server.registrations.isEmpty() }
    }

    @Test
    fun serverLogoutEndsTheSessionAndSendsTheLoggedOutToken() {
        loginUser()
        server.registrations["push-token-1"] = 12
        app.setFcmToken("push-token-1")
        // The server accepts the logout only if logout_token is the MD5 of device key +
        // logout_time + app name. It then removes every session with that device key and the
        // registration of logout_fcm_token.
        UserUtility.userLogout(app)
        Host.runQueuedWork()
        Host.waitFor("the server logout") {
            // A log entry ends with the answer, so the "ok"} ending shows that the server accepted
            // this logout.
            server.log.any { it.startsWith("login_post.php?act_type=simple_logout") && it.contains("logout_fcm_token=push-token-1") && it.endsWith("\"ok\"}") }
        }
        assertTrue(server.sessions.isEmpty())
    }

    @Test
    fun topicsAreStoredOnceSubscribed() {
        FcmManager.saveFcmToken(app, "push-token-1")
        app.setOtherFcmTopic("group_b")
        FcmManager.checkSubscribeOtherTopic(app)
        Host.runQueuedWork()
        Host.waitFor("the subscription") { app.getSubscribeOtherTopic() == "group_b" }

        FcmManager.checkUnSubscribeOtherTopic(app, "group_b")
        Host.runQueuedWork()
        Host.waitFor("the unsubscription") { app.getSubscribeOtherTopic() == "" }

        // With the token cleared, the subscribe work is expected to store nothing, even though the
        // topic itself is set.
        app.setFcmToken("")
        app.setOtherFcmTopic("group_c")
        WorkTasks(app).doFcmSubscribeWork(Data.Builder().putString("topic_type", "other").putString("topic_name", "group_c").build())
        Host.runQueuedWork()
        // No waitFor is used here: once the queue is empty the topic must still be unstored.
        assertEquals("", app.getSubscribeOtherTopic())
    }
}
