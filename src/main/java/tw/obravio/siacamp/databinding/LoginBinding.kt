/*
 * Wraps layout login. inflate creates the tree and calls bind, which casts the root to
 * LinearLayout and also exposes it as container. bind then looks up five child views by id. The
 * icons, text fields and button are ready for use as soon as bind returns.
 */
package tw.obravio.siacamp.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import tw.obravio.siacamp.R

/** View binding for layout/login.xml, written as the view-binding generator would. */
class LoginBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val container: LinearLayout,
    @JvmField val backIcon: ImageView,
    @JvmField val logo: ImageView,
    @JvmField val loginAccount: EditText,
    @JvmField val loginPassword: EditText,
    @JvmField val loginButton: Button,
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): LoginBinding =
            bind(inflater.inflate(R.layout.login, parent, false).also { if (attachToParent) parent?.addView(it) })

        /**
         * The arguments are evaluated in order, and each findViewById result is cast to the type
         * its field declares. A view whose id matches but whose widget class differs fails here,
         * at bind time.
         */
        @JvmStatic
        fun bind(root: View): LoginBinding = LoginBinding(root as LinearLayout, root,
            root.findViewById(R.id.back_icon),
            root.findViewById(R.id.logo),
            root.findViewById(R.id.login_account),
            root.findViewById(R.id.login_password),
            root.findViewById(R.id.login_button))
    }
}
