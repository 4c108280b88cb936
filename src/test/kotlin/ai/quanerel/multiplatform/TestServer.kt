package ai.quanerel.multiplatform

import ai.quanerel.multiplatform.common.fileoperations.KeyManager
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.util.Config
import java.io.File
import java.nio.file.Files
import stubs.StubServer

/**
 * One replacement server for the whole test run, started before the program's settings are first
 * read, so the program's own clients talk to it.
 */
object TestServer {
    val keysDir: File = Files.createTempDirectory("keys").toFile()
    val downloadDir: File = Files.createTempDirectory("downloads").toFile()
    var server: StubServer = StubServer(0, keysDir).start()
        private set

    init {
        System.setProperty("apiUrl", server.baseUrl)
        System.setProperty("rixonUrl", server.rixonUrl)
        System.setProperty("registerUrl", server.registerUrl)
        System.setProperty("settingsNode", "ai/quanerel/desktop-test")
        Config.settings.clear()
        Config.downloadDir = downloadDir.path
        // The model's collector must listen before the first login is emitted.
        waitFor { LoginManager.loginFlow().subscriptionCount.value > 0 }
    }

    /** Stops the server and starts a fresh one on the same port (fresh state). */
    fun restart(block: () -> Unit) {
        val port = server.port
        server.stop()
        try {
            block()
        } finally {
            server = StubServer(port, keysDir).start()
        }
    }

    /**
     * Logs in through LoginManager as the program does, waits for the account and its root folder,
     * and stores the account's private key as Enter Key would.
     */
    fun loginAs(email: String, type: String = "personal") {
        LoginManager.doLogout()
        LoginManager.doLogin(email, server.logins()[email]!!, { _, _ -> })
        waitFor { LoginManager.accountUser != null && LoginManager.model.currentFolder != null }
        if (type != "personal") {
            val id = server.account(email, type).accountUserId
            LoginManager.model.switchAccount(id) { _, _ -> }
            waitFor { LoginManager.accountUser?.unique_id == id }
        }
        KeyManager.storePrivateKey(server.privateKeyPem(email, type))
        LoginManager.model.hasPrivateKey = true
    }
}

fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(50)
    }
}
