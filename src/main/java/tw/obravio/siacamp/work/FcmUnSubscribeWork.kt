/*
 * Background job that removes the device from the topic named in its input through the other-topic
 * route. It skips the call when there is no stored FCM token or no topic name. It always reports
 * success, so WorkManager never retries it.
 */
package tw.obravio.siacamp.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import tw.obravio.siacamp.extension.getFcmToken
import tw.obravio.siacamp.model.FcmManager

class FcmUnSubscribeWork(val context: Context, val params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val topic_name: String = inputData.getString("topic_name") ?: ""


        if (context.getFcmToken() != "" && topic_name.isNotEmpty()) {
            FcmManager.unsubscribeFCMOtherTopic(context, topic_name)
        }


        return Result.success()
    }
}
