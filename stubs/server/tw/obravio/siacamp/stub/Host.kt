// The host's part that Android plays on a phone and Robolectric does not: start WorkManager as the manifest's
// InitializationProvider would, point the app at the stand-in app server, and let queued work and callbacks run.
package tw.obravio.siacamp.stub

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object Host {

    /**
     * Puts the device on a validated network (Robolectric's connected network is not validated, and the app's work waits
     * for one) and starts the app's WorkManager; singletons left by an earlier run in the same sandbox are dropped first.
     */
    fun startWorkManager() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        for ((cls, fields) in listOf(WorkManagerImpl::class.java to listOf("sDelegatedInstance", "sDefaultInstance"),
                                     AppInitializer::class.java to listOf("sInstance")))
            for (f in fields) cls.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "tw.obravio.siacamp.androidx-startup")
    }

    /** Starts the stand-in app server and writes the app's server setting to point at it. */
    fun startAppServer(): AppServer {
        val server = AppServer().start()
        RuntimeEnvironment.getApplication().getSharedPreferences("user_mem", Context.MODE_PRIVATE).edit()
            .putString("app_server_url", server.baseUrl).commit()
        return server
    }

    /** Runs the main looper until [done], for at most ten seconds. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Waits until no queued work is left to run. */
    fun runQueuedWork() = waitFor("the queued work") {
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfos(WorkQuery.Builder
            .fromStates(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).build()).get().isEmpty()
    }
}
