/*
 * Validates that an account and password were typed, checking account first, then passes them with
 * an optional redirect URL to OkHttpTasks' UserLoginTask while a loading dialog is shown. The
 * redirect URL is read from the launching intent in onCreate and used only when the login button
 * is tapped.
 */
package tw.obravio.siacamp

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import tw.obravio.siacamp.databinding.LoginBinding
import tw.obravio.siacamp.extension.getAppBGColor
import tw.obravio.siacamp.model.UserUtility
import tw.obravio.siacamp.network.OkHttpTasks

class Login : AppCompatActivity() {
    val TAG: String = Login::class.java.simpleName
    lateinit var activity: AppCompatActivity
    private lateinit var binding: LoginBinding
    /**
     * Stays empty unless the launching intent has a redirect_url extra. The empty string is still
     * sent as the third login argument.
     */
    var redirect_url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        activity = this
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        binding.container.let {
            // Only a non-empty value is parsed. Color.parseColor throws for a string it cannot
            // read, so any non-empty value must be a valid color such as #RRGGBB.
            if (activity.getAppBGColor().isNotEmpty())
                it.setBackgroundColor(Color.parseColor(activity.getAppBGColor()))
        }
        if (intent.hasExtra("redirect_url")) {
            redirect_url = intent.getStringExtra("redirect_url") ?: ""
        }
        binding.backIcon.setOnClickListener { UserUtility.gotoActivity(activity, LoginSelect::class.java, null) }
        binding.logo.setOnClickListener { UserUtility.gotoActivity(activity, LoginSelect::class.java, null) }
        binding.loginButton.setOnClickListener {
            val account = binding.loginAccount.text.toString()
            val password = binding.loginPassword.text.toString()
            // With both fields empty, only the account message shows and focus goes to the account
            // field, because account is checked first.
            if (account.isEmpty()) {
                UserUtility.showToastMessage(activity, getString(R.string.check_login_account_msg))
                binding.loginAccount.requestFocus()
            } else if (password.isEmpty()) {
                UserUtility.showToastMessage(activity, getString(R.string.check_login_password_msg))
                binding.loginPassword.requestFocus()
            } else {
                // The dialog is handed to the task and is not dismissed on this screen. The
                // arguments go in the order account, password, redirect URL.
                val mDialog = UserUtility.showLoadingDialog(activity)
                OkHttpTasks().UserLoginTask(activity, mDialog)
                    .exec(arrayOf(account, password, redirect_url))
            }
        }
    }
}
