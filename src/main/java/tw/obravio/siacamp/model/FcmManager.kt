/*
 * Keeps the device's Firebase Cloud Messaging token and its topic subscriptions in step with
 * stored preferences and the server. For the token, checkGetFcmToken asks Firebase for one when
 * none is stored, and saveFcmToken stores the result, keeping the previous token and resetting the
 * registration time to 0. checkRegisterFcmTokenToServer then hands the token, user and device data
 * to WorkTasks while that time is 0 or less. For topics, the check methods compare configured and
 * stored topics and queue WorkTasks jobs, while the subscribe methods call Firebase directly. All
 * topic methods do nothing while no token is stored.
 */
package tw.obravio.siacamp.model

import android.app.Activity
import android.content.Context

import androidx.work.Data

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.ktx.messaging

import tw.obravio.siacamp.R
import tw.obravio.siacamp.extension.checkPlayServices
import tw.obravio.siacamp.extension.getDeviceKey
import tw.obravio.siacamp.extension.getFcmGlobalTopic
import tw.obravio.siacamp.extension.getFcmToken
import tw.obravio.siacamp.extension.getFcmTokenTime
import tw.obravio.siacamp.extension.getLoginToken
import tw.obravio.siacamp.extension.getOldFcmToken
import tw.obravio.siacamp.extension.getOtherFcmTopic
import tw.obravio.siacamp.extension.getSubscribeGlobalTopic
import tw.obravio.siacamp.extension.getSubscribeOtherTopic
import tw.obravio.siacamp.extension.getUserSerial
import tw.obravio.siacamp.extension.removeSubscribeOtherTopic
import tw.obravio.siacamp.extension.setFcmToken
import tw.obravio.siacamp.extension.setFcmTokenTime
import tw.obravio.siacamp.extension.setOldFcmToken
import tw.obravio.siacamp.extension.setSubscribeGlobalTopic
import tw.obravio.siacamp.extension.setSubscribeOtherTopic

object FcmManager {

    fun getFirebaseFcmToken(context: Context) {

        // Asynchronous: the method returns at once, and a failed task is dropped without retry.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->
                if (task.isSuccessful) {
                    // task.result may be null; only a non-null token reaches saveFcmToken.
                    val token = task.result

                    token?.let {
                        saveFcmToken(context, it)
                    }
                }
            })

    }

    fun saveFcmToken(context: Context, token: String) {

        // An empty token is ignored. For example, with "A" stored and "B" received, the old token
        // becomes "A", the current token "B" and the time 0; receiving "A" again changes nothing.
        if (token.length > 0) {
            val stored_token = context.getFcmToken()
            if (token != stored_token) {
                if (stored_token != "") {
                    //將舊的 token儲存下來
                    context.setOldFcmToken(stored_token)
                }

                context.setFcmToken(token)
                // A time of 0 marks the token as not yet registered, which
                // checkRegisterFcmTokenToServer tests for.
                context.setFcmTokenTime(0L)
            }
        }
    }

    /**
     * Fetches only when no token is stored and checkPlayServices passes.
     */
    fun checkGetFcmToken(activity: Activity) {
        if (activity.getFcmToken().length == 0) {
            //若app無fcm token，則重新取得
            //Google Play Services is available, so you can get the FCM token
            if (activity.checkPlayServices()) {
                getFirebaseFcmToken(activity)
            }
        }
    }

    fun checkRegisterFcmTokenToServer(context: Context) {
        // Queues registration only when the user is logged in, a token is stored and the stored
        // time is 0 or less.
        if (UserUtility.isUserLogin(context)) {
            if (context.getFcmToken().length > 0) {
                if (context.getFcmTokenTime() <= 0) {
                    //FCM token 檢查有無註冊到server，若無，則向server進行註冊

                    var project_id = ""
                    // If the project_id resource is missing, getString throws, project_id stays
                    // empty and no registration work is queued.
                    try {
                        project_id = context.getString(R.string.project_id)
                    } catch (e: Exception) {

                    }

                    val user_serial = context.getUserSerial()
                    val fcm_token = context.getFcmToken()
                    val login_token = context.getLoginToken()
                    val user_device_key = context.getDeviceKey()

                    if (project_id.length > 0) {
                        val inputData = Data.Builder()
                            .putString(
                                "fcm_project_id",
                                project_id
                            )
                            .putInt(
                                "user_serial",
                                user_serial
                            )
                            .putString(
                                "fcm_token",
                                fcm_token
                            )
                            .putString(
                                "login_token",
                                login_token
                            )
                            .putString(
                                "user_device_key",
                                user_device_key
                            )

                        // The old_fcm_token key is added only when an old token was stored;
                        // otherwise the work data omits it.
                        if (context.getOldFcmToken().length > 0) {
                            inputData.putString(
                                "old_fcm_token",
                                context.getOldFcmToken()
                            )
                        }
                        val my_work_tasks = WorkTasks(context)
                        my_work_tasks.doRegisterFCMTokenWork(inputData.build())

                    }
                }
            }
        }
    }

    fun subscribeFCMGlobalTopic(context: Context, topic_name: String) {
        var fcm_token = context.getFcmToken()
        if (fcm_token.length > 0) {

            if (topic_name.length > 0) {
                // The subscription is recorded only when Firebase reports success, so a failure
                // leaves the stored global topic unchanged.
                Firebase.messaging.subscribeToTopic(topic_name)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            context.setSubscribeGlobalTopic(topic_name)
                        }

                    }
            }
        }
    }

    fun subscribeFCMOtherTopic(context: Context,topic_name:String){
        var fcm_token = context.getFcmToken()

        if(fcm_token.length > 0) {

            if (topic_name.length > 0) {
                Firebase.messaging.subscribeToTopic(topic_name)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            context.setSubscribeOtherTopic(topic_name)
                        }

                    }
            }
        }
    }

    fun unsubscribeFCMOtherTopic(context: Context,topic_name:String){
        var fcm_token = context.getFcmToken()
        var subscribe_topic_str = context.getSubscribeOtherTopic()

        if(fcm_token.length > 0) {

            // contains is a plain substring test on the stored string, so a name matches wherever
            // its text appears in it.
            if(subscribe_topic_str.contains(topic_name)) {
                Firebase.messaging.unsubscribeFromTopic(topic_name)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            context.removeSubscribeOtherTopic(topic_name)
                        }

                    }
            }
        }

    }

    /**
     * 處理fcm global topic訂閱作業
     */
    fun checkSubscribeGlobalTopic(context: Context) {
        var fcm_token = context.getFcmToken()
        var fcm_global_topic = context.getFcmGlobalTopic()
        var subscribe_global_topic = context.getSubscribeGlobalTopic()

        // For example, with "all" configured and "" stored, work is queued; once "all" is stored,
        // nothing is queued.
        if (fcm_token.length > 0 && fcm_global_topic.length > 0 && fcm_global_topic != subscribe_global_topic) {

            val inputDataSub = Data.Builder()
                .putString(
                    "topic_type",
                    "global"
                )
                .putString(
                    "topic_name",
                    fcm_global_topic
                )
                .build()

            val my_work_tasks = WorkTasks(context)
            my_work_tasks.doFcmSubscribeWork(inputDataSub)
        }
    }


    fun checkSubscribeOtherTopic(context: Context) {
        var fcm_token = context.getFcmToken()
        var other_topic = context.getOtherFcmTopic()
        var subscribe_topic_str = context.getSubscribeOtherTopic()

        // The test compares the whole configured string. With "a,b" configured and "a" stored, "a"
        // does not contain "a,b", so jobs are queued for both "a" and "b".
        if (fcm_token.length > 0 && other_topic.length > 0 && !subscribe_topic_str.contains(other_topic)) {

            // Split on commas without trimming, so "a,b" yields "a" and "b", and "a, b" yields "a"
            // and " b".
            val topics = other_topic.split(",")
            if (topics.size > 0) {
                topics.forEach {
                    val inputDataSub = Data.Builder()
                        .putString(
                            "topic_type",
                            "other"
                        )
                        .putString(
                            "topic_name",
                            it
                        )
                        .build()

                    // One WorkTasks job is queued per topic.
                    val my_work_tasks = WorkTasks(context)
                    my_work_tasks.doFcmSubscribeWork(inputDataSub)
                }
            }
        }
    }


    fun checkUnSubscribeOtherTopic(context: Context, topic_name: String) {
        var fcm_token = context.getFcmToken()
        var subscribe_topic_str = context.getSubscribeOtherTopic()

        // An unsubscribe job is queued only when the stored subscription string contains the name.
        if (fcm_token.length > 0 && subscribe_topic_str.contains(topic_name)) {

            val inputDataUnSub = Data.Builder()
                .putString(
                    "topic_name",
                    topic_name
                )
                .putString(
                    "topic_type",
                    "other"
                )
                .build()

            val my_work_tasks = WorkTasks(context)
            my_work_tasks.doFcmUnSubscribeWork(inputDataUnSub)
        }
    }
}
