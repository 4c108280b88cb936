package ai.quanerel.multiplatform

import ai.quanerel.multiplatform.common.fileoperations.KeyManager
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.main.MainVaultMode
import ai.quanerel.multiplatform.common.ui.main.login.LoginViewModel
import ai.quanerel.multiplatform.common.util.Config
import java.util.Base64
import javax.crypto.KeyGenerator
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class LoginTest {
    private val server get() = TestServer.server

    init {
        TestServer
    }

    @Test
    fun `login loads the account and its root folder`() {
        TestServer.loginAs("alice@example.com")
        val account = server.account("alice@example.com")
        assertEquals(account.rootFolderId, LoginManager.model.currentFolder!!.unique_id)
        assertEquals(listOf("Shared with Me", "Desktop Sync"), LoginManager.model.sortedFolderList.take(2).map { it.name })
        assertEquals(account.maxStorageBytes, LoginManager.model.maxStorageBytes)
    }

    @Test
    fun `login result codes`() = runBlocking {
        LoginManager.doLogout()
        assertEquals(2, LoginViewModel.login("alice@example.com", "wrong"))
        assertEquals(1, LoginViewModel.login("alice@example.com", "alice123"))
        LoginManager.doLogout()
        assertEquals(3, LoginViewModel.login("bob@example.com", "bob123"))
        waitFor { LoginManager.model.showTwoFaDialog }
        LoginManager.cancelLogin()
    }

    @Test
    fun `no server answers code 5`() = runBlocking {
        LoginManager.doLogout()
        TestServer.restart {
            assertEquals(5, runBlocking { LoginViewModel.login("alice@example.com", "alice123") })
        }
    }

    @Test
    fun `logout keeps no credentials or token`() {
        TestServer.loginAs("alice@example.com")
        LoginManager.model.mainMode = MainVaultMode.passwordmanager
        LoginManager.model.reloadAllPasswords()
        waitFor { LoginManager.model.passwordItems.isNotEmpty() }
        LoginManager.doLogout()
        assertEquals(MainVaultMode.quanerel, LoginManager.model.mainMode)
        assertTrue(LoginManager.model.passwordItems.isEmpty())
        listOf("username", "password", "auth_token", Config.privateKeyKey).forEach {
            assertNull(Config.settings.getStringOrNull(it))
        }
        assertNull(LoginManager.model.currentFolder)
        assertFalse(KeyManager.hasPrivateKey())
    }

    @Test
    fun `key round trip and wrong key`() {
        val aesKey = Base64.getEncoder().encodeToString(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded)
        val alice = server.account("alice@example.com")
        val wrapped = Base64.getEncoder().encodeToString(KeyManager.encryptAesKey(aesKey, alice.publicKey))
        KeyManager.storePrivateKey(alice.privateKeyPem)
        assertEquals(aesKey, KeyManager.decryptAesKey(wrapped))
        KeyManager.storePrivateKey(server.privateKeyPem("carol@example.com"))
        assertFailsWith<Exception> { KeyManager.decryptAesKey(wrapped) }
        assertFailsWith<Exception> { KeyManager.storePrivateKey("not a key") }
    }
}
