package ai.quanerel.multiplatform

import ai.quanerel.multiplatform.common.fileoperations.KeyManager
import ai.quanerel.multiplatform.common.rixonapi.Rixon
import ai.quanerel.multiplatform.common.rixonapi.response.DetokenizeResponse
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.main.SessionStatus
import ai.quanerel.multiplatform.common.ui.main.login.LoginViewModel
import ai.quanerel.multiplatform.common.ui.main.login.forgotPasswordSubmitClick
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.ReloadAfterSwitch
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.TwofaDialogContent
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.downloadDirPicked
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.onToggleMfa
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.submitKey
import ai.quanerel.multiplatform.common.util.Config
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class AccountTest {
    private val server get() = TestServer.server

    init {
        TestServer
    }

    @Test
    fun `stored login logs in again, and fails over to the login screen`() {
        TestServer.loginAs("alice@example.com")
        LoginManager.loggedInUser = null
        LoginManager.model.sessionStatus = SessionStatus.checking
        val result = CompletableFuture<Boolean>()
        runBlocking { LoginManager.checkRegistration { ok, _ -> result.complete(ok) } }
        assertTrue(result.get(15, TimeUnit.SECONDS))
        waitFor { LoginManager.model.sessionStatus == SessionStatus.loggedIn }

        Config.settings.putString("password", "wrong")
        LoginManager.loggedInUser = null
        val failed = CompletableFuture<Boolean>()
        runBlocking { LoginManager.checkRegistration { ok, _ -> failed.complete(ok) } }
        assertFalse(failed.get(15, TimeUnit.SECONDS))

        LoginManager.doLogout()
        LoginManager.model.sessionStatus = SessionStatus.checking
        runBlocking { LoginManager.checkRegistration { _, _ -> } }
        waitFor { LoginManager.model.sessionStatus == SessionStatus.notLoggedIn }
    }

    @Test
    fun `a user registered on the page can log in`() = runBlocking {
        val form = listOf("email" to "dave@example.com", "password" to "dave123", "first_name" to "Dave", "last_name" to "Doe")
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val response = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(Config.registerUrl)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString())
        assertEquals(200, response.statusCode())
        LoginManager.doLogout()
        assertEquals(1, LoginViewModel.login("dave@example.com", "dave123"))
        LoginManager.doLogout()
    }

    @Test
    fun `forgot password checks the address and sends the request`() {
        val error = mutableStateOf("")
        LoginManager.model.showForgotPasswordDialog = true
        forgotPasswordSubmitClick(error, mutableStateOf("not-an-address"))
        assertTrue(error.value.isNotEmpty())
        forgotPasswordSubmitClick(error, mutableStateOf("carol@example.com"))
        waitFor { !LoginManager.model.showForgotPasswordDialog }
        assertEquals("", error.value)
        assertTrue("carol@example.com" in server.forgotPasswordEmails)
    }

    @Test
    fun `two-factor code at login, wrong code, back to login`() {
        LoginManager.doLogout()
        LoginManager.model.showTwoFaDialog = false
        LoginManager.doLogin("bob@example.com", "bob123", { _, _ -> })
        waitFor { LoginManager.model.showTwoFaDialog }
        val wrong = CompletableFuture<Boolean>()
        LoginManager.submit2faCode("x" + server.twoFaCode("bob@example.com"), { wrong.complete(true) }, { wrong.complete(false) })
        assertFalse(wrong.get(15, TimeUnit.SECONDS))
        assertTrue(LoginManager.model.showTwoFaDialog)
        // The dialog shows that error above the code field, not over it.
        @OptIn(ExperimentalTestApi::class)
        runComposeUiTest {
            setContent { TwofaDialogContent(mutableStateOf("Authentication Failed"), mutableStateOf("")) }
            assertTrue(onNodeWithText("Authentication Failed").getBoundsInRoot().bottom <= onNode(hasSetTextAction()).getBoundsInRoot().top)
        }
        val right = CompletableFuture<Boolean>()
        LoginManager.submit2faCode(server.twoFaCode("bob@example.com")!!, { right.complete(true) }, { right.complete(false) })
        assertTrue(right.get(15, TimeUnit.SECONDS))
        assertFalse(LoginManager.model.showTwoFaDialog)
        LoginManager.cancelLogin()
        assertNull(LoginManager.loggedInUser)
        assertNull(Config.settings.getStringOrNull("auth_token"))

        // A server that answers with an error status and no body: the code is reported as failed.
        val port = server.port
        TestServer.restart {
            val failing = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            failing.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
            failing.start()
            try {
                val failed = CompletableFuture<Boolean>()
                LoginManager.submit2faCode("123456", { failed.complete(true) }, { failed.complete(false) })
                assertFalse(failed.get(15, TimeUnit.SECONDS))
            } finally {
                failing.stop(0)
            }
        }
    }

    @Test
    fun `two-factor setting follows the server`() {
        TestServer.loginAs("carol@example.com")
        onToggleMfa()
        waitFor { LoginManager.model.useTwoFa }
        onToggleMfa()
        waitFor { !LoginManager.model.useTwoFa }
        LoginManager.doLogout()
        LoginManager.doLogin("carol@example.com", "carol123", { _, _ -> })
        waitFor { LoginManager.accountUser != null }
        assertFalse(LoginManager.model.showTwoFaDialog)
    }

    @Test
    fun `switching accounts shows the other account's vault`() {
        TestServer.loginAs("alice@example.com")
        val business = server.account("alice@example.com", "business")
        LoginManager.model.switchAccount(business.accountUserId, ReloadAfterSwitch)
        // An account load sent before the switch may still land: wait for the switched state.
        waitFor {
            LoginManager.model.currentFolder?.unique_id == business.rootFolderId &&
                LoginManager.accountUser?.unique_id == business.accountUserId
        }
    }

    @Test
    fun `entered key is stored only when valid`() {
        TestServer.loginAs("alice@example.com")
        LoginManager.model.showEnterKeyDialog = true
        submitKey("-----BEGIN PRIVATE KEY-----\nAAAA\n-----END PRIVATE KEY-----")
        assertTrue(LoginManager.model.error.isNotEmpty())
        assertTrue(LoginManager.model.showEnterKeyDialog)
        submitKey(server.privateKeyPem("alice@example.com"))
        assertEquals("", LoginManager.model.error)
        assertFalse(LoginManager.model.showEnterKeyDialog)
        assertTrue(KeyManager.hasPrivateKey())
    }

    @Test
    fun `detokenize answers the key for the right secret only`() {
        val alice = server.account("alice@example.com")
        val right = CompletableFuture<DetokenizeResponse?>()
        Rixon.detokenize(alice.clientSecret, alice.dataOwnerId, alice.token!!) { right.complete(it) }
        assertEquals(alice.privateKeyPem, right.get(15, TimeUnit.SECONDS)!!.Value)
        val wrong = CompletableFuture<DetokenizeResponse?>()
        Rixon.detokenize("wrong", alice.dataOwnerId, alice.token!!) { wrong.complete(it) }
        assertNull(wrong.get(15, TimeUnit.SECONDS))
    }

    @Test
    fun `picked download directory is kept in the settings`() {
        val state = mutableStateOf(Config.downloadDir)
        val before = Config.downloadDir
        downloadDirPicked(null, state)
        assertEquals(before, Config.downloadDir)
        downloadDirPicked(TestServer.keysDir.path, state)
        assertEquals(TestServer.keysDir.path, Config.settings.getString("download_dir", ""))
        downloadDirPicked(before, state)
    }
}
