/*
 * Dismisses a progress entry by its job id: a job still in the running state is cancelled, while a
 * job in any other state is cleared.
 */
package ai.quanerel.multiplatform.common.ui.main.vault

import ai.quanerel.multiplatform.common.fileoperations.DownloadUploadManager
import ai.quanerel.multiplatform.common.fileoperations.OperationState
import ai.quanerel.multiplatform.common.fileoperations.ProgressState

suspend fun cancelOrClearJob(item: ProgressState) {
    if (item.state == OperationState.running) {
        DownloadUploadManager.cancelJob(item.jobId)
    } else {
        DownloadUploadManager.clearJob(item.jobId)
    }
}
