/*
 * Starts two long-running collectors for the main view model. One follows login state and loads
 * the account once logged in. The other folds upload and download events into the model's activity
 * list. Both jobs are kept on the model so they can be cancelled there.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.multiplatform.common.fileoperations.DownloadUploadManager
import ai.quanerel.multiplatform.common.fileoperations.OperationState
import ai.quanerel.multiplatform.common.session.LoginManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

internal class PVMainViewModelJobStarter(private val model: PVMainViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Each job runs in its own new scope, not the one passed in, so cancelling the caller's
        // scope leaves it running; it is stopped through model.job or model.activityJob.
        model.job = CoroutineScope(Job()).launch {
            LoginManager.loginFlow()
                .collect {
                    model.sessionStatus = it
                    println("@@@ CHANGED STATUS ${model.sessionStatus}")
                    if(model.sessionStatus == SessionStatus.loggedIn) {
                        model.loadAccount()
                    }
                }
        }
      model.activityJob =   CoroutineScope(Job()).launch {
          DownloadUploadManager.uploadDownloadFlow()
                .onStart { println("@@@ START ACTIVITY ") }
                .collect {
                    // Locking the list keeps this update from interleaving with other code that
                    // locks it. A new jobId goes to index 0, so the newest is first. A repeated
                    // jobId keeps its position.
                    synchronized(model.activityList) {
                        if(model.activityList.any { a -> a.jobId == it.jobId }) {
                            // Replace the existing entry for this job in place
                            val idx = model.activityList.indexOfFirst { a -> a.jobId == it.jobId }
                            model.activityList.removeAt(idx)
                            model.activityList.add(idx, it)
                        } else {
                            model.activityList.add(0, it)
                        }
                        // A finished transfer changes the account's contents, so the account is
                        // reloaded.
                        if (it.state == OperationState.completed) {
                            LoginManager.model.loadAccount(false)
                        }
                        println("@@@ COLLECT ACTIVITY " + model.activityList.size)
                    }
                }
        }
    }

}
