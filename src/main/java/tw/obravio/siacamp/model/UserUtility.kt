package tw.obravio.siacamp.model

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Data

import tw.obravio.siacamp.LoginSelect
import tw.obravio.siacamp.MainPage
import tw.obravio.siacamp.R
import tw.obravio.siacamp.dialog.FullScreenDialog
import tw.obravio.siacamp.dialog.PhotoViewDialogFragment
import tw.obravio.siacamp.extension.checkLatestAppVersion
import tw.obravio.siacamp.extension.getAppSettingSyncDate
import tw.obravio.siacamp.extension.getDeviceKey
import tw.obravio.siacamp.extension.getFcmToken
import tw.obravio.siacamp.extension.getLocalToday
import tw.obravio.siacamp.extension.getLoginToken
import tw.obravio.siacamp.extension.getUserSerial
import tw.obravio.siacamp.extension.isDoneVerifyLatestAppVersion
import tw.obravio.siacamp.extension.setAppVersionName
import tw.obravio.siacamp.extension.setFcmTokenTime
import tw.obravio.siacamp.extension.setLatestAppVersionCheckDate
import tw.obravio.siacamp.extension.setLoginToken
import tw.obravio.siacamp.extension.setLogoutFcmToken
import tw.obravio.siacamp.extension.setUserAccount
import tw.obravio.siacamp.extension.setUserSerial

/**
 * Login state, screen changes, dialogs, logout and the settings and version checks that the
 * screens, the JS bridge, the push service and the network tasks share.
 */
object UserUtility {

    fun isUserLogin(context: Context): Boolean = context.getUserSerial() > 0 && context.getLoginToken().isNotEmpty()

    /**
     * Screens replace each other: the new one gets the bundle as its extras and the current one
     * closes.
     */
    fun gotoActivity(activity: Activity, cls: Class<*>, bundle: Bundle?) {
        val intent = Intent(activity, cls)
        if (bundle != null) intent.putExtras(bundle)
        activity.startActivity(intent)
        activity.finish()
    }

    fun checkLoginDispatch(activity: Activity, bundle: Bundle?) {
        gotoActivity(activity, if (isUserLogin(activity)) MainPage::class.java else LoginSelect::class.java, bundle)
    }

    /**
     * JS bridge calls arrive off the UI thread, so the toast and the alert are shown on it.
     */
    fun showToastMessage(activity: Activity, msg: String) {
        activity.runOnUiThread { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() }
    }

    fun showAlertMsg(activity: Activity, msg: String) {
        activity.runOnUiThread {
            AlertDialog.Builder(activity).setMessage(msg).setPositiveButton(R.string.ok, null).show()
        }
    }

    /**
     * The caller hands the dialog on to whoever closes it.
     */
    fun showLoadingDialog(activity: Activity): Dialog {
        val dialog = FullScreenDialog(activity, R.style.CustomLoadingDialog, R.layout.loading_dialog)
        dialog.show()
        return dialog
    }

    fun showPhotoViewDialogFragment(activity: AppCompatActivity, imageUrl: String, photoBrief: String) {
        activity.runOnUiThread {
            PhotoViewDialogFragment.getInstance(imageUrl, photoBrief).show(activity.supportFragmentManager, "photo_view_dialog")
        }
    }

    /**
     * The sync task stores the sync date on success, so without force this syncs once a day.
     */
    fun checkSyncAllAppSetting(context: Context, force: Boolean = false) {
        if (force || context.getAppSettingSyncDate() != context.getLocalToday()) {
            WorkTasks(context).doSyncAllAppSettingWork(null)
        }
    }

    fun sendBroadcastAppReloadMainPage(context: Context) {
        val intent = Intent("cefcamp_bc_sync_data")
        intent.putExtra("sync_app_reload_main_page", 1)
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    /**
     * Local logout. The server logout and the token unregistration are queued with the user's
     * last serial, token and device key; the push token is kept for the server logout and marked
     * unregistered, so the next login registers it again.
     */
    fun userLogout(context: Context) {
        val userSerial = context.getUserSerial()
        val loginToken = context.getLoginToken()
        val fcmToken = context.getFcmToken()

        context.setLogoutFcmToken(fcmToken)
        context.setFcmTokenTime(0L)
        context.setUserSerial(0)
        context.setLoginToken("")
        context.setUserAccount("")

        val workTasks = WorkTasks(context)
        workTasks.doUserLogoutFromServerWork(Data.Builder()
            .putInt("user_serial", userSerial)
            .putString("login_token", loginToken)
            .putString("user_device_key", context.getDeviceKey())
            .build())
        workTasks.doUnregisterFcmTokenFromServerWork(Data.Builder()
            .putInt("target_user_serial", userSerial)
            .putString("fcm_token", fcmToken)
            .putString("fcm_project_id", context.getString(R.string.project_id))
            .build())
    }

    /**
     * Logout without a screen at hand: an open MainPage reloads as a visitor.
     */
    fun userLogoutInBackground(context: Context) {
        userLogout(context)
        sendBroadcastAppReloadMainPage(context)
    }

    /**
     * The server no longer knows this login.
     */
    fun userLoginFail(context: Context) {
        userLogoutInBackground(context)
    }

    fun verifyLatestAppVersion(activity: Activity) {
        if (!activity.isDoneVerifyLatestAppVersion()) {
            activity.setLatestAppVersionCheckDate(activity.getLocalToday())
            if (!activity.checkLatestAppVersion()) showUpdateAppDialog(activity)
        }
    }

    fun manuallyVerifyLatestAppVersion(activity: Activity, checkAppVersionName: String) {
        activity.setAppVersionName(checkAppVersionName)
        if (activity.checkLatestAppVersion()) {
            showToastMessage(activity, activity.getString(R.string.app_is_latest_version))
        } else {
            activity.runOnUiThread { showUpdateAppDialog(activity) }
        }
    }

    private fun showUpdateAppDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.update_app_msg)
            .setPositiveButton(R.string.update_app) { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
            }
            .setNegativeButton(R.string.later, null)
            .show()
    }
}
