/*
 * Runs the offline download queue as an Android job. Each start launches a coroutine on an IO
 * scope that refreshes the queue store and then takes pending tracks one at a time, marking each
 * running and then completed or failed, and republishing storage stats after every track. On
 * Android 14 and later, user-initiated jobs first get a silent ongoing progress notification.
 * Cancellation from onStopJob, onDestroy or a newer start ends the loop, and the stoppedBySystem
 * flag plus an activeJob identity check decide whether jobFinished runs and whether a reschedule
 * is requested.
 */
package cy.hexor.furumi.offline

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import cy.hexor.furumi.MainActivity
import cy.hexor.furumi.data.local.OfflineDownloadQueueStore
import cy.hexor.furumi.data.local.OfflineMediaStore
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint(JobService::class)
class OfflineDownloadJobService : Hilt_OfflineDownloadJobService() {
    @Inject lateinit var downloadQueueStore: OfflineDownloadQueueStore
    @Inject lateinit var offlineMediaStore: OfflineMediaStore

    /**
     * The SupervisorJob keeps one failed download coroutine from cancelling the scope, so later
     * onStartJob calls can still launch.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var activeJob: Job? = null
    /**
     * Volatile because the job callbacks write this flag on the main thread while the IO coroutine
     * reads it.
     */
    @Volatile
    private var stoppedBySystem = false

    override fun onStartJob(params: JobParameters): Boolean {
        stoppedBySystem = false
        publishUserInitiatedJobNotification(params)
        val previousJob = activeJob
        // activeJob is replaced before the previous coroutine is cancelled, so that coroutine's
        // catch sees it is no longer active and skips jobFinished.
        activeJob = serviceScope.launch {
            try {
                runDownloadQueue()
                if (!stoppedBySystem) {
                    jobFinished(params, false)
                }
            } catch (error: CancellationException) {
                // Ask for a reschedule unless the system itself stopped the job or a newer job
                // replaced this loop
                if (!stoppedBySystem && activeJob === coroutineContext[Job]) {
                    jobFinished(params, true)
                }
            }
        }
        previousJob?.cancel()
        // Returning true keeps the job running until a jobFinished call.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stoppedBySystem = true
        activeJob?.cancel()
        // Returning true from onStopJob asks the system to reschedule the job.
        return true
    }

    override fun onDestroy() {
        activeJob?.cancel()
        // This does not set stoppedBySystem, so a coroutine cancelled here can still call
        // jobFinished with a reschedule request.
        serviceScope.cancel()
        super.onDestroy()
    }

    private suspend fun runDownloadQueue() {
        withContext(Dispatchers.IO) {
            downloadQueueStore.refresh()
            offlineMediaStore.publishStorageStats()

            while (isActive) {
                // The loop ends when no pending track is left or the coroutine is no longer
                // active, which is checked only between tracks.
                val track = downloadQueueStore.nextPendingDownloadTrack() ?: break
                downloadQueueStore.markRunning(track.id)
                try {
                    offlineMediaStore.downloadTrackForOffline(track)
                    downloadQueueStore.markCompleted(track.id)
                } catch (error: CancellationException) {
                    // Rethrown so that cancellation is not recorded as a download failure.
                    throw error
                } catch (error: Exception) {
                    // Any other exception marks only this track failed, and the loop moves on to
                    // the next track.
                    downloadQueueStore.markFailed(track.id, error.message ?: "Unable to download track")
                }
                offlineMediaStore.publishStorageStats()
            }

            offlineMediaStore.publishStorageStats()
        }
    }

    private fun publishUserInitiatedJobNotification(params: JobParameters) {
        // setNotification with an end policy exists only from API 34, and it applies only to
        // user-initiated jobs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        if (!params.isUserInitiatedJob) return

        createNotificationChannel()
        setNotification(
            params,
            NOTIFICATION_ID,
            buildNotification(),
            JOB_END_NOTIFICATION_POLICY_REMOVE
        )
    }

    private fun buildNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Downloading offline music")
            .setContentText("Saving tracks for offline playback")
            .setContentIntent(contentIntent())
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(0, 0, true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setOngoing(true)
            .build()
    }

    private fun contentIntent(): PendingIntent {
        return PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26 onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Offline downloads",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            setShowBadge(false)
            enableVibration(false)
            enableLights(false)
            setSound(null, null)
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    private companion object {
        const val CHANNEL_ID = "furumi_offline_downloads"
        /**
         * A fixed id means every run reuses the same notification slot.
         */
        const val NOTIFICATION_ID = 1002
    }
}
