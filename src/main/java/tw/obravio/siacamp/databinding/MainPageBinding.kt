/*
 * Wraps layout main_page. inflate creates the tree and calls bind, which casts the root to
 * LinearLayout and finds six views by id: the header icons, the title, the progress bar and the
 * WebView. Unlike the other bindings, container here is a separate view located by R.id.container,
 * not the root itself.
 */
package tw.obravio.siacamp.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import tw.obravio.siacamp.R

/** View binding for layout/main_page.xml, written as the view-binding generator would. */
class MainPageBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val container: LinearLayout,
    @JvmField val headerHomeIcon: ImageView,
    @JvmField val campAppTitle: TextView,
    @JvmField val menuIcon: ImageView,
    @JvmField val loadingBar: ProgressBar,
    @JvmField val mainWebview: WebView,
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): MainPageBinding =
            bind(inflater.inflate(R.layout.main_page, parent, false).also { if (attachToParent) parent?.addView(it) })

        /**
         * The first findViewById resolves R.id.container, so container and getRoot() are different
         * objects unless that id is on the root. Code that assumes they are the same view must not
         * be copied over from the other bindings.
         */
        @JvmStatic
        fun bind(root: View): MainPageBinding = MainPageBinding(root as LinearLayout,
            root.findViewById(R.id.container),
            root.findViewById(R.id.header_home_icon),
            root.findViewById(R.id.camp_app_title),
            root.findViewById(R.id.menu_icon),
            root.findViewById(R.id.loading_bar),
            root.findViewById(R.id.main_webview))
    }
}
