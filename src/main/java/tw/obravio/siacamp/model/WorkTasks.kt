/*
 * Builds one-time WorkManager jobs and enqueues them, covering settings sync, FCM token
 * registration and removal, topic subscription changes and server logout. Each method wraps its
 * worker class in a request that shares the network constraint and carries a tag. The request is
 * enqueued as unique work under the same string as its tag, with REPLACE. A new call therefore
 * cancels any pending or running job of that kind and keeps only the newest. Input Data, where
 * attached, is passed to the worker as given.
 */
package tw.obravio.siacamp.model

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import tw.obravio.siacamp.work.FcmSubscribeWork
import tw.obravio.siacamp.work.FcmUnSubscribeWork
import tw.obravio.siacamp.work.RegisterFCMTokenWork
import tw.obravio.siacamp.work.SyncAllAppSettingWork
import tw.obravio.siacamp.work.UnregisterFCMTokenWork
import tw.obravio.siacamp.work.UserLogoutFromServerWork

class WorkTasks(val context: Context) {

    /**
     * Every request built from here on uses this constraint, so each job waits until a connected
     * network is available before it runs. Reassigning it affects only requests built after the
     * change.
     */
    var constraints: Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun doSyncAllAppSettingWork(data: Data?) {
        val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(SyncAllAppSettingWork::class.java)
            .setConstraints(constraints)
            .addTag("sync_all_app_settimg_work")
            .build()

        // Because the unique name matches the tag and the policy is REPLACE, calling this twice
        // while offline leaves only the second request queued.
        WorkManager.getInstance(context)
            .beginUniqueWork("sync_all_app_settimg_work", ExistingWorkPolicy.REPLACE, request)
            .enqueue()
    }

    fun doRegisterFCMTokenWork(data: Data) {
        val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(RegisterFCMTokenWork::class.java)
            .setInputData(data)
            .setConstraints(constraints)
            .addTag("register_fcm_token_work")
            .build()

        WorkManager.getInstance(context)
            .beginUniqueWork("register_fcm_token_work", ExistingWorkPolicy.REPLACE, request)
            .enqueue()
    }

    fun doUnregisterFcmTokenFromServerWork(data: Data) {
        val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(UnregisterFCMTokenWork::class.java)
            .setInputData(data)
            .setConstraints(constraints)
            .addTag("unregister_fcm_token_work")
            .build()

        WorkManager.getInstance(context)
            .beginUniqueWork("unregister_fcm_token_work", ExistingWorkPolicy.REPLACE, request)
            .enqueue()
    }

    /**
     * This is the only expedited request, so it asks to run as soon as possible. If the app's
     * expedited quota is used up, it is enqueued as ordinary work instead of being rejected.
     */
    fun doUserLogoutFromServerWork(data: Data) {
        val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(UserLogoutFromServerWork::class.java)
            .setInputData(data)
            .setConstraints(constraints)
            .addTag("logout_from_server_work")
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()

        WorkManager.getInstance(context)
            .beginUniqueWork("logout_from_server_work", ExistingWorkPolicy.REPLACE, request)
            .enqueue()
    }

    fun doFcmSubscribeWork(data: Data) {
        val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(FcmSubscribeWork::class.java)
            .setInputData(data)
            .setConstraints(constraints)
            .addTag("fcm_subscribe_work")
            .build()

        WorkManager.getInstance(context)
            .beginUniqueWork("fcm_subscribe_work", ExistingWorkPolicy.REPLACE, request)
            .enqueue()
    }

    fun doFcmUnSubscribeWork(data: Data) {
        val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(FcmUnSubscribeWork::class.java)
            .setInputData(data)
            .setConstraints(constraints)
            .addTag("fcm_unsubscribe_work")
            .build()

        WorkManager.getInstance(context)
            .beginUniqueWork("fcm_unsubscribe_work", ExistingWorkPolicy.REPLACE, request)
            .enqueue()
    }

}
