/*
 * Shows a non-cancellable, full-screen loading overlay as a DialogFragment. onCreate selects the
 * CustomLoadingDialog style before the dialog is built. onCreateView inflates the view binding and
 * tints its container from the stored app background colour when one is set. onStart, once the
 * dialog exists, stretches its window and turns off cancelling.
 */
package tw.obravio.siacamp.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import tw.obravio.siacamp.R
import tw.obravio.siacamp.databinding.LoadingDialogBinding
import tw.obravio.siacamp.extension.getAppBGColor

class LoadingDialogFragment : DialogFragment() {


    private var _binding: LoadingDialogBinding? = null

    /**
     * _binding is set only in onCreateView and is never cleared here, so reading binding before
     * that throws a NullPointerException.
     */
    private val binding get() = _binding!!

    companion object {
        fun getInstance(): LoadingDialogFragment {
            return LoadingDialogFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.CustomLoadingDialog)
    }

    override fun onStart() {
        super.onStart()
        // dialog is null when the fragment shows no dialog; then neither the size nor the cancel
        // setting is applied.
        dialog?.let {
            it.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            it.setCancelable(false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = LoadingDialogBinding.inflate(inflater, container, false)
        val view = binding.root

        context?.let {
            if (it.getAppBGColor().length > 0) {
                binding.container.setBackgroundColor(Color.parseColor(it.getAppBGColor()))
            }
        }


        return view
    }
}
