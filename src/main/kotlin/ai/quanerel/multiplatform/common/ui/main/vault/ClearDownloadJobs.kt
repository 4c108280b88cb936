/*
 * Callback object that, when invoked, calls DownloadUploadManager.clearJobs with no arguments.
 */
package ai.quanerel.multiplatform.common.ui.main.vault

import ai.quanerel.multiplatform.common.fileoperations.DownloadUploadManager

internal data object ClearDownloadJobs : () -> Unit {

    override fun invoke() {
        DownloadUploadManager.clearJobs()
    }
}
