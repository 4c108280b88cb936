package ai.quanerel.multiplatform.common.util

import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings
import java.io.File
import java.security.MessageDigest
import java.util.prefs.Preferences

/**
 * The app's settings. Server addresses come from Java system properties, with defaults on this
 * machine; the rest is kept in a java.util.prefs node (the property "settingsNode" names another).
 */
object Config {

    val settings: Settings = PreferencesSettings(
        Preferences.userRoot().node(System.getProperty("settingsNode", "ai/quanerel/desktop"))
    )

    val apiUrl: String = System.getProperty("apiUrl", "http://localhost:8080/")
    val rixonUrl: String = System.getProperty("rixonUrl", "http://localhost:8080/rixon/")
    val rixonApiKey: String = System.getProperty("rixonApiKey", "local-rixon-api-key")
    val rixonPolicyPassword: String = System.getProperty("rixonPolicyPassword", "local-rixon-policy")
    val registerUrl: String = System.getProperty("registerUrl", "http://localhost:8080/register")

    const val privateKeyKey = "private_key"

    var syncEnabled: Boolean
        get() = settings.getBoolean("sync_enabled", false)
        set(value) = settings.putBoolean("sync_enabled", value)

    var syncDir: String?
        get() = settings.getStringOrNull("sync_dir")
        set(value) = if (value == null) settings.remove("sync_dir") else settings.putString("sync_dir", value)

    var downloadDir: String
        get() = settings.getString("download_dir", File(System.getProperty("user.home"), "Downloads").path)
        set(value) = settings.putString("download_dir", value)

    fun humanReadableByteCountBin(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < 6) {
            value /= 1024
            unit++
        }
        return String.format("%.1f %ciB", value, " KMGTPE"[unit])
    }

    fun humanReadableByteRatio(done: Long, total: Long): String =
        "${humanReadableByteCountBin(done)} of ${humanReadableByteCountBin(total)}"

    /**
     * A path in the download directory that does not exist yet: "name", else "name (1)", ...
     */
    fun getDownloadDirUniqueName(name: String): File {
        val dir = File(downloadDir)
        dir.mkdirs()
        val safeName = File(name).name
        val base = safeName.substringBeforeLast('.')
        val extension = if (safeName.contains('.')) "." + safeName.substringAfterLast('.') else ""
        var file = File(dir, safeName)
        var count = 1
        while (file.exists()) {
            file = File(dir, "$base ($count)$extension")
            count++
        }
        return file
    }

    fun calculateChecksum(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            var read = input.read(buffer)
            while (read > 0) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun isValidEmail(email: String): Boolean =
        Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$").matches(email)
}
