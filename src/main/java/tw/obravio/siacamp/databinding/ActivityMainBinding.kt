/*
 * Wraps layout activity_main. inflate builds the view tree and passes it to bind, which casts the
 * root to FrameLayout. bind stores that one view as both rootView and container, so getRoot() and
 * container always refer to the same view.
 */
package tw.obravio.siacamp.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import tw.obravio.siacamp.R

/** View binding for layout/activity_main.xml, written as the view-binding generator would. */
class ActivityMainBinding private constructor(
    private val rootView: FrameLayout,
    @JvmField val container: FrameLayout,
) : ViewBinding {
    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ActivityMainBinding =
            bind(inflater.inflate(R.layout.activity_main, parent, false).also { if (attachToParent) parent?.addView(it) })

        /**
         * A root that is not a FrameLayout throws ClassCastException here, since the cast is
         * unchecked.
         */
        @JvmStatic
        fun bind(root: View): ActivityMainBinding = ActivityMainBinding(root as FrameLayout, root)
    }
}
