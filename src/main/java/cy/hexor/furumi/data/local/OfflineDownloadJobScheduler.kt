/*
 * Schedules the single offline-download job with the system JobScheduler and does nothing when a
 * job with the same id is already pending. It first asks for a user-initiated job; if that
 * scheduling call fails, it retries as a regular job, and a second failure throws. Both attempts
 * require a network of any type and storage that is not low. They also pass the expected download
 * size when it is positive.
 */
package cy.hexor.furumi.data.local

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import cy.hexor.furumi.domain.model.AuthException
import cy.hexor.furumi.offline.OfflineDownloadJobService
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class OfflineDownloadJobScheduler @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {
    private val jobScheduler = context.getSystemService(JobScheduler::class.java)

    fun schedule(estimatedDownloadBytes: Long) {
        // Because the id is fixed, at most one offline download job exists at a time, and an
        // already queued job is left as it is.
        val hasPendingJob = jobScheduler.allPendingJobs.any { it.id == OFFLINE_DOWNLOAD_JOB_ID }
        if (hasPendingJob) {
            return
        }

        val result = jobScheduler.schedule(
            buildJobInfo(
                userInitiated = true,
                estimatedDownloadBytes = estimatedDownloadBytes,
            ),
        )
        if (result == JobScheduler.RESULT_SUCCESS) {
            return
        }

        // Retry without the user-initiated flag
        val fallbackResult = jobScheduler.schedule(
            buildJobInfo(
                userInitiated = false,
                estimatedDownloadBytes = estimatedDownloadBytes,
            ),
        )

        // A second failure reaches the caller as an AuthException; there is no further retry.
        if (fallbackResult != JobScheduler.RESULT_SUCCESS) {
            throw AuthException("Unable to schedule offline download")
        }
    }

    private fun buildJobInfo(
        userInitiated: Boolean,
        estimatedDownloadBytes: Long,
    ): JobInfo = JobInfo.Builder(
        OFFLINE_DOWNLOAD_JOB_ID,
        ComponentName(context, OfflineDownloadJobService::class.java),
    )
        .apply {
            setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            setRequiresStorageNotLow(true)
            // setEstimatedNetworkBytes needs API 28. The upload estimate is 0, and a size of 0 or
            // less sets no estimate at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && estimatedDownloadBytes > 0L) {
                setEstimatedNetworkBytes(
                    estimatedDownloadBytes,
                    0L,
                )
            }
            // The user-initiated flag needs API 34 and requires that the app is allowed to run
            // such jobs. When either is missing, even the first attempt builds a regular job.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                userInitiated &&
                jobScheduler.canRunUserInitiatedJobs()
            ) {
                setUserInitiated(true)
            }
        }
        .build()

    companion object {
        // A fixed id is what lets schedule find an earlier pending job. Any other job of this app
        // using the same id would replace it or be replaced by it.
        const val OFFLINE_DOWNLOAD_JOB_ID = 73879761
    }
}
