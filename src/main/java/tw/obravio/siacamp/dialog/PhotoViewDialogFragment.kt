/*
 * Shows one photo full screen in a frameless DialogFragment, with an optional caption and a close
 * button. getInstance stores the URL and caption both in fields and in the arguments bundle, and
 * onCreate reads them back. onCreateView wires the close button, the caption and the tap and zoom
 * handlers, then starts the Glide load. onStart stretches the window. Tapping the photo toggles
 * the close area and the caption together, and any zoom hides both.
 */
package tw.obravio.siacamp.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide

import tw.obravio.siacamp.R
import tw.obravio.siacamp.databinding.PhotoviewDialogBinding

class PhotoViewDialogFragment : DialogFragment() {

    private var _binding: PhotoviewDialogBinding? = null
    /**
     * Set by getInstance, which also keeps them in the fragment arguments, so a fragment recreated
     * by the system reads them back in onCreate.
     */
    var photoUrl: String = ""
    var photoBrief: String = ""

    /**
     * Valid only from onCreateView on, because _binding is assigned there and never reset.
     */
    private val binding get() = _binding!!

    companion object {
        fun getInstance(photoUrl: String, photoBrief: String): PhotoViewDialogFragment {
            val df = PhotoViewDialogFragment()
            df.photoUrl = photoUrl
            df.photoBrief = photoBrief
            df.arguments = Bundle().apply { putString("photoUrl", photoUrl); putString("photoBrief", photoBrief) }
            return df
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The elvis operator keeps the field when arguments are absent or lack the key, so a
        // fragment built with the bare constructor shows an empty URL and caption.
        photoUrl = arguments?.getString("photoUrl") ?: photoUrl
        photoBrief = arguments?.getString("photoBrief") ?: photoBrief

        // setStyle takes effect only because it runs in onCreate, before the dialog is created.
        setStyle(
            DialogFragment.STYLE_NO_FRAME, R.style.PhotoViewDialog
        )

    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 載入 dialog view
        _binding = PhotoviewDialogBinding.inflate(inflater, container, false)
        val view = binding.root


        binding.photoViewCloseButton.setOnClickListener {
            dismiss()
        }

        photoBrief.let {
            binding.photoViewBrief.setText(it)
            // An empty caption starts hidden, and the tap handler below never reveals it.
            if (it.length < 1) {
                binding.photoViewBrief.visibility = View.GONE
            }
        }


        binding.photoView.let {
            it.setBackgroundResource(R.color.photoViewDialog_BG_COLOR)

            // Any zoom gesture hides both controls to clear the view; the next tap on the photo
            // shows them again.
            it.setOnScaleChangeListener { scaleFactor, focusX, focusY ->
                binding.photoViewCloseArea.visibility = View.GONE
                binding.photoViewBrief.visibility = View.GONE
            }

            it.setOnClickListener {
                // The close area's visibility stands for both controls: if it is visible, both are
                // hidden; otherwise the close area returns, and the caption returns only when it
                // has text.
                if (binding.photoViewCloseArea.visibility == View.VISIBLE) {
                    binding.photoViewCloseArea.visibility = View.GONE
                    binding.photoViewBrief.visibility = View.GONE
                } else {
                    binding.photoViewCloseArea.visibility = View.VISIBLE
                    photoBrief.let {
                        if (it.length > 0) {
                            binding.photoViewBrief.visibility = View.VISIBLE
                        }
                    }
                }
            }


            // Once the fragment is detached, context is null and no load starts, leaving only the
            // background colour.
            context?.let { context ->

                Glide.with(context)
                    .load(photoUrl)
                    .placeholder(R.drawable.image_loading)
                    .error(R.drawable.load_image_fail)
                    .fallback(R.drawable.load_image_fail)
                    .skipMemoryCache(true) // No memory cache
                    .into(it)

            }
        }


        return view
    }
}
