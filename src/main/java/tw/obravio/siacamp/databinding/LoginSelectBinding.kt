/*
 * Wraps layout login_select. inflate creates the tree and passes its root to bind, which uses the
 * LinearLayout root as both rootView and container. bind then finds the two buttons by id, so both
 * login choices are reachable right after binding.
 */
package tw.obravio.siacamp.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import tw.obravio.siacamp.R

/** View binding for layout/login_select.xml, written as the view-binding generator would. */
class LoginSelectBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val container: LinearLayout,
    @JvmField val btnVisitorLogin: Button,
    @JvmField val btnLogin: Button,
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): LoginSelectBinding =
            bind(inflater.inflate(R.layout.login_select, parent, false).also { if (attachToParent) parent?.addView(it) })

        /**
         * Both buttons are looked up under root only, so their ids must sit inside this layout's
         * own hierarchy.
         */
        @JvmStatic
        fun bind(root: View): LoginSelectBinding = LoginSelectBinding(root as LinearLayout, root,
            root.findViewById(R.id.btn_visitor_login),
            root.findViewById(R.id.btn_login))
    }
}
