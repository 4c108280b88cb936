/*
 * Converts between the account's RSA keys and the AES keys they wrap. storePrivateKey checks a PEM
 * before saving it, and decryptAesKey reads that saved key back on every call, so a key must be
 * stored before anything is decrypted. encryptAesKey returns raw ciphertext bytes while
 * decryptAesKey expects its ciphertext as Base64, so callers encode between the two.
 */
package ai.quanerel.multiplatform.common.fileoperations

import ai.quanerel.multiplatform.common.util.Config
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher

/**
 * The account's RSA keys. The private key is a PKCS#8 PEM kept in Config.settings under
 * Config.privateKeyKey; a public key is Base64 of its X.509 DER.
 */
object KeyManager {

    private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"

    fun hasPrivateKey(): Boolean = Config.settings.getStringOrNull(Config.privateKeyKey) != null

    /**
     * Throws when the text is not a PEM private key.
     */
    fun parsePrivateKey(pem: String): PrivateKey {
        val body = pem.replace(Regex("-----(BEGIN|END) PRIVATE KEY-----"), "").replace(Regex("\\s"), "")
        return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)))
    }

    fun storePrivateKey(pem: String) {
        // Parsing comes first, so text that fails throws before anything is saved and any earlier
        // key stays in place.
        parsePrivateKey(pem)
        Config.settings.putString(Config.privateKeyKey, pem.trim())
    }

    fun decryptAesKey(encryptedKey: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, parsePrivateKey(Config.settings.getString(Config.privateKeyKey, "")))
        return String(cipher.doFinal(Base64.getDecoder().decode(encryptedKey)), Charsets.UTF_8)
    }

    fun encryptAesKey(aesKeyBase64: String, publicKey: String): ByteArray {
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher.doFinal(aesKeyBase64.toByteArray(Charsets.UTF_8))
    }
}
