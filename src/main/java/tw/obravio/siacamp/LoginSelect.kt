/*
 * Chooses between visitor access and the account login screen. Visitor access goes straight to
 * MainPage, and btnLogin opens Login.
 */
package tw.obravio.siacamp

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import tw.obravio.siacamp.databinding.LoginSelectBinding
import tw.obravio.siacamp.extension.getAppBGColor
import tw.obravio.siacamp.model.UserUtility

class LoginSelect : AppCompatActivity() {
    val TAG: String = LoginSelect::class.java.simpleName
    lateinit var activity: AppCompatActivity
    private lateinit var binding: LoginSelectBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LoginSelectBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        activity = this
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        binding.container.let {
            // A null-free but unparseable non-empty color string makes Color.parseColor throw
            // here, the same as on the other screens.
            if (activity.getAppBGColor().isNotEmpty())
                it.setBackgroundColor(Color.parseColor(activity.getAppBGColor()))
        }
        // Visitor entry passes no extras, so MainPage opens without a goto_url.
        binding.btnVisitorLogin.setOnClickListener {
            UserUtility.gotoActivity(activity, MainPage::class.java, null)
        }
        binding.btnLogin.setOnClickListener {
            UserUtility.gotoActivity(activity, Login::class.java, null)
        }
    }
}
