/*
 * Background job that runs the settings sync request synchronously on WorkManager's worker thread.
 * It reports success whatever the outcome.
 */
package tw.obravio.siacamp.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import tw.obravio.siacamp.network.OkHttpTasks

class SyncAllAppSettingWork(val context: Context, val params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        OkHttpTasks().SyncAllAppSettingTask(context).exec()

        return Result.success()

    }
}
