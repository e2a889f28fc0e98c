// Starts the app as a phone would, under Robolectric (its host here): the stand-in app server on 127.0.0.1, the
// app's server setting pointed at it, MainActivity launched, its queued work run, and the screen it lands on printed.
// Run by the README's start command: mvn -q test -Dtest=Launch
package tw.obravio.siacamp.stub

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tw.obravio.siacamp.MainActivity
import tw.obravio.siacamp.extension.getAppSettingSyncDate

@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun launch() {
        val server = Host.startAppServer()
        try {
            Host.startWorkManager()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Host.runQueuedWork()
            Host.waitFor("the settings sync") { main.getAppSettingSyncDate().isNotEmpty() }
            val next = shadowOf(main).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            println("The app landed on " + screen.javaClass.simpleName + ": " + texts(screen.window.decorView))
            println("Stored settings: title " + screen.getSharedPreferences("user_mem", 0).getString("app_head_title", "")
                + ", background " + screen.getSharedPreferences("user_mem", 0).getString("app_bgcolor", ""))
        } finally {
            server.stop()
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
