/*
 * Holds the observable state of the main vault screen and sends every server request through
 * PVApiClient.client. That state covers the folder listing, upload activity, the paged password
 * list and the many dialog flags. Each request is enqueued, and its Retrofit callback either
 * updates this state or passes the result to a caller's lambda. Folder loads go through
 * LoadFolderCallback, and sortFolder turns currentFolder into the ordered sortedFolderList.
 * Delete, rename and move requests reload currentFolder on success, so a folder must be open when
 * they complete. Password items are paged by passwordPage and passwordsHasMore, and are encrypted
 * and decrypted locally with AES-GCM under the account key that KeyManager unwraps.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.multiplatform.common.api.PVApiClient
import ai.quanerel.multiplatform.common.fileoperations.KeyManager
import ai.quanerel.multiplatform.common.fileoperations.OperationState
import ai.quanerel.multiplatform.common.fileoperations.OperationType
import ai.quanerel.multiplatform.common.fileoperations.ProgressState
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.util.Config
import ai.quanerel.multiplatform.common.util.asWatchChannel
import ai.quanerel.server.ktor.response.ExternalAccountsResponse
import ai.quanerel.server.ktor.response.FileDownloadPackageResponse
import ai.quanerel.server.ktor.response.FileVersionsResponse
import ai.quanerel.server.ktor.response.PasswordItemResponse
import ai.quanerel.server.ktor.response.PasswordItemsResponse
import ai.quanerel.server.ktor.response.SearchResponse
import ai.quanerel.server.ktor.response.SecureFileResponse
import ai.quanerel.server.ktor.response.ServerResponse
import ai.quanerel.server.ktor.response.UserResponse
import ai.quanerel.server.ktor.response.UsersExternalResponse
import ai.quanerel.server.ktor.response.json.AccountExternal
import ai.quanerel.server.ktor.response.json.FolderListItem
import ai.quanerel.server.ktor.response.json.FolderListItemType
import ai.quanerel.server.ktor.response.json.PasswordItem
import ai.quanerel.server.ktor.response.json.SecureFolder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.File

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.concurrent.thread

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PVMainViewModel {

    var mainMode by mutableStateOf(MainVaultMode.quanerel)
    /**
     * Starts as checking; handleResponse moves it to notLoggedIn on any 401 reply.
     */
    var sessionStatus by mutableStateOf(SessionStatus.checking)

    internal var job: Job? = null
    internal var activityJob: Job? = null
    /**
     * Non-null while the sync directory watch runs. startSyncWatching refuses to start a second
     * watch, and stopSyncWatching sets it back to null only after the watch coroutine has
     * finished.
     */
    private var syncJob: Job? = null



    var currentFolder: SecureFolder? by mutableStateOf(null)
    /**
     * getFolders offers this folder as a move target, so its unique_id and name must be non-null
     * whenever it is set.
     */
    var previousFolder: SecureFolder? by mutableStateOf(null)
    var useTwoFa by mutableStateOf(false)
    /**
     * Rebuilt in full by sortFolder: the pinned root entries come first, then folders and shared
     * folders, then files and shared files.
     */
    var sortedFolderList: MutableList<FolderListItem> = mutableStateListOf()
    /**
     * Read once when the view model is built; later key changes show up only if something assigns
     * it again.
     */
    var hasPrivateKey by mutableStateOf(KeyManager.hasPrivateKey())
    var searchMode by mutableStateOf(false)
    var showEnterKeyDialog by mutableStateOf(false)
    var showPemFilePicker by mutableStateOf(false)
    var showSwitchAccountsDialog by mutableStateOf(false)
    var showUploadFolderPicker by mutableStateOf(false)
    var showUploadFileVersionPicker by mutableStateOf(false)
    var showDetokenizeDialog by mutableStateOf(false)
    var showTwoFaDialog by mutableStateOf(false)
    var showMainMenu by mutableStateOf(false)
    var error by mutableStateOf("")
    /**
     * A null value means no error dialog is shown; showErrorDialog fills it.
     */
    var globalError by mutableStateOf<String?>(null)
    var selectedItem by mutableStateOf<FolderListItem?>(null)
    /**
     * ProgressState entries found by jobId. isUploading locks on this list, but
     * getProgressStateForJob, removeProgressStateForJob and clearAllProgressStates do not.
     */
    var activityList: MutableList<ProgressState> = mutableStateListOf()
    var showUploadDialog by mutableStateOf(false)
    var showViewVersionsDialog by mutableStateOf(false)
    var showRenameDialog by mutableStateOf(false)
    var showForgotPasswordDialog by mutableStateOf(false)
    var showMoveDialog by mutableStateOf(false)
    var showCreateFolderDialog by mutableStateOf(false)
    var showShareEmailDialog by mutableStateOf(false)
    var showViewSharesDialog by mutableStateOf(false)
    var showNoUsersForShareDialog by mutableStateOf(false)
    var showSelectShareUserDialog by mutableStateOf(false)
    var showTagsDialog by mutableStateOf(false)
    var showGetMoreStorageDialog by mutableStateOf(false)
    var showSettingsDialog by mutableStateOf(false)
    var maxStorageBytes by mutableStateOf(0L)
    var storageBytesUsed by mutableStateOf(0L)
    var inviteUserEmail: String? = null
    var accountsToShareSelection: MutableList<AccountExternal> = mutableStateListOf()
    var workingTags: MutableList<String> = mutableStateListOf()

    /**
     * Grows one page at a time through loadNextPasswordsPage and is emptied only by
     * reloadAllPasswords.
     */
    var passwordItems: MutableList<PasswordItem> = mutableStateListOf()
    /**
     * The loaded items the list shows: the rows and the details dialog read domain!!, so items
     * without a domain are left out.
     */
    val presentablePasswords: List<PasswordItem>
        get() = passwordItems.filter { it.domain != null }
    /**
     * Index of the last page requested, not of the last page received. reloadAllPasswords sets it
     * to -1 so that the next load asks for page 0.
     */
    var passwordPage by mutableStateOf(0)
    /**
     * Copied from the has_more field of the latest successful page reply.
     */
    var passwordsHasMore by mutableStateOf(false)
    /** True while a page of passwords is on its way; the list asks for no further page meanwhile. */
    var passwordPageLoading by mutableStateOf(false)
    var selectedPasswordItem by mutableStateOf<PasswordItem?>(null)
    var showPasswordItemDetailDialog by mutableStateOf(false)
    var showPasswordCreateDialog by mutableStateOf(false)
    var showPasswordDeleteDialog by mutableStateOf(false)
    var showPasswordGenerateDialog by mutableStateOf(false)
    var generatedPassword by mutableStateOf<String?>(null)
    var passwordSearchMode by mutableStateOf(false)
    /**
     * While passwordSearchMode is true and this is null, loadNextPasswordsPage still advances
     * passwordPage but sends no request.
     */
    var passwordSearchQuery by mutableStateOf<String?>(null)

    // Sync folder pickers
    var showSyncFolderPicker by mutableStateOf(false)
    var showDownloadFolderPicker by mutableStateOf(false)
    /**
     * A plain field, not Compose state, so changing it does not trigger recomposition.
     */
    var selectedFile: File? = null

    /**
     * Any non-null message here becomes the global error shown to the user.
     */
    fun showErrorDialog(message: String) {
        globalError = message
    }

    /**
     * The folders the selected item can move to: the other folders of the current listing, and
     * the parent folder.
     */
    fun getFolders(): List<FolderListItem> {
        // Removing the selected item keeps a folder from being offered as its own move target.
        // With no current folder, the list starts empty.
        val folders = currentFolder?.items.orEmpty().filter {
            it.type == FolderListItemType.folder && it.unique_id != selectedItem?.unique_id
        }.toMutableList()
        // previousFolder is added last, after the folders of the current listing.
        previousFolder?.let { folders.add(FolderListItem(it.unique_id!!, FolderListItemType.folder, it.name!!)) }
        return folders
    }

    init {

        // A dedicated thread runs PVMainViewModelJobStarter inside runBlocking, so the constructor
        // returns at once. That thread then stays blocked until every coroutine launched in the
        // passed scope completes.
        thread (start = true) {
            runBlocking {
                PVMainViewModelJobStarter(this@PVMainViewModel)(this)
            }
        }
        println("@@@SYNC SYNC ENABLED=${Config.syncEnabled}")

    }

    /**
     * The lock keeps two concurrent calls from both seeing syncJob as null and starting two watch
     * loops.
     */
    @Synchronized
    fun startSyncWatching() {

        if (syncJob != null) {
            println("@@@SYNC ALREADY RUNNING")
            return
        }

        // With no syncDir configured nothing starts and syncJob stays null.
        Config.syncDir?.let { folderPath ->
            val syncFile = File(folderPath)
            val channel = syncFile.asWatchChannel()
            // The scope is a fresh Job not tied to anything else, so stopSyncWatching is the only
            // path here that cancels the loop.
            syncJob = CoroutineScope(Job()).launch {
                SyncWatchLoop(channel, syncFile, this@PVMainViewModel).run()
            }
        }
    }

    /**
     * With sync on, starts watching the sync directory and uploads its files that the server
     * lacks or holds in another version. Runs once the account is loaded.
     */
    fun checkSyncFolder() {
        // With sync off, neither the watcher nor the initial folder listing runs.
        if (!Config.syncEnabled) return
        startSyncWatching()
        Config.syncDir?.let { folderPath ->
            val syncFile = File(folderPath)
            CoroutineScope(Job()).launch {
                println("@@@SYNC HERE1")

                // Needs a loaded account with a sync folder id; otherwise the !! throws inside
                // this coroutine.
                val rootId = LoginManager.accountUser!!.syncFolderId!!
                // The server's sync folder is fetched without touching currentFolder, and
                // PVMainViewModelSyncFolderHandler compares it with the local directory.
                listFolder(rootId, PVMainViewModelSyncFolderHandler(syncFile, this@PVMainViewModel))
            }
        }
    }

    suspend fun stopSyncWatching() {
        syncJob?.let {
            // cancelAndJoin waits for the loop to end before syncJob is cleared, so a following
            // startSyncWatching can start a fresh watch.
            it.cancelAndJoin()
            syncJob = null
        }
    }

    /**
     * Only the first entry with a matching jobId decides the result. For example, with [A upload
     * finished, A upload running] the answer is false, because indexOfFirst picks the finished
     * entry.
     */
    fun isUploading(itemId: String): Boolean {

        synchronized(activityList) {

            val hasJob = activityList.any { it.jobId == itemId }
            if (hasJob) {
                val jobIndex = activityList.indexOfFirst { it.jobId == itemId }
                val state = activityList[jobIndex]
                if (state.state == OperationState.running && state.type == OperationType.upload) {
                    return true
                }
                return false
            }
            return false
        }

    }

    /**
     * Returns the first entry with this jobId, or null when none matches.
     */
    fun getProgressStateForJob(jobId: String): ProgressState? {
        val hasJob = activityList.any { it.jobId == jobId }
        if (hasJob) {
            val jobIndex = activityList.indexOfFirst { it.jobId == jobId }
            return activityList[jobIndex]
        }
        return null
    }

    /**
     * Removes only the first matching entry; any later duplicates stay in the list.
     */
    fun removeProgressStateForJob(jobId: String) {
        val hasJob = activityList.any { it.jobId == jobId }
        if (hasJob) {
            val jobIndex = activityList.indexOfFirst { it.jobId == jobId }
            activityList.removeAt(jobIndex)
        }
    }

    fun clearAllProgressStates() {
        activityList.clear()
    }

    // ======================================================
    // Methods for loading folders from server
    // ======================================================
    internal fun sortFolder(isRoot: Boolean = false) {
        // A local copy lets the null check smart-cast and keeps one folder in use for the whole
        // rebuild.
        val currentFolder = this.currentFolder
        if (currentFolder != null) {
            sortedFolderList.clear()
            if (isRoot) {
                sortedFolderList.add(
                    FolderListItem(
                        LoginManager.accountUser!!.sharedFolderId!!,
                        FolderListItemType.sharedFolder,
                        "Shared with Me"
                    )
                )
                sortedFolderList.add(
                    FolderListItem(
                        LoginManager.accountUser!!.syncFolderId!!,
                        FolderListItemType.folder,
                        "Desktop Sync"
                    )
                )
            }

            val files = mutableListOf<FolderListItem>()
            currentFolder.items.forEach {
                // A null type throws here. Any type other than the four listed is dropped from the
                // list.
                when (it.type!!) {
                    FolderListItemType.folder -> sortedFolderList.add(it)
                    FolderListItemType.sharedFolder -> sortedFolderList.add(it)
                    FolderListItemType.file -> files.add(it)
                    FolderListItemType.sharedFile -> files.add(it)
                    else -> {}
                }
            }
            // Files are collected apart and appended last, so every folder entry comes before
            // every file entry.
            sortedFolderList.addAll(files)
        }
    }

    /**
     * Does nothing without an account user.
     */
    fun loadRootFolder() {
        LoginManager.accountUser?.let {
            // Here `it` is the current folder. Below, `it` is the account user again. When another
            // folder is open, nothing loads, so the view is not pulled back to root.
            currentFolder?.let {
                if (it.unique_id!! != LoginManager.accountUser!!.rootFolderId!!) {
                    // we are not at the root folder
                    println("SKIPPING LOAD ROOT")
                    return  // ignore
                }
            }


            // Reached when no folder is open yet or when the root is already shown, so the root
            // listing is refreshed in place.
            loadFolder(it.rootFolderId!!)
        }
    }

    /**
     * The reply is applied to this view model by LoadFolderCallback, which also receives isParent.
     */
    fun loadFolder(folderId: String, isParent: Boolean = false) {
        val call = PVApiClient.client.getFolder(folderId)
        call.enqueue(
            LoadFolderCallback(isParent, this)
        )

    }

    /**
     * Fetches the same folder data as loadFolder but only passes it to the callback through
     * ListFolderCallback, without going through LoadFolderCallback.
     */
    fun listFolder(folderId: String, callback: (SecureFolder?) -> Unit) {
        val call = PVApiClient.client.getFolder(folderId)
        call.enqueue(
            ListFolderCallback(callback)
        )
    }

    fun forgotPassword(email: String, callback: (Boolean) -> Unit) {
        val call = PVApiClient.client.forgotPassword(email)
        call.enqueue(
            ForgotPasswordCallback(callback)
        )
    }

    /**
     * A reply counts as success only with code 200 and a non-null body. The account reload (with
     * the root reload on) and the selection reset go through LoginManager.model, and then
     * currentFolder, which must be set, is reloaded. Every other outcome is only printed.
     */
    fun deleteFolder(folderId: String) {
        val call = PVApiClient.client.deleteFolder(folderId)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {

                if (response.code() == 200) {
                    val result = response.body()
                    if (result != null) {
                        LoginManager.model.loadAccount()
                        LoginManager.model.selectedItem = null
                        loadFolder(currentFolder!!.unique_id!!)
                    } else {
                        println("deleteFolder error 1")
                    }
                } else {
                    println("deleteFolder error 2")
                }
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                println("deleteFolder error 3")
            }
        })
    }

    /**
     * On success the whole password list is fetched again from page 0, so the deleted item
     * disappears and paging restarts.
     */
    fun deletePasswordItem(passwordItemId: String) {
        val call = PVApiClient.client.deletePasswordItem(passwordItemId)
        call.enqueue(object :Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                if(response.code() == 200) {
                    val result = response.body()
                    if (result != null) {
                            reloadAllPasswords()
                    } else {
                        println("deletePasswordItem error 1")
                    }
                } else {
                    println("deletePasswordItem error 2")
                }
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                println("deletePasswordItem error 3")
            }
        })
    }

    /**
     * The reply reaches the caller's callback through CreateFolderCallback; no state is changed
     * here.
     */
    fun createFolder(folderId: String, name: String, callback: (SecureFolder?) -> Unit) {
        val call = PVApiClient.client.createFolder(folderId, name)
        call.enqueue(
            CreateFolderCallback(callback)
        )
    }

    /**
     * Unlike deleteFolder, this passes false to loadAccount, so the root is not reloaded; the
     * current folder is reloaded just below instead.
     */
    fun deleteFile(fileId: String) {
        val call = PVApiClient.client.deleteFile(fileId)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {

                if (response.code() == 200) {
                    val result = response.body()
                    if (result != null) {
                        LoginManager.model.loadAccount(false)
                        LoginManager.model.selectedItem = null
                        loadFolder(currentFolder!!.unique_id!!)
                    } else {
                        println("deleteFile error 1")
                    }
                } else {
                    println("deleteFile error 2")
                }
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                println("deleteFile error 3")
            }
        })
    }

    /**
     * On a 200 reply with a body, the current folder is reloaded to show the new name; other
     * outcomes are only printed.
     */
    fun renameFile(fileId: String, name: String) {
        val call = PVApiClient.client.renameFile(fileId, name)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {

                if (response.code() == 200) {
                    val result = response.body()
                    if (result != null) {
                        loadFolder(currentFolder!!.unique_id!!)
                    } else {
                        println("deleteFile error 1")
                    }
                } else {
                    println("deleteFile error 2")
                }
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                println("deleteFile error 3")
            }
        })
    }

    /**
     * On success the current folder is reloaded, so currentFolder must be set when the reply
     * arrives.
     */
    fun inviteUser(email: String) {
        val call = PVApiClient.client.inviteUser(email)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {

                if (response.code() == 200) {
                    val result = response.body()
                    if (result != null) {
                        loadFolder(currentFolder!!.unique_id!!)
                    } else {
                        println("deleteFile error 1")
                    }
                } else {
                    println("deleteFile error 2")
                }
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                println("deleteFile error 3")
            }
        })
    }

    fun renameFolder(folderId: String, name: String) {
        val call = PVApiClient.client.renameFolder(folderId, name)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {

                if (response.code() == 200) {
                    val result = response.body()
                    if (result != null) {
                        loadFolder(currentFolder!!.unique_id!!)
                    } else {
                        println("deleteFile error 1")
                    }
                } else {
                    println("deleteFile error 2")
                }
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                println("deleteFile error 3")
            }
        })
    }

    /**
     * On a 200 reply with a body, currentFolder is listed again so the moved file leaves the view.
     */
    fun moveFile(fileId: String, targetFolderId: String) {
        val call = PVApiClient.client.moveFile(fileId, targetFolderId)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                if (response.code() == 200) {
                    val result = response.body()
                    if (result != null) {
                        loadFolder(currentFolder!!.unique_id!!)
                    } else {
                        println("moveFile error 1")
                    }
                } else {
                    println("moveFile error 2")
                }
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                println("moveFile error 3")
            }
        })
    }

    /**
     * Same flow as moveFile, but with the folder move request.
     */
    fun moveFolder(fileId: String, targetFolderId: String) {
        val call = PVApiClient.client.moveFolder(fileId, targetFolderId)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {

                if (response.code() == 200) {
                    val result = response.body()
                    if (result != null) {
                        loadFolder(currentFolder!!.unique_id!!)
                    } else {
                        println("moveFolder error 1")
                    }
                } else {
                    println("moveFolder error 2")
                }
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                println("moveFolder error 3")
            }
        })
    }


    /**
     * Code 200 calls callback(true, null). A 401 marks the session as not logged in and does not
     * call callback at all. Any other code calls callback(false, message), using the body's error
     * text when there is one and the fixed server-error sentence otherwise.
     */
    fun handleResponse(response: Response<ServerResponse>, callback: (Boolean, String?) -> Unit) {
        if (response.code() == 200) {
            callback(true, null)
        } else if (response.code() == 401) {
            sessionStatus = SessionStatus.notLoggedIn
        } else {
            val result = response.body()
            if (result != null) {
                if (result.error != null) {
                    callback(false, result.error)
                } else {
                    callback(false, "Sorry, there was a server error.")
                }
            } else {
                callback(false, "Sorry, there was a server error.")
            }
        }
    }


    /**
     * reloadRoot is passed to LoadAccountCallback, which applies the reply to this view model.
     */
    fun loadAccount(reloadRoot: Boolean = true) {
        val call = PVApiClient.client.current()
        call.enqueue(LoadAccountCallback(this, reloadRoot))
    }

    /**
     * SwitchAccountCallback gets both this view model and the caller's callback.
     */
    fun switchAccount(
        accountUserId: String,
        callback: (Boolean, String?) -> Unit
    ) {
        val call = PVApiClient.client.setCurrentAccount(accountUserId)
        call.enqueue(SwitchAccountCallback(this, callback))
    }

    /**
     * The result goes through handleResponse to RequestAdditionalStorageLambda; a network failure
     * is only printed.
     */
    fun requestAdditionalStorage() {
        val call = PVApiClient.client.requestAdditionalStorage()
        call.enqueue(object : Callback<ServerResponse> {

            override fun onResponse(
                call: Call<ServerResponse>,
                response: Response<ServerResponse>
            ) {
                handleResponse(response, RequestAdditionalStorageLambda)
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                print("Get current account error 3")
            }
        })
    }

    /**
     * tags may be null. The cast lets handleResponse check the code and read the body of the file
     * reply as a ServerResponse.
     */
    fun setFileTags(fileId: String, tags: String?) {
        val call = PVApiClient.client.setFileTags(fileId, tags)
        call.enqueue(object : Callback<SecureFileResponse> {

            override fun onResponse(
                call: Call<SecureFileResponse>,
                response: Response<SecureFileResponse>
            ) {
                handleResponse(
                    response as Response<ServerResponse>,
                    SetFileTagsLambda(this@PVMainViewModel)
                )
            }

            override fun onFailure(call: Call<SecureFileResponse>, t: Throwable) {
                print("Get current account error 3")
            }
        })
    }

    /**
     * enabled is passed to SetUserTwofaLambda so that it can act on the requested setting once the
     * reply is handled.
     */
    fun setUserTwofa(enabled: Boolean) {
        val call = PVApiClient.client.setUserTwofa(enabled)
        call.enqueue(object : Callback<UserResponse> {

            override fun onResponse(
                call: Call<UserResponse>,
                response: Response<UserResponse>
            ) {
                handleResponse(response as Response<ServerResponse>, SetUserTwofaLambda(enabled))
            }

            override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                print("Get current account error 3")
            }
        })
    }

    /**
     * Outcomes are reported only through handleResponse and ResendTwofaLambda.
     */
    fun resendTwofa() {
        val call = PVApiClient.client.resendTwofa()
        call.enqueue(object : Callback<ServerResponse> {

            override fun onResponse(
                call: Call<ServerResponse>,
                response: Response<ServerResponse>
            ) {
                handleResponse(response, ResendTwofaLambda)
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                print("Get current account error 3")
            }
        })
    }

    /**
     * A network failure calls callback(false). On a 401, handleResponse calls no handler, so
     * callback is not reached that way and the session is marked not logged in.
     */
    fun twofa(code: String, callback: (Boolean) -> Unit) {
        val call = PVApiClient.client.twofa(code)
        call.enqueue(object : Callback<ServerResponse> {

            override fun onResponse(
                call: Call<ServerResponse>,
                response: Response<ServerResponse>
            ) {
                handleResponse(response, TwofaResponseHandler(response, callback))
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                print("Get current account error 3")
                callback(false)
            }
        })
    }

    /**
     * Does nothing while searchMode is on, or when no folder is open.
     */
    fun refresh() {
        if (searchMode) {
            return
        }
        currentFolder?.let {
            loadFolder(it.unique_id!!)
        }
    }

    /**
     * SearchFilesCallback receives this view model and the caller's callback.
     */
    fun searchFiles(query: String, callback: (SearchResponse?) -> Unit) {
        val call = PVApiClient.client.searchFiles(query)
        call.enqueue(
            SearchFilesCallback(this, callback)
        )
    }

    fun createEditPasswordItem(
        passwordItemId: String?,
        domain: String,
        account: String,
        encryptedPassword: String,
        notes: String?,
        callback: (PasswordItemResponse?) -> Unit
    ) {
        // Both Retrofit calls may be built, but only the one enqueued below is sent: the update
        // when passwordItemId is given, the create otherwise.
        var call = PVApiClient.client.createPasswordItem(domain, account, encryptedPassword, notes)
        if (passwordItemId != null) {
            call = PVApiClient.client.updatePasswordItem(passwordItemId, domain, account, encryptedPassword, notes)
        }

        call.enqueue(
            CreateEditPasswordItemCallback(this, callback)
        )
    }

    /**
     * The page index goes to the server unchanged; GetPasswordsCallback passes the reply, or null,
     * to the callback.
     */
    fun getPasswords(page: Int, callback: (PasswordItemsResponse?) -> Unit) {
        val call = PVApiClient.client.getPasswords(page)
        call.enqueue(
            GetPasswordsCallback(callback)
        )
    }

    /**
     * Same paging as getPasswords, with the query added.
     */
    fun searchPasswords(query: String, page: Int, callback: (PasswordItemsResponse?) -> Unit) {
        val call = PVApiClient.client.searchPasswords(query, page)
        call.enqueue(
            SearchPasswordsCallback(callback)
        )
    }

    fun getFileVersions(fileId: String, callback: (FileVersionsResponse?) -> Unit) {
        val call = PVApiClient.client.getFileVersions(fileId)
        call.enqueue(
            GetFileVersionsCallback(callback)
        )
    }

    /**
     * Lists file shares by default and folder shares only when type is ShareType.folder.
     */
    fun getShares(type: ShareType, id: String, callback: (ExternalAccountsResponse?) -> Unit) {
        var call = PVApiClient.client.getFileShares(id)
        if (type == ShareType.folder) {
            call = PVApiClient.client.getFolderShares(id)
        }

        call.enqueue(
            GetSharesCallback(callback)
        )

    }

    fun searchShare(query: String, callback: (UsersExternalResponse?) -> Unit) {
        val call = PVApiClient.client.searchShare(query)
        call.enqueue(
            SearchShareCallback(callback)
        )
    }

    /**
     * Unshares the file by default or the folder for ShareType.folder. accountId may be null; the
     * same id and accountId go to either request.
     */
    fun unShare(type: ShareType, id: String, accountId: String? = null, callback: (Boolean) -> Unit) {
        var call = PVApiClient.client.unshareFile(id, accountId)
        if (type == ShareType.folder) {
            call = PVApiClient.client.unshareFolder(id, accountId)
        }

        call.enqueue(
            PVMainViewModelUnShareCallback(callback)
        )
    }

    /**
     * The caller supplies encryptedKey, the file key already wrapped for the target account;
     * destinationId may be null.
     */
    fun shareFile(
        id: String,
        accountId: String,
        encryptedKey: String,
        destinationId: String? = null,
        callback: (Boolean) -> Unit
    ) {
        val call = PVApiClient.client.shareFile(id, encryptedKey, accountId, destinationId)
        call.enqueue(
            ShareFileCallback(callback)
        )
    }

    /**
     * Unlike shareFile, no key is sent; ShareFolderCallback passes a flag and an optional message
     * to the callback.
     */
    fun shareFolder(id: String, accountId: String, callback: (Boolean, String?) -> Unit) {
        val call = PVApiClient.client.shareFolder(id, accountId)
        call.enqueue(
            ShareFolderCallback(callback)
        )
    }

    /**
     * Resets paging so that the call below asks for page 0 into an empty list.
     */
    fun reloadAllPasswords() {
        passwordPage = -1
        passwordsHasMore = false
        passwordItems.clear()
        loadNextPasswordsPage()
    }

    /**
     * The page index is advanced before the request and is not rolled back when the reply is null.
     * For example, right after reloadAllPasswords the page goes from -1 to 0. If that reply has
     * has_more true, the next call asks for page 1.
     */
    fun loadNextPasswordsPage() {
        passwordPage += 1
        if (passwordSearchMode) {
            passwordSearchQuery?.let { query ->
                passwordPageLoading = true
                // A null reply leaves passwordsHasMore and the items as they were but still clears
                // the loading flag.
                searchPasswords(query, passwordPage) {
                    if (it != null) {
                        passwordsHasMore = it.has_more
                        passwordItems.addAll(it.passwordItems)
                    }
                    passwordPageLoading = false
                }
            }
        } else {
            passwordPageLoading = true
            getPasswords(passwordPage) {
                if (it != null) {
                    passwordsHasMore = it.has_more
                    passwordItems.addAll(it.passwordItems)
                }
                passwordPageLoading = false
            }
        }
    }

    /**
     * Unwraps the account's AES key through KeyManager and decodes it from Base64. Then it splits
     * the stored value into the 12-byte IV and the ciphertext with its 128-bit tag. Returns null
     * without an account user. If the tag does not match, doFinal throws an AEADBadTagException
     * instead of returning text.
     */
    fun decryptPasswordItem(item: PasswordItem): String? {


        LoginManager.accountUser?.let {
            val encryptedKey = it.encryptedKey!!
            val aesKey = KeyManager.decryptAesKey(encryptedKey)

            val base64Decoder = java.util.Base64.getDecoder()
            val binaryAesKey = base64Decoder.decode(aesKey)

            val skey = SecretKeySpec(binaryAesKey, "AES")

            val encryptedPassword = item.encryptedPassword!!
            val encryptedBytes = base64Decoder.decode(encryptedPassword)
            println("### DECRYPTED PASS size ===>${encryptedBytes.size}<===")

            // the first 12 bytes are the GCM IV
            val ivspec = GCMParameterSpec(128, encryptedBytes, 0, 12)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, skey, ivspec)
            val decrypted = cipher.doFinal(encryptedBytes, 12, encryptedBytes.size - 12)
            // Kotlin's String(ByteArray) decodes UTF-8, which matches the toByteArray call in
            // encryptPasswordItem.
            return String(decrypted)
        }

        return null
    }

    /**
     * The output uses the layout that decryptPasswordItem reads. For example, a 7-byte text gives
     * 12 + 7 + 16 = 35 bytes, which Base64 encodes as 48 characters. Returns null when no account
     * user is loaded.
     */
    fun encryptPasswordItem(text: String): String? {

        LoginManager.accountUser?.let {
            val encryptedKey = it.encryptedKey!!
            val aesKey = KeyManager.decryptAesKey(encryptedKey)

            val base64Decoder = java.util.Base64.getDecoder()
            val binaryAesKey = base64Decoder.decode(aesKey)

            val skey = SecretKeySpec(binaryAesKey, "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the provider generates a random one for each call. Reusing a
            // fixed IV under the same key would break GCM.
            cipher.init(Cipher.ENCRYPT_MODE, skey)

            val iv = cipher.iv
            // These assert checks run only when JVM assertions are enabled; otherwise the sizes
            // are not checked.
            assert (iv.size == 12)

            val value = text.toByteArray()
            val coded = cipher.doFinal(value)
            assert(coded.size == value.size + 16)

            // layout: 12-byte IV followed by ciphertext and 16-byte tag
            val allBytes = ByteArray(12 + value.size + 16)

            System.arraycopy(iv, 0, allBytes, 0, 12)
            // The ciphertext already ends with the tag, so one copy fills bytes 12 through the
            // end.
            System.arraycopy(coded, 0, allBytes, 12, coded.size)
            val base64Encoder = java.util.Base64.getEncoder()
            return base64Encoder.encodeToString(allBytes)
        }

        return null
    }

    /**
     * Fetches page 0 and hands the reply to PasswordDecryptTester; it does not change
     * passwordItems.
     */
    fun testPasswords() {
        getPasswords(0, PasswordDecryptTester)
    }


    /**
     * version defaults to the item's latestVersion and is sent as a string. fileId must be
     * non-null, or the !! throws before any request is made.
     */
    fun getDownloadPackageForFile(selectedItem: FolderListItem, version: Int = selectedItem.latestVersion, callback:(FileDownloadPackageResponse?) -> Unit) {
        println("### selectedItem.fileId=" + selectedItem.fileId)

        println("### version=" + version)
        PVApiClient.client.getFileDownloadPackage(selectedItem.fileId!!, version.toString()).enqueue(
            GetDownloadPackageForFileCallback(callback)
        )
    }

    /**
     * Unlike the id-based shareFile, this overload needs no key from the caller; it starts from
     * the file's download package.
     */
    fun shareFile(fileItem: FolderListItem, externalAccount: AccountExternal, destinationId: String? = null) {
        // The file's download package is fetched first. ShareFileDownloadHandler uses it to finish
        // sharing with externalAccount.
        getDownloadPackageForFile(fileItem, callback = ShareFileDownloadHandler(externalAccount, this, fileItem, destinationId)
        )
    }
}
