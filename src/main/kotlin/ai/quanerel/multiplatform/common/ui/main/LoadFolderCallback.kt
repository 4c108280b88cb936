package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.server.ktor.response.SecureFolderResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Loads a folder. With isParent true the result is only stored as previousFolder, the parent of
 * the folder shown. Otherwise it becomes currentFolder.
 */
internal class LoadFolderCallback(
    private val isParent: Boolean,
    private val viewModel: PVMainViewModel,
) : Callback<SecureFolderResponse> {
    override fun onResponse(call: Call<SecureFolderResponse>, response: Response<SecureFolderResponse>) {
        if (response.code() == 200) {
            val secureFolderResponse = response.body()
            println("loadFolder secureFolderResponse ${secureFolderResponse}")
            if (secureFolderResponse != null) {
                if (isParent) {
                    // A parent load leaves currentFolder, selectedItem and the sort order
                    // untouched.
                    viewModel.previousFolder = secureFolderResponse.secureFolder
                } else {
                    // While searching, a reload of the same folder behind the results (an upload
                    // ending) leaves the results and their selection in place.
                    val behindSearch = viewModel.searchMode && viewModel.currentFolder?.unique_id == secureFolderResponse.secureFolder.unique_id
                    viewModel.previousFolder = null
                    viewModel.currentFolder = secureFolderResponse.secureFolder
                    // The selection follows its item into the new listing, or is cleared when the
                    // item is not there: a dialog open on it (Rename, Tags) reads it with !!.
                    if (!behindSearch) viewModel.selectedItem = secureFolderResponse.secureFolder.items.firstOrNull { it.unique_id == viewModel.selectedItem?.unique_id }
                    // sortFolder is told whether this folder is the account root. This throws if
                    // accountUser or any id is null.
                    if (!behindSearch) viewModel.sortFolder(secureFolderResponse.secureFolder.unique_id!! == LoginManager.accountUser!!.rootFolderId!!)
                    println("SET CURRENT FOLDER ${viewModel.currentFolder!!.unique_id}")
                    if (secureFolderResponse.secureFolder.parentId != null) {
                        // The chained load passes isParent true, so it fills previousFolder and
                        // does not chain again.
                        viewModel.loadFolder(secureFolderResponse.secureFolder.parentId!!, true)
                    } else {
                        // Shared and sync folders have no parent id; their parent is the root folder
                        LoginManager.accountUser?.let { accountUser ->
                            if (viewModel.currentFolder!!.unique_id!! == accountUser.sharedFolderId!!) {
                                viewModel.loadFolder(accountUser.rootFolderId!!, true)
                            } else if (viewModel.currentFolder!!.unique_id!! == accountUser.syncFolderId!!) {
                                viewModel.loadFolder(accountUser.rootFolderId!!, true)
                            }
                        }
                    }
                }
                // Runs after both parent and non-parent loads that return a body.
                LoginManager.model.loadAccount(false)
            } else {
                println("loadFolder error 1")
            }
        } else {
            // A non-200 status or an empty body changes no view model state.
            println("loadFolder error 2")
        }
    }

    override fun onFailure(call: Call<SecureFolderResponse>, t: Throwable) {
        println("loadFolder error 3")
    }

}
