// Stand-in: a replacement for the real vault REST server and the Rixon tokenization service,
// for local runs and tests only. State lives in memory (chunk bytes in a temp folder) and is lost on stop.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Plaintext bytes per chunk; each uploaded chunk is 12-byte IV + ciphertext + 16-byte tag. */
const val CHUNK_PLAIN_BYTES = 16_000_000L
const val CHUNK_ENCRYPTED_BYTES = CHUNK_PLAIN_BYTES + 28
private const val HOST = "127.0.0.1"
private val UTF8 = Charsets.UTF_8

/** What tests and the console need to know about one seeded or registered account user. */
data class AccountInfo(
    val email: String, val password: String, val type: String, val organizationName: String?,
    val accountUserId: String, val publicKey: String, val privateKeyPem: String,
    val clientSecret: String, val dataOwnerId: String, val token: String?,
    val rootFolderId: String, val sharedFolderId: String, val syncFolderId: String,
    val maxStorageBytes: Long, val passwordManagerEnabled: Boolean,
)
data class Invite(val fromEmail: String, val accountUserId: String, val email: String)
data class StorageRequest(val email: String, val accountUserId: String)

private class UserRec(val id: String, val email: String, var password: String, val first: String, val last: String,
                      var twoFa: Boolean, val created: Long) {
    var code: String? = null
    val accts = mutableListOf<Acct>()
}

private class Acct(val id: String, val accountId: String, val user: UserRec, val type: String, val org: String?,
                   val maxBytes: Long, val pm: Boolean, val publicKey: String, val pem: String, val aesKey: ByteArray,
                   val encryptedKey: String, val token: String?, val clientSecret: String, val dataOwnerId: String,
                   val created: Long) {
    lateinit var rootId: String
    lateinit var sharedId: String
    lateinit var syncId: String
}

/** kind: root, shared, sync, normal, or view (a recipient's view of a folder shared with it). */
private class Folder(val id: String, var name: String, var parentId: String?, val owner: Acct, val kind: String,
                     val created: Long) {
    var updated = created
}

private class FileRec(val id: String, var name: String, var folderId: String, val owner: Acct, val created: Long) {
    var updated = created
    var tags: String? = null
    val versions = mutableListOf<Ver>()
}

private class Ver(val id: String, val file: FileRec, val index: Int, val size: Long, val checksum: String?,
                  val key: String, val created: Long) {
    var expected = maxOf(1L, (size + CHUNK_PLAIN_BYTES - 1) / CHUNK_PLAIN_BYTES).toInt()
    val chunks = sortedSetOf<Int>()
    fun received(): Int { var n = 0; while (n in chunks) n++; return n }
    fun status() = if (received() >= expected) "uploaded" else "initialized"
}

private class Share(val file: FileRec, val to: Acct, var key: String, var folderId: String)
private class FolderShare(val source: Folder, val to: Acct, val view: Folder)
private class Pw(val id: String, val owner: Acct, var domain: String, var account: String, var enc: String,
                 var notes: String?, val created: Long) {
    var updated = created
}
private class Session(val token: String, val user: UserRec, var acct: Acct) { var twoFaOk = false }

private class HttpError(val code: Int, message: String) : Exception(message)
private class Raw(val code: Int, val type: String, val text: String)
private class Route(val method: String, val pattern: List<String>, val auth: Boolean, val locked: Boolean,
                    val handler: (Req) -> Any?)

private class Req(val ex: HttpExchange, val query: Map<String, String>, val params: Map<String, String>) {
    var session: Session? = null
    var form: Map<String, String> = emptyMap()
    var body: String = ""
    val acct: Acct get() = session!!.acct
    fun p(name: String) = params.getValue(name)
    fun need(name: String) = form[name]?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "Missing field $name")
    fun json(): JsonObject = runCatching { JsonParser.parseString(body).asJsonObject }.getOrElse { throw HttpError(400, "Bad JSON") }
}

class StubServer(private val requestedPort: Int = 0, val keysDir: File? = null, seedFile: File? = null) {
    private val lock = Any()
    private val rnd = SecureRandom()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val users = LinkedHashMap<String, UserRec>()       // by lower-case email
    private val accts = LinkedHashMap<String, Acct>()          // by account user id
    private val folders = HashMap<String, Folder>()
    private val files = LinkedHashMap<String, FileRec>()
    private val versions = HashMap<String, Ver>()
    private val shares = mutableListOf<Share>()
    private val folderShares = mutableListOf<FolderShare>()
    private val passwords = mutableListOf<Pw>()
    private val sessions = HashMap<String, Session>()
    private val rixonSessions = HashMap<String, Acct>()
    private val forgot = mutableListOf<String>()
    private val invitesList = mutableListOf<Invite>()
    private val storageList = mutableListOf<StorageRequest>()
    private val routes = mutableListOf<Route>()
    private val chunkDir: Path = Files.createTempDirectory("stub-chunks")
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        loadSeed(seedFile ?: System.getProperty("stub.seed")?.let { File(it) } ?: File("stubs/seed.json"))
        defineRoutes()
    }

    // ---------------------------------------------------------------- public API for tests and main

    /** Actual bound port once started (the requested one before). */
    val port: Int get() = server?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://$HOST:$port/"
    val rixonUrl: String get() = baseUrl + "rixon/"
    val registerUrl: String get() = baseUrl + "register"

    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress(HOST, requestedPort), 0)
        executor = Executors.newFixedThreadPool(8)
        s.executor = executor
        s.createContext("/") { ex -> dispatch(ex) }
        s.start()
        server = s
        keysDir?.let { dir -> synchronized(lock) { accts.values.forEach { writeKey(dir, it) } } }
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        chunkDir.toFile().deleteRecursively()
    }

    /** email -> password of every user (seeded and registered). */
    fun logins(): Map<String, String> = synchronized(lock) { users.values.associate { it.email to it.password } }
    fun accounts(): List<AccountInfo> = synchronized(lock) { accts.values.map { info(it) } }
    fun account(email: String, type: String = "personal"): AccountInfo = accounts()
        .firstOrNull { it.email.equals(email, true) && it.type == type } ?: error("No $type account for $email")
    fun privateKeyPem(email: String, type: String = "personal"): String = account(email, type).privateKeyPem
    /** The 2FA code last made for this user (at login or resend), or null. */
    fun twoFaCode(email: String): String? = synchronized(lock) { users[email.lowercase()]?.code }
    val forgotPasswordEmails: List<String> get() = synchronized(lock) { forgot.toList() }
    val invites: List<Invite> get() = synchronized(lock) { invitesList.toList() }
    val storageRequests: List<StorageRequest> get() = synchronized(lock) { storageList.toList() }

    /** Text for the console: addresses, logins, key files and Rixon values of every account. */
    fun describe(): String = buildString {
        appendLine("Stand-in server: API ${baseUrl}  Rixon ${rixonUrl}  register page ${registerUrl}")
        appendLine("Logins:")
        synchronized(lock) { users.values.toList() }.forEach {
            appendLine("  ${it.email} / ${it.password}" + if (it.twoFa) "  (2FA on: the code is printed here at login)" else "")
        }
        appendLine("Accounts:")
        accounts().forEach { appendLine(accountLine(it)) }
    }

    private fun accountLine(a: AccountInfo) = "  ${a.email} ${a.type}${a.organizationName?.let { " ($it)" } ?: ""}" +
        " accountUserId=${a.accountUserId}" + (keysDir?.let { " key=${File(it, keyFileName(a.email, a.type)).path}" } ?: "") +
        "\n     rixon clientSecret=${a.clientSecret} dataOwnerId=${a.dataOwnerId} token=${a.token ?: "(none: key not tokenized)"}"

    private fun info(a: Acct) = AccountInfo(a.user.email, a.user.password, a.type, a.org, a.id, a.publicKey, a.pem,
        a.clientSecret, a.dataOwnerId, a.token, a.rootId, a.sharedId, a.syncId, a.maxBytes, a.pm)

    private fun keyFileName(email: String, type: String) = "$email-$type.pem"
    private fun writeKey(dir: File, a: Acct) {
        dir.mkdirs()
        File(dir, keyFileName(a.user.email, a.type)).writeText(a.pem)
    }

    // ---------------------------------------------------------------- seed, users, keys

    private fun loadSeed(file: File) {
        if (!file.isFile) error("Seed file not found: ${file.absolutePath} (set -Dstub.seed=PATH or run from the repo root)")
        val root = JsonParser.parseString(file.readText()).asJsonObject
        root.getAsJsonArray("users").forEach { el ->
            val u = el.asJsonObject
            val user = createUser(u.str("email")!!, u.str("password")!!, u.str("first_name") ?: "", u.str("last_name") ?: "",
                u.get("twoFa")?.asBoolean ?: false)
            u.getAsJsonArray("accounts").forEach { ae ->
                val a = ae.asJsonObject
                val acct = createAcct(user, a.str("type") ?: "personal", a.str("organizationName"),
                    a.get("maxStorageBytes")?.asLong ?: (1L shl 30), a.get("passwordManager")?.asBoolean ?: true,
                    a.get("tokenized")?.asBoolean ?: false)
                repeat(a.get("samplePasswords")?.asInt ?: 0) { i ->
                    val n = "%02d".format(i + 1)
                    passwords += Pw(uuid(), acct, "site$n.example.com", user.email, aesEncrypt(acct.aesKey, "secret-$n"),
                        if (i % 3 == 0) "sample note $n" else null, now() - 1000 + i)
                }
            }
        }
    }

    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString

    private fun createUser(email: String, password: String, first: String, last: String, twoFa: Boolean): UserRec {
        val u = UserRec(uuid(), email.trim(), password, first, last, twoFa, now())
        users[u.email.lowercase()] = u
        return u
    }

    private fun createAcct(u: UserRec, type: String, org: String?, maxBytes: Long, pm: Boolean, tokenized: Boolean): Acct {
        val kpg = KeyPairGenerator.getInstance("RSA")
        kpg.initialize(2048)
        val kp = kpg.generateKeyPair()
        val pem = "-----BEGIN PRIVATE KEY-----\n" + b64(kp.private.encoded).chunked(64).joinToString("\n") +
            "\n-----END PRIVATE KEY-----\n"
        val aes = ByteArray(32).also { rnd.nextBytes(it) }
        val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        rsa.init(Cipher.ENCRYPT_MODE, kp.public)
        val encryptedKey = b64(rsa.doFinal(b64(aes).toByteArray(UTF8)))
        val a = Acct(uuid(), uuid(), u, type, org, maxBytes, pm, b64(kp.public.encoded), pem, aes, encryptedKey,
            if (tokenized) "tok_" + hex(16) else null, "cs_" + hex(16), "do_" + hex(8), now())
        a.rootId = newFolder("Main Vault", null, a, "root").id
        a.sharedId = newFolder("Shared with Me", null, a, "shared").id
        a.syncId = newFolder("Desktop Sync", null, a, "sync").id
        u.accts += a
        accts[a.id] = a
        return a
    }

    private fun newFolder(name: String, parentId: String?, owner: Acct, kind: String): Folder =
        Folder(uuid(), name, parentId, owner, kind, now()).also { folders[it.id] = it }

    private fun aesEncrypt(key: ByteArray, text: String): String {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = ByteArray(12).also { rnd.nextBytes(it) }
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return b64(iv + c.doFinal(text.toByteArray(UTF8)))
    }

    private fun newCode(u: UserRec): String {
        val code = "%06d".format(rnd.nextInt(1_000_000))
        u.code = code
        println("[2FA] code for ${u.email}: $code   (stand-in for the email)")
        return code
    }

    private fun uuid() = UUID.randomUUID().toString()
    private fun hex(bytes: Int) = ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    private fun now() = System.currentTimeMillis() / 1000

    // ---------------------------------------------------------------- HTTP plumbing

    private fun on(method: String, pattern: String, auth: Boolean = true, locked: Boolean = true, h: (Req) -> Any?) {
        routes += Route(method, pattern.split('/'), auth, locked, h)
    }

    private fun decode(s: String) = URLDecoder.decode(s, UTF8)
    private fun parseForm(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { val i = it.indexOf('='); if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1)) }

    private fun match(p: List<String>, s: List<String>, out: MutableMap<String, String>): Boolean {
        if (p.size != s.size) return false
        out.clear()
        for (i in p.indices) {
            if (p[i].startsWith("{")) out[p[i].trim('{', '}')] = s[i] else if (p[i] != s[i]) return false
        }
        return true
    }

    private fun dispatch(ex: HttpExchange) {
        val method = ex.requestMethod.uppercase()
        val rawPath = ex.requestURI.rawPath ?: "/"
        val rawQuery = ex.requestURI.rawQuery
        var code = 500
        try {
            val seg = rawPath.split('/').filter { it.isNotEmpty() }.map { decode(it.replace("+", "%2B")) }
            val params = HashMap<String, String>()
            val route = routes.firstOrNull { it.method == method && match(it.pattern, seg, params) }
                ?: throw HttpError(404, "No route for $method $rawPath")
            val r = Req(ex, parseForm(rawQuery), HashMap(params))
            if (route.locked && (method == "POST" || method == "PUT")) {
                r.body = ex.requestBody.use { String(it.readBytes(), UTF8) }
                if (ex.requestHeaders.getFirst("Content-Type")?.contains("x-www-form-urlencoded") == true) r.form = parseForm(r.body)
            }
            if (route.auth) {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                r.session = synchronized(lock) { token?.let { sessions[it] } } ?: throw HttpError(401, "Not logged in")
            }
            val result = if (route.locked) synchronized(lock) { route.handler(r) } else route.handler(r)
            code = when (result) {
                null -> 200 // the handler answered itself
                is Raw -> { send(ex, result.code, result.type, result.text.toByteArray(UTF8)); result.code }
                else -> { send(ex, 200, "application/json; charset=utf-8", gson.toJson(result).toByteArray(UTF8)); 200 }
            }
        } catch (e: HttpError) {
            code = e.code
            runCatching { sendJson(ex, e.code, mapOf("isSuccess" to false, "error" to e.message)) }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { sendJson(ex, 500, mapOf("isSuccess" to false, "error" to (e.message ?: e.toString()))) }
        } finally {
            ex.close()
            val q = rawQuery?.let { "?" + it.replace(Regex("(^|&)(password=)[^&]*"), "$1$2***") } ?: ""
            println("$method $rawPath$q -> $code")
        }
    }

    private fun sendJson(ex: HttpExchange, code: Int, body: Any) =
        send(ex, code, "application/json; charset=utf-8", gson.toJson(body).toByteArray(UTF8))

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun ok(vararg kv: Pair<String, Any?>): Map<String, Any?> =
        linkedMapOf<String, Any?>("isSuccess" to true).apply { kv.forEach { put(it.first, it.second) } }

    private fun page(vararg kv: Pair<String, Any?>, page: Int = 0, hasMore: Boolean = false, total: Int = 1, per: Int = 10) =
        ok(*kv, "page" to page, "has_more" to hasMore, "total_pages" to total, "max_items_per_page" to per)

    // ---------------------------------------------------------------- JSON shapes (keys = client field names)

    private fun nameJson(u: UserRec) = mapOf("unique_id" to u.id, "first_name" to u.first, "last_name" to u.last)

    private fun userJson(u: UserRec) = mapOf("unique_id" to u.id, "created_time" to u.created, "updated_time" to u.created,
        "first_name" to u.first, "last_name" to u.last, "username" to u.email, "email" to u.email, "is_me" to true,
        "isEmailVerified" to true, "useTwoFa" to u.twoFa, "accounts" to u.accts.map { acctJson(it) })

    private fun used(a: Acct): Long = files.values.filter { it.owner === a }.sumOf { f -> f.versions.sumOf { it.size } }

    private fun acctJson(a: Acct, full: Boolean = true): Map<String, Any?> {
        val used = used(a)
        return mapOf("unique_id" to a.id, "created_time" to a.created, "updated_time" to a.created,
            "maxStorageBytes" to a.maxBytes, "storageBytesUsed" to used, "publicKey" to a.publicKey,
            "account" to mapOf("unique_id" to a.accountId, "created_time" to a.created, "type" to a.type,
                "organizationName" to a.org, "maxStorageBytes" to a.maxBytes, "usedStorageBytes" to used,
                "subscription_active" to true),
            "rootFolderId" to a.rootId, "sharedFolderId" to a.sharedId, "syncFolderId" to a.syncId, "isAdmin" to true,
            "first_name" to a.user.first, "last_name" to a.user.last, "email" to a.user.email,
            "passwordManagerEnabled" to a.pm,
            "encryptedKey" to a.encryptedKey.takeIf { full }, "tokenizedPrivateKey" to a.token.takeIf { full })
    }

    private fun extJson(a: Acct, folderForShare: String?) = mapOf("accountUserId" to a.id, "type" to a.type,
        "organizationName" to a.org, "publicKey" to a.publicKey, "first_name" to a.user.first,
        "last_name" to a.user.last, "email" to a.user.email, "folderForShare" to folderForShare)

    private fun fileItem(f: FileRec, shared: Boolean): Map<String, Any?> {
        val v = f.versions.last()
        return mapOf("unique_id" to f.id, "fileId" to f.id, "type" to if (shared) "sharedFile" else "file",
            "name" to f.name, "created_time" to f.created, "updated_time" to f.updated, "latestVersion" to v.index,
            "latestVersionId" to v.id, "latestVersionUploadStatus" to v.status(), "chunksReceived" to v.received(),
            "numchunks" to v.expected, "checksum" to v.checksum, "currentSizeBytes" to v.size, "tags" to f.tags,
            "user" to nameJson(f.owner.user))
    }

    private fun folderItem(d: Folder) = mapOf("unique_id" to d.id, "type" to if (d.kind == "view") "sharedFolder" else "folder",
        "name" to d.name, "created_time" to d.created, "updated_time" to d.updated, "user" to nameJson(d.owner.user))

    private fun folderJson(d: Folder): Map<String, Any?> {
        val items = folders.values.filter { it.parentId == d.id }.sortedBy { it.name.lowercase() }.map { folderItem(it) } +
            files.values.filter { it.folderId == d.id && it.owner === d.owner }.map { fileItem(it, false) } +
            shares.filter { it.folderId == d.id && it.to === d.owner }.distinctBy { it.file }.map { fileItem(it.file, true) }
        return mapOf("unique_id" to d.id, "name" to d.name, "parentId" to d.parentId, "created_time" to d.created,
            "updated_time" to d.updated, "isShared" to (d.kind == "view"),
            "isSharing" to folderShares.any { it.source === d }, "items" to items)
    }

    private fun verJson(v: Ver) = mapOf("unique_id" to v.id, "versionId" to v.id, "fileId" to v.file.id,
        "version" to v.index, "uploadStatus" to v.status(), "created_time" to v.created, "updated_time" to v.created,
        "user" to nameJson(v.file.owner.user))

    private fun fileJson(f: FileRec) = f.versions.last().let { v ->
        mapOf("unique_id" to f.id, "filename" to f.name, "created_time" to f.created, "updated_time" to f.updated,
            "latestVersion" to v.index, "latestVersionId" to v.id, "currentSizeBytes" to v.size,
            "latestVersionUploadStatus" to v.status(), "tags" to f.tags, "user" to nameJson(f.owner.user))
    }

    private fun pwJson(p: Pw) = mapOf("unique_id" to p.id, "created_time" to p.created, "updated_time" to p.updated,
        "domain" to p.domain, "account" to p.account, "encryptedPassword" to p.enc, "notes" to p.notes)

    // ---------------------------------------------------------------- access and deletion helpers

    private val special = setOf("root", "shared", "sync")

    private fun ownFolder(r: Req, id: String): Folder =
        folders[id]?.takeIf { it.owner === r.acct } ?: throw HttpError(404, "Folder not found")

    private fun ownFile(r: Req, id: String): FileRec =
        files[id]?.takeIf { it.owner === r.acct } ?: throw HttpError(404, "File not found")

    private fun sharesOf(f: FileRec, a: Acct) = shares.filter { it.file === f && it.to === a }

    private fun chunkPath(v: Ver, n: Int): Path = chunkDir.resolve("${v.id}.$n")

    private fun deleteFile(f: FileRec) {
        f.versions.forEach { v -> v.chunks.forEach { Files.deleteIfExists(chunkPath(v, it)) }; versions.remove(v.id) }
        shares.removeIf { it.file === f }
        files.remove(f.id)
    }

    private fun deleteFolderTree(d: Folder) {
        folders.values.filter { it.parentId == d.id }.forEach { deleteFolderTree(it) }
        files.values.filter { it.folderId == d.id && it.owner === d.owner }.forEach { deleteFile(it) }
        shares.removeIf { it.folderId == d.id }
        folderShares.filter { it.source === d }.forEach { deleteFolderTree(it.view) }
        folderShares.removeIf { it.source === d || it.view === d }
        folders.remove(d.id)
    }

    private fun pmAcct(r: Req): Acct = r.acct.takeIf { it.pm } ?: throw HttpError(403, "Password manager is not enabled")

    private fun pwPage(list: List<Pw>, pageNo: Int): Map<String, Any?> {
        val p = maxOf(pageNo, 0)
        val from = p * 10
        return page("passwordItems" to list.drop(from).take(10).map { pwJson(it) }, page = p,
            hasMore = list.size > from + 10, total = (list.size + 9) / 10)
    }

    // ---------------------------------------------------------------- routes

    private fun defineRoutes() {
        on("GET", "unauth/ping", auth = false) { ok() }

        on("GET", "auth/login", auth = false) { r ->
            val u = users[r.query["username"].orEmpty().trim().lowercase()]
            if (u == null || u.password != r.query["password"]) throw HttpError(401, "Wrong email or password")
            val s = Session("st_" + hex(24), u, u.accts.first())
            sessions[s.token] = s
            if (u.twoFa) newCode(u)
            ok("user" to userJson(u), "sessionToken" to s.token)
        }

        on("GET", "auth/forgotPassword", auth = false) { r ->
            val email = r.query["email"]?.trim().orEmpty()
            if (email.isEmpty()) throw HttpError(400, "Missing email")
            forgot += email
            println("[mail] password reset requested for $email" + if (users[email.lowercase()] == null) " (no such user)" else "")
            ok()
        }

        on("GET", "user/me") { r -> ok("user" to userJson(r.session!!.user), "sessionToken" to r.session!!.token) }

        on("GET", "user/twofa") { r ->
            val u = r.session!!.user
            val good = u.code != null && r.query["code"]?.trim() == u.code
            if (good) r.session!!.twoFaOk = true
            linkedMapOf("isSuccess" to good, "error" to if (good) null else "Invalid code")
        }

        on("PUT", "user/twofa/{how}") { r ->
            val how = r.p("how").toBooleanStrictOrNull() ?: throw HttpError(400, "Expected true or false")
            val u = r.session!!.user
            u.twoFa = how
            if (!how) u.code = null
            ok("user" to userJson(u), "sessionToken" to r.session!!.token)
        }

        on("GET", "user/resendtwofa") { r -> newCode(r.session!!.user); ok() }

        on("GET", "account/current") { r -> ok("accountUser" to acctJson(r.acct)) }

        on("POST", "account/current") { r ->
            val id = r.need("account_user_id")
            val a = r.session!!.user.accts.firstOrNull { it.id == id } ?: throw HttpError(403, "Not your account")
            r.session!!.acct = a
            ok("accountUser" to acctJson(a))
        }

        on("GET", "account/invite") { r ->
            val email = r.query["email"]?.trim().orEmpty()
            if (!email.contains('@')) throw HttpError(400, "Invalid email")
            invitesList += Invite(r.session!!.user.email, r.acct.id, email)
            println("[mail] ${r.session!!.user.email} invites $email")
            ok()
        }

        on("GET", "account/requestAdditionalStorage") { r ->
            storageList += StorageRequest(r.session!!.user.email, r.acct.id)
            println("[mail] ${r.session!!.user.email} (${r.acct.type}) requests additional storage")
            ok()
        }

        // ------------------------------------------------------------ files
        on("POST", "file/initUpload") { r ->
            val a = r.acct
            val prevId = r.form["previousVersionId"]?.takeIf { it.isNotBlank() }
            val size = r.form["filesize"]?.toLongOrNull()?.takeIf { it >= 0 } ?: throw HttpError(400, "Bad filesize")
            val prev = prevId?.let { versions[it]?.takeIf { v -> v.file.owner === a } ?: throw HttpError(404, "Previous version not found") }
            val key = r.form["encryptedKey"]?.takeIf { it.isNotBlank() } ?: prev?.file?.versions?.last()?.key
                ?: throw HttpError(400, "Missing field encryptedKey")
            if (prev == null) { ownFolder(r, r.need("folderId")); r.need("filename") }
            if (used(a) + size > a.maxBytes) {
                linkedMapOf("isSuccess" to false, "error" to "Storage limit exceeded")
            } else {
                val f = prev?.file ?: FileRec(uuid(), r.need("filename"), r.need("folderId"), a, now()).also { files[it.id] = it }
                val v = Ver(uuid(), f, f.versions.size, size, r.form["checksum"], key, now())
                f.versions += v
                f.updated = now()
                versions[v.id] = v
                ok("fileVersion" to verJson(v))
            }
        }

        val storeChunk: (Req, Int, Boolean) -> Any = { r, n, whole ->
            val v = synchronized(lock) { versions[r.p("vid")]?.takeIf { it.file.owner === r.acct } }
                ?: throw HttpError(404, "File version not found")
            if (!whole && n !in 0 until v.expected) throw HttpError(400, "Chunk $n out of range 0..${v.expected - 1}")
            val tmp = Files.createTempFile(chunkDir, "part", ".tmp")
            val len = r.ex.requestBody.use { Files.copy(it, tmp, REPLACE_EXISTING) }
            if (!whole && len > CHUNK_ENCRYPTED_BYTES) { Files.deleteIfExists(tmp); throw HttpError(413, "Chunk too large") }
            synchronized(lock) {
                if (versions[v.id] == null) { Files.deleteIfExists(tmp); throw HttpError(404, "File version not found") }
                if (whole) { v.chunks.forEach { Files.deleteIfExists(chunkPath(v, it)) }; v.chunks.clear(); v.expected = 1 }
                Files.move(tmp, chunkPath(v, n), REPLACE_EXISTING)
                v.chunks += n
                v.file.updated = now()
                ok("fileVersion" to verJson(v))
            }
        }
        on("POST", "file/upload/{vid}/chunk/{n}", locked = false) { r ->
            storeChunk(r, r.p("n").toIntOrNull() ?: throw HttpError(400, "Bad chunk number"), false)
        }
        on("POST", "file/upload/{vid}", locked = false) { r -> storeChunk(r, 0, true) }

        on("GET", "file/search") { r ->
            val q = r.query["query"].orEmpty().trim().lowercase()
            fun hit(f: FileRec) = q.isNotEmpty() && (f.name.lowercase().contains(q) ||
                f.tags?.split(',')?.any { it.trim().lowercase().contains(q) } == true)
            val found = files.values.filter { it.owner === r.acct && hit(it) }.map { fileItem(it, false) } +
                shares.filter { it.to === r.acct && hit(it.file) }.distinctBy { it.file }.map { fileItem(it.file, true) }
            page("files" to found, per = maxOf(found.size, 10))
        }

        on("GET", "file/{id}/versions") { r ->
            val f = files[r.p("id")]?.takeIf { it.owner === r.acct || sharesOf(it, r.acct).isNotEmpty() }
                ?: throw HttpError(404, "File not found")
            ok("versions" to f.versions.map { verJson(it) })
        }

        on("GET", "file/{id}/shares") { r ->
            val f = ownFile(r, r.p("id"))
            page("accounts" to shares.filter { it.file === f }.distinctBy { it.to }.map { extJson(it.to, it.folderId) })
        }

        on("GET", "file/{id}/{version}") { r ->
            val f = files[r.p("id")] ?: throw HttpError(404, "File not found")
            val sharedKey = if (f.owner === r.acct) null
                else sharesOf(f, r.acct).firstOrNull()?.key ?: throw HttpError(404, "File not found")
            val v = f.versions.getOrNull(r.p("version").toIntOrNull() ?: -1) ?: throw HttpError(404, "Version not found")
            ok("fileInfo" to mapOf("url" to "${baseUrl}download/${v.id}", "encryptedKey" to (sharedKey ?: v.key)))
        }

        on("PUT", "file/{id}/rename") { r ->
            val f = ownFile(r, r.p("id"))
            f.name = r.need("filename")
            f.updated = now()
            ok()
        }

        on("PUT", "file/{id}/move/{target}") { r ->
            val t = ownFolder(r, r.p("target"))
            val f = files[r.p("id")] ?: throw HttpError(404, "File not found")
            if (f.owner === r.acct) { f.folderId = t.id; f.updated = now() }
            else sharesOf(f, r.acct).firstOrNull()?.let { it.folderId = t.id } ?: throw HttpError(404, "File not found")
            ok()
        }

        on("PUT", "file/{id}/tags") { r ->
            val f = ownFile(r, r.p("id"))
            f.tags = r.form["tags"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.distinct()
                ?.joinToString(",")?.takeIf { it.isNotEmpty() }
            f.updated = now()
            ok("secureFile" to fileJson(f))
        }

        on("DELETE", "file/{id}") { r ->
            val f = files[r.p("id")] ?: throw HttpError(404, "File not found")
            when {
                f.owner === r.acct -> deleteFile(f)
                sharesOf(f, r.acct).isNotEmpty() -> shares.removeIf { it.file === f && it.to === r.acct }
                else -> throw HttpError(404, "File not found")
            }
            ok()
        }

        // ------------------------------------------------------------ folders
        on("GET", "folder/{id}/shares") { r ->
            val d = ownFolder(r, r.p("id"))
            page("accounts" to folderShares.filter { it.source === d }.map { extJson(it.to, it.view.id) })
        }

        on("GET", "folder/{id}") { r -> ok("secureFolder" to folderJson(ownFolder(r, r.p("id")))) }

        on("POST", "folder/{id}/{name}") { r ->
            val parent = ownFolder(r, r.p("id"))
            val name = r.p("name").trim().takeIf { it.isNotEmpty() } ?: throw HttpError(400, "Empty name")
            parent.updated = now()
            ok("secureFolder" to folderJson(newFolder(name, parent.id, r.acct, "normal")))
        }

        on("PUT", "folder/{id}/rename") { r ->
            val d = ownFolder(r, r.p("id"))
            if (d.kind in special) throw HttpError(400, "This folder cannot be renamed")
            d.name = r.need("name")
            d.updated = now()
            ok()
        }

        on("PUT", "folder/{id}/move/{target}") { r ->
            val d = ownFolder(r, r.p("id"))
            val t = ownFolder(r, r.p("target"))
            if (d.kind in special) throw HttpError(400, "This folder cannot be moved")
            var p: Folder? = t
            while (p != null) {
                if (p === d) throw HttpError(400, "Cannot move a folder into itself")
                p = p.parentId?.let { folders[it] }
            }
            d.parentId = t.id
            d.updated = now()
            ok()
        }

        on("DELETE", "folder/{id}") { r ->
            val d = ownFolder(r, r.p("id"))
            if (d.kind in special) throw HttpError(400, "This folder cannot be deleted")
            deleteFolderTree(d)
            ok()
        }

        // ------------------------------------------------------------ passwords
        on("GET", "passwords") { r ->
            val a = pmAcct(r)
            pwPage(passwords.filter { it.owner === a }, r.query["page"]?.toIntOrNull() ?: 0)
        }

        on("GET", "passwords/search") { r ->
            val a = pmAcct(r)
            val q = r.query["query"].orEmpty().trim().lowercase()
            pwPage(passwords.filter {
                it.owner === a && (it.domain.lowercase().contains(q) || it.account.lowercase().contains(q) ||
                    it.notes?.lowercase()?.contains(q) == true)
            }, r.query["page"]?.toIntOrNull() ?: 0)
        }

        on("POST", "passwords") { r ->
            val p = Pw(uuid(), pmAcct(r), r.need("domain"), r.need("account"), r.need("encryptedPassword"),
                r.form["notes"]?.takeIf { it.isNotEmpty() }, now())
            passwords += p
            ok("passwordItem" to pwJson(p))
        }

        on("PUT", "passwords/{id}") { r ->
            val a = pmAcct(r)
            val p = passwords.firstOrNull { it.id == r.p("id") && it.owner === a } ?: throw HttpError(404, "Password not found")
            p.domain = r.need("domain"); p.account = r.need("account"); p.enc = r.need("encryptedPassword")
            p.notes = r.form["notes"]?.takeIf { it.isNotEmpty() }
            p.updated = now()
            ok("passwordItem" to pwJson(p))
        }

        on("DELETE", "passwords/{id}") { r ->
            val a = pmAcct(r)
            if (!passwords.removeIf { it.id == r.p("id") && it.owner === a }) throw HttpError(404, "Password not found")
            ok()
        }

        // ------------------------------------------------------------ sharing
        on("GET", "share/search") { r ->
            val q = r.query["query"].orEmpty().trim().lowercase()
            val found = if (q.isEmpty()) emptyList() else users.values.filter { it.email.lowercase().contains(q) }.mapNotNull { u ->
                val accounts = u.accts.filter { it !== r.acct }.map { extJson(it, null) }
                if (accounts.isEmpty()) null
                else mapOf("first_name" to u.first, "last_name" to u.last, "email" to u.email, "accounts" to accounts)
            }
            ok("users" to found)
        }

        on("POST", "share/file/{id}") { r ->
            val f = files[r.p("id")]?.takeIf { it.owner === r.acct || sharesOf(it, r.acct).isNotEmpty() }
                ?: throw HttpError(404, "File not found")
            val to = accts[r.need("accountId")] ?: throw HttpError(404, "Account not found")
            if (to === f.owner) throw HttpError(400, "The owner already has this file")
            val key = r.need("encryptedKey")
            val destId = r.form["destinationFolderId"]?.takeIf { it.isNotBlank() }
            val dest = if (destId == null) folders.getValue(to.sharedId)
                else folders[destId]?.takeIf { it.owner === to } ?: throw HttpError(400, "Destination is not a folder of the recipient")
            val existing = shares.firstOrNull { it.file === f && it.to === to && it.folderId == dest.id }
            if (existing != null) existing.key = key else shares += Share(f, to, key, dest.id)
            ok()
        }

        on("POST", "share/folder/{id}") { r ->
            val d = ownFolder(r, r.p("id"))
            if (d.kind != "normal") throw HttpError(400, "This folder cannot be shared")
            val to = accts[r.need("accountId")] ?: throw HttpError(404, "Account not found")
            if (to === r.acct) throw HttpError(400, "Cannot share with yourself")
            val fs = folderShares.firstOrNull { it.source === d && it.to === to }
                ?: FolderShare(d, to, newFolder(d.name, to.sharedId, to, "view"), ).also { folderShares += it }
            ok("folderId" to fs.view.id, "files" to files.values.filter { it.folderId == d.id && it.owner === d.owner }.map { fileJson(it) },
                "accountUser" to acctJson(to, full = false))
        }

        on("POST", "unshare/file/{id}") { r ->
            val f = files[r.p("id")] ?: throw HttpError(404, "File not found")
            val target = r.form["accountId"]?.takeIf { it.isNotBlank() }
            when {
                f.owner === r.acct -> shares.removeIf { it.file === f && (target == null || it.to.id == target) }
                sharesOf(f, r.acct).isNotEmpty() -> shares.removeIf { it.file === f && it.to === r.acct }
                else -> throw HttpError(404, "File not found")
            }
            ok()
        }

        on("POST", "unshare/folder/{id}") { r ->
            val d = ownFolder(r, r.p("id"))
            val target = r.form["accountId"]?.takeIf { it.isNotBlank() }
            val gone = if (d.kind == "view") folderShares.filter { it.view === d }
                else folderShares.filter { it.source === d && (target == null || it.to.id == target) }
            gone.forEach { deleteFolderTree(it.view) }
            ok()
        }

        // ------------------------------------------------------------ download (plain GET, no auth)
        on("GET", "download/{vid}", auth = false, locked = false) { r ->
            val paths = synchronized(lock) {
                val v = versions[r.p("vid")] ?: throw HttpError(404, "Not found")
                (0 until v.received()).map { chunkPath(v, it) }
            }
            val total = paths.sumOf { Files.size(it) }
            r.ex.responseHeaders.set("Content-Type", "application/octet-stream")
            r.ex.sendResponseHeaders(200, if (total == 0L) -1 else total)
            if (total > 0) r.ex.responseBody.use { out -> paths.forEach { Files.copy(it, out) } }
            null
        }

        // ------------------------------------------------------------ Rixon
        on("POST", "rixon/api/services/evtservice/createsession", auth = false) { r ->
            val o = r.json()
            val a = accts.values.firstOrNull { it.clientSecret == o.str("clientSecret") && it.dataOwnerId == o.str("dataOwnerId") }
                ?: throw HttpError(401, "Unknown client secret or data owner")
            val t = "rx_" + hex(24)
            rixonSessions[t] = a
            mapOf("SessionToken" to t)
        }

        on("POST", "rixon/api/services/evtservice/detokenize", auth = false) { r ->
            val o = r.json()
            val a = rixonSessions[o.str("sessionToken")] ?: throw HttpError(401, "Invalid session")
            if (o.str("tokenName") != "privateKey" || a.token == null || o.str("tokenValue") != a.token)
                throw HttpError(404, "Token not found")
            mapOf("Value" to a.pem)
        }

        // ------------------------------------------------------------ registration page
        on("GET", "register", auth = false) { Raw(200, "text/html; charset=utf-8", registerPage(null)) }

        on("POST", "register", auth = false) { r ->
            val email = r.form["email"]?.trim().orEmpty()
            val password = r.form["password"].orEmpty()
            val first = r.form["first_name"]?.trim().orEmpty()
            val last = r.form["last_name"]?.trim().orEmpty()
            val problem = when {
                !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> "Please enter a valid email."
                password.length < 6 -> "The password needs at least 6 characters."
                first.isEmpty() || last.isEmpty() -> "Please enter your first and last name."
                users.containsKey(email.lowercase()) -> "This email is already registered."
                else -> null
            }
            if (problem != null) Raw(400, "text/html; charset=utf-8", registerPage(problem))
            else {
                val a = createAcct(createUser(email, password, first, last, false), "personal", null, 1L shl 30, true, true)
                keysDir?.let { writeKey(it, a) }
                println("[register] new user\n" + accountLine(info(a)))
                Raw(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><h2>Account created</h2>" +
                    "<p>${esc(email)} can now log in.</p></body></html>")
            }
        }
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun registerPage(error: String?) = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Register</title></head>
<body style="font-family:sans-serif;max-width:24em;margin:2em auto">
<h2>Create an account</h2>${error?.let { "\n<p style=\"color:#b00\">${esc(it)}</p>" } ?: ""}
<form method="post" action="/register">
<p><label>Email<br><input type="email" name="email" required></label></p>
<p><label>Password<br><input type="password" name="password" required minlength="6"></label></p>
<p><label>First name<br><input name="first_name" required></label></p>
<p><label>Last name<br><input name="last_name" required></label></p>
<p><button type="submit">Register</button></p>
</form></body></html>
"""
}

/** Starts the stand-in server: args[0] = port (default 8080), args[1] = folder for the private key PEMs (default "keys"). */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val keys = File(args.getOrNull(1) ?: "keys")
    val server = StubServer(port, keys).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println(server.describe())
    println("Private keys written to ${keys.absolutePath}. Press Ctrl+C to stop.")
    CountDownLatch(1).await()
}
