/*
 * Background job that asks the server to drop an FCM token for a target user. It reports success
 * whether or not the call was made.
 */
package tw.obravio.siacamp.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import tw.obravio.siacamp.network.OkHttpTasks

class UnregisterFCMTokenWork(val context: Context, val params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val fcm_project_id: String = inputData.getString("fcm_project_id") ?: ""
        val target_user_serial: Int = inputData.getInt("target_user_serial", 0)
        val fcm_token: String = inputData.getString("fcm_token") ?: ""

        // This job reads target_user_serial rather than user_serial. It passes arguments in the
        // order serial, token, project id, which differs from the registration job.
        if (target_user_serial > 0 && fcm_token.isNotEmpty() && fcm_project_id.isNotEmpty()) {
            OkHttpTasks().UnregisterFcmTokenFromServerTask(context).exec(arrayOf(target_user_serial.toString(), fcm_token, fcm_project_id))
        }

        return Result.success()
    }
}
