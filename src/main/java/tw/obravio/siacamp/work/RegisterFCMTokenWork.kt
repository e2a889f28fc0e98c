/*
 * Background job that sends the device's new FCM token, together with the previous one, to the
 * server for a given user. It always reports success.
 */
package tw.obravio.siacamp.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import tw.obravio.siacamp.network.OkHttpTasks

class RegisterFCMTokenWork(val context: Context, val params: WorkerParameters) : Worker(context, params) {
    val TAG: String = RegisterFCMTokenWork::class.java.simpleName
    override fun doWork(): Result {
        val fcm_project_id: String = inputData.getString("fcm_project_id") ?: ""
        val user_serial: Int = inputData.getInt("user_serial", 0)
        val new_fcm_token: String = inputData.getString("fcm_token") ?: ""
        val old_fcm_token: String = inputData.getString("old_fcm_token") ?: ""

        // Missing inputs fall back to empty or 0 and skip the call, although old_fcm_token may be
        // empty. Arguments are passed by position as project id, serial text, new token and old
        // token; for example, serial 42 becomes "42".
        if (fcm_project_id.isNotEmpty() && user_serial > 0 && new_fcm_token.isNotEmpty()) {
            OkHttpTasks().RegisterFCMTokenToServerTask(context).exec(arrayOf(fcm_project_id, user_serial.toString(),
                new_fcm_token, old_fcm_token))
        }

        return Result.success()
    }
}
