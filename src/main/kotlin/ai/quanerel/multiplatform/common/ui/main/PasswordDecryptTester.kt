/*
 * Decrypts each password item of a response with the account's key and prints only lengths and
 * sizes. For every item, KeyManager unwraps the account's encrypted key, which is Base64-decoded
 * into AES key bytes and used for AES-GCM over the item's Base64 password.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.multiplatform.common.fileoperations.KeyManager
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.server.ktor.response.PasswordItemsResponse
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object PasswordDecryptTester: (PasswordItemsResponse?)->Unit {
  override fun invoke(passwordItemsResponse: PasswordItemsResponse?) {
    // A null response throws here, and with no account user loaded each item is skipped.
    passwordItemsResponse!!.passwordItems.forEach { item ->
      LoginManager.accountUser?.let {

        println("### ENCRYPTED KEY 1 length ===>${it.encryptedKey!!.length}<===")



        val decryptedAesKeyBase64 = KeyManager.decryptAesKey(it.encryptedKey!!)

        println("### DECRYPTED KEY 1 length ===>${decryptedAesKeyBase64.length}<===")



        val aesKeyBytes = Base64.getDecoder().decode(decryptedAesKeyBase64)

        println("### AES KEY BYTES size ===>${aesKeyBytes.size}<===")

        val aesKeySpec = SecretKeySpec(aesKeyBytes, "AES")



        println("### ENCRYPTED PASS length ===>${item.encryptedPassword!!.length}<===")

        val decodedBytes = Base64.getDecoder().decode(item.encryptedPassword!!)

        println("### DECODED PASS BYTES size ===>${decodedBytes.size}<===")


        println("### DECRYPTED PASS size ===>${decodedBytes.size}<===")

        // Extracting IV (first 12 bytes)
        val ivLength = 12
        // The decoded layout is a 12-byte IV, then ciphertext with the 128-bit tag at its end; for
        // 40 decoded bytes, 28 go to doFinal and 12 plaintext bytes come out.
        val iv = GCMParameterSpec(128, decodedBytes, 0, ivLength)



        // Initializing the cipher for decryption
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, aesKeySpec, iv)

        // Decrypting the ciphertext (remaining part after IV)
        val ciphertext = decodedBytes.copyOfRange(ivLength, decodedBytes.size)
        // This throws if the tag does not match, as with a wrong key.
        val plaintext = cipher.doFinal(ciphertext)

        // Convert the decrypted plaintext bytes to string
        val decryptedText = String(plaintext, Charsets.UTF_8)

        println("@@@ DECRYPTED PASS length -->${decryptedText.length}")

      }
    }

  }
}
