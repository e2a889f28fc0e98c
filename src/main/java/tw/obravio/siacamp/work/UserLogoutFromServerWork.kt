/*
 * Background job that tells the server a user's session has ended by sending the serial, device
 * key and login token. It always reports success.
 */
package tw.obravio.siacamp.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import tw.obravio.siacamp.extension.getLogoutFcmToken
import tw.obravio.siacamp.model.UserUtility
import tw.obravio.siacamp.network.OkHttpTasks

class UserLogoutFromServerWork(val context: Context, val params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val user_serial: Int = inputData.getInt("user_serial", 0)
        val login_token: String = inputData.getString("login_token") ?: ""
        var fcm_token: String = ""
        val user_device_key: String = inputData.getString("user_device_key") ?: ""

        // The saved logout FCM token is sent only once the user is no longer logged in locally.
        // Otherwise an empty string goes in its place.
        if (!UserUtility.isUserLogin(context) && context.getLogoutFcmToken().isNotEmpty()) {
            fcm_token = context.getLogoutFcmToken()
        }

        // All three identifying values are required. A missing serial reads as 0 and skips the
        // call.
        if (user_serial > 0 && user_device_key.isNotEmpty() && login_token.isNotEmpty()) {
            OkHttpTasks().UserLogoutFromServerTask(context).exec(arrayOf(user_serial.toString(), user_device_key, login_token, fcm_token))
        }

        return Result.success()
    }
}
