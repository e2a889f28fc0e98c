/*
 * Background job that subscribes the device to a messaging topic named in its input. It picks the
 * global or the other subscription route according to topic_type.
 */
package tw.obravio.siacamp.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import tw.obravio.siacamp.extension.getFcmToken
import tw.obravio.siacamp.model.FcmManager

class FcmSubscribeWork(val context: Context, val params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {

                val topic_name: String = inputData.getString("topic_name") ?: ""
                val topic_type: String = inputData.getString("topic_type") ?: ""

                // The job skips the call unless there is a stored FCM token and both inputs are
                // present. A topic_type of "global" uses the global route, and any other non-empty
                // value, such as "news", uses the other route.
                if (context.getFcmToken() != "" && topic_name.isNotEmpty() && topic_type.isNotEmpty()) {
                    if (topic_type == "global") {
                        FcmManager.subscribeFCMGlobalTopic(context, topic_name)
                    }
                    else {
                        FcmManager.subscribeFCMOtherTopic(context, topic_name)
                    }
                }

        return Result.success()
    }
}
