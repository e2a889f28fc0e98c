/*
 * Sets up the app on launch in a fixed order. It applies the background color, makes sure a device
 * key exists, then runs the Play Services, settings-sync and FCM checks before routing. A
 * non-empty goto_url extra sends the user straight to MainPage; otherwise
 * UserUtility.checkLoginDispatch picks the next screen.
 */
package tw.obravio.siacamp

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import tw.obravio.siacamp.databinding.ActivityMainBinding
import tw.obravio.siacamp.extension.checkPlayServices
import tw.obravio.siacamp.extension.genDeviceKey
import tw.obravio.siacamp.extension.getAppBGColor
import tw.obravio.siacamp.extension.getDeviceKey
import tw.obravio.siacamp.model.FcmManager
import tw.obravio.siacamp.model.UserUtility

class MainActivity : AppCompatActivity() {
    val TAG: String = MainActivity::class.java.simpleName
    lateinit var activity: AppCompatActivity
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        activity = this
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        binding.container.let {
            if (activity.getAppBGColor().isNotEmpty())
                it.setBackgroundColor(Color.parseColor(activity.getAppBGColor()))
        }
        // Generate a device key if none exists yet, retrying once on failure
        if (activity.getDeviceKey().length < 1) {
            if (!activity.genDeviceKey()) activity.genDeviceKey()
        }
        activity.checkPlayServices()
        UserUtility.checkSyncAllAppSetting(activity)
        // The FCM token is requested before the call that registers it with the server and before
        // the global topic subscription.
        FcmManager.checkGetFcmToken(activity)
        FcmManager.checkRegisterFcmTokenToServer(activity)
        FcmManager.checkSubscribeGlobalTopic(activity)
        // Stays false for a missing, null or empty goto_url, so checkLoginDispatch still runs and
        // no screen is opened twice.
        var hasGotoUrl = false
        if (intent.hasExtra("goto_url")) {
            val goto_url = intent.getStringExtra("goto_url")
            if (goto_url != null) {
                if (goto_url.isNotEmpty()) {
                    hasGotoUrl = true
                    val bundle = Bundle()
                    // The URL goes into a new Bundle under the same goto_url key, for MainPage to
                    // read.
                    bundle.putString("goto_url", goto_url)
                    UserUtility.gotoActivity(activity, MainPage::class.java, bundle)
                }
            }
        }

        if (!hasGotoUrl) {
            UserUtility.checkLoginDispatch(activity, null)
        }
    }
}
