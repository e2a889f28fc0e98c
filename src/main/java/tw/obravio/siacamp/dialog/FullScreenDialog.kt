/*
 * Shows a Dialog that inflates the layout passed in and cannot be cancelled. When shown, its
 * window is stretched to fill the screen. When a stored app background colour exists, it tints the
 * view with id container.
 */
package tw.obravio.siacamp.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import tw.obravio.siacamp.R
import tw.obravio.siacamp.extension.getAppBGColor

class FullScreenDialog(val mcontext: Context, val themeResId: Int, val dialog_layout: Int) : Dialog(mcontext, themeResId) {

    override fun onStart() {
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = LayoutInflater.from(context).inflate(dialog_layout, null)
        setContentView(view)

        // The layout must contain a view with id container: if findViewById returns null, the
        // non-null cast throws.
        val container = view.findViewById(R.id.container) as View

        context?.let {
            // An empty stored colour means the layout's own background is kept; otherwise
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
            if(it.getAppBGColor().length > 0){
                container.setBackgroundColor(Color.parseColor(it.getAppBGColor()))
            }
        }

        setCancelable(false)

    }
}
