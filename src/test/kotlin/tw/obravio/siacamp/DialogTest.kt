/*
 * Checks that both loading dialog kinds, the plain one from UserUtility.showLoadingDialog and
 * LoadingDialogFragment, paint their root in the stored background colour, fill the screen and
 * cannot be cancelled.
 */
package tw.obravio.siacamp

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tw.obravio.siacamp.dialog.LoadingDialogFragment
import tw.obravio.siacamp.extension.setAppBGColor
import tw.obravio.siacamp.model.UserUtility

class DialogTest : AppTestBase() {

    @Test
    fun loadingDialogsFillTheScreenInTheSettingsColourAndCannotBeCancelled() {
        app.setAppBGColor("#2E7D32")
        val login = Robolectric.buildActivity(Login::class.java).setup().get()

        val dialog = UserUtility.showLoadingDialog(login)
        // The stored "#2E7D32" must come back as the opaque ARGB value 0xFF2E7D32, so the colour
        // string is read with full alpha.
        assertEquals(0xFF2E7D32.toInt(), (dialog.findViewById<View>(R.id.container).background as ColorDrawable).color)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.window!!.attributes.height)
        assertFalse(shadowOf(dialog).isCancelable)

        val fragment = LoadingDialogFragment.getInstance()
        fragment.show(login.supportFragmentManager, "loading")
        // The fragment appears through a fragment transaction, so the main looper is drained
        // before its dialog and view exist.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(fragment.dialog!!.isShowing)
        assertEquals(0xFF2E7D32.toInt(), (fragment.requireView().background as ColorDrawable).color)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, fragment.dialog!!.window!!.attributes.width)
        assertFalse(shadowOf(fragment.dialog).isCancelable)
    }
}
