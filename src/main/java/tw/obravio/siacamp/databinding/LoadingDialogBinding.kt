/*
 * Wraps layout loading_dialog. inflate creates the views and hands the root to bind, which stores
 * the FrameLayout root twice: once as rootView and once as container. No children are looked up by
 * id.
 */
package tw.obravio.siacamp.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import tw.obravio.siacamp.R

/** View binding for layout/loading_dialog.xml, written as the view-binding generator would. */
class LoadingDialogBinding private constructor(
    private val rootView: FrameLayout,
    @JvmField val container: FrameLayout,
) : ViewBinding {
    override fun getRoot(): FrameLayout = rootView

    companion object {
        /**
         * The layout is inflated with attachToRoot false. The view is added to parent afterwards
         * only when attachToParent is true and parent is not null.
         */
        @JvmStatic @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): LoadingDialogBinding =
            bind(inflater.inflate(R.layout.loading_dialog, parent, false).also { if (attachToParent) parent?.addView(it) })

        @JvmStatic
        fun bind(root: View): LoadingDialogBinding = LoadingDialogBinding(root as FrameLayout, root)
    }
}
