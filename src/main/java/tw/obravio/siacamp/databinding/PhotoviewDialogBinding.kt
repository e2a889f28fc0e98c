/*
 * Wraps layout photoview_dialog. inflate creates the tree and hands it to bind, which casts the
 * root to FrameLayout and finds four children by id: the zoomable PhotoView, a close area, a close
 * button and a brief text. This binding has no container field.
 */
package tw.obravio.siacamp.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import io.getstream.photoview.PhotoView
import tw.obravio.siacamp.R

/** View binding for layout/photoview_dialog.xml, written as the view-binding generator would. */
class PhotoviewDialogBinding private constructor(
    private val rootView: FrameLayout,
    @JvmField val photoView: PhotoView,
    @JvmField val photoViewCloseArea: FrameLayout,
    @JvmField val photoViewCloseButton: Button,
    @JvmField val photoViewBrief: TextView,
) : ViewBinding {
    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): PhotoviewDialogBinding =
            bind(inflater.inflate(R.layout.photoview_dialog, parent, false).also { if (attachToParent) parent?.addView(it) })

        /**
         * Each lookup is cast to its declared type. If R.id.photo_view is not a PhotoView, or the
         * close area is not a FrameLayout, bind throws.
         */
        @JvmStatic
        fun bind(root: View): PhotoviewDialogBinding = PhotoviewDialogBinding(root as FrameLayout,
            root.findViewById(R.id.photo_view),
            root.findViewById(R.id.photo_view_close_area),
            root.findViewById(R.id.photo_view_close_button),
            root.findViewById(R.id.photo_view_brief))
    }
}
