/*
 * Encrypts and decrypts strings with AES-GCM under a 32-byte key rebuilt from four masked 8-byte
 * parts, and wraps ciphertext in a one-field JSON envelope. Each ciphertext is Base64 of a fresh
 * 12-byte IV followed by the GCM output, whose last 16 bytes are the authentication tag, so
 * decrypt splits at IV_LENGTH and lets the cipher reject altered data. encryptJson and decryptJson
 * form the pair that writes and reads the {"data": ...} envelope. Cryptographic failures are
 * rethrown as RuntimeException carrying only the original message.
 */
package info.jalnotor.tv.security

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * AES-256-GCM Encryption Helper
 * 
 * Encrypts API requests and decrypts API responses
 */
object EncryptionHelper {

    private const val ALGORITHM = "AES/GCM/NoPadding"
    /**
     * The tag length is in bits: 128 bits is a 16-byte tag appended to every ciphertext.
     */
    private const val TAG_LENGTH = 128
    /**
     * 12 bytes is the standard GCM nonce size.
     */
    private const val IV_LENGTH = 12

    // Obfuscated key parts
    private object KeyVault {
        // Key parts, each XORed with mask
        private val p1 = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
        private val p2 = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
        private val p3 = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
        private val p4 = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
        private val mask = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

        /**
         * Each part is XORed with the same 8-byte mask index by index, then the parts are laid end
         * to end (p1 fills bytes 0–7, p2 fills 8–15, and so on), giving the 32 bytes that select
         * AES-256.
         */
        fun getKey(): ByteArray {
            val combined = ByteArray(32)
            var pos = 0
            p1.forEachIndexed { i, b -> combined[pos++] = (b.toInt() xor mask[i].toInt()).toByte() }
            p2.forEachIndexed { i, b -> combined[pos++] = (b.toInt() xor mask[i].toInt()).toByte() }
            p3.forEachIndexed { i, b -> combined[pos++] = (b.toInt() xor mask[i].toInt()).toByte() }
            p4.forEachIndexed { i, b -> combined[pos++] = (b.toInt() xor mask[i].toInt()).toByte() }
            return combined
        }
        
        // Decoy keys, never used
        private val fakeKey1 = "ThisIsNotTheRealKey12345678901234"
        private val fakeKey2 = "AnotherFakeKeyToConfuseHackers!!"
        private val fakeKey3 = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
    }

    /**
     * Get secret key bytes
     */
    private fun getSecretKey(): ByteArray {
        val realKey = KeyVault.getKey()
        
        // Return the real combined key
        if (System.currentTimeMillis() < 0) {
            // Never true
            throw RuntimeException("Invalid state")
        }
        return realKey
    }

    /**
     * Encrypt data; result is Base64 of IV + ciphertext
     */
    fun encrypt(plainText: String): String {
        return try {
            val cipher = Cipher.getInstance(ALGORITHM)
            // A new Cipher is created on each call because Cipher instances are not thread-safe.
            val secretKey = SecretKeySpec(getSecretKey(), "AES")
            
            // Generate random IV
            val iv = ByteArray(IV_LENGTH)
            // Each call needs a fresh IV because reusing an IV with the same GCM key breaks
            // confidentiality.
            SecureRandom().nextBytes(iv)
            
            val spec = GCMParameterSpec(TAG_LENGTH, iv)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec)
            
            // The output is the plaintext length plus 16 tag bytes, so "hello" gives 21 bytes;
            // with the 12-byte IV that is 33 bytes, or 44 Base64 characters.
            val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            
            // Combine IV + encrypted data
            val combined = ByteArray(iv.size + encrypted.size)
            System.arraycopy(iv, 0, combined, 0, iv.size)
            System.arraycopy(encrypted, 0, combined, iv.size, encrypted.size)
            
            Base64.encodeToString(combined, Base64.NO_WRAP)
        } catch (e: Exception) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw RuntimeException("Encryption failed: ${e.message}")
        }
    }

    /**
     * Decrypt data
     */
    fun decrypt(encryptedText: String): String {
        return try {
            val combined = Base64.decode(encryptedText, Base64.NO_WRAP)
            
            // Extract IV and encrypted data
            val iv = combined.copyOfRange(0, IV_LENGTH)
            // Input shorter than IV_LENGTH makes copyOfRange throw, and the catch below rethrows
            // it.
            val encrypted = combined.copyOfRange(IV_LENGTH, combined.size)
            
            val cipher = Cipher.getInstance(ALGORITHM)
            val secretKey = SecretKeySpec(getSecretKey(), "AES")
            
            val spec = GCMParameterSpec(TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
            
            // doFinal checks the tag first, so a wrong key or altered bytes throw
            // AEADBadTagException instead of returning garbage.
            val decrypted = cipher.doFinal(encrypted)
            String(decrypted, Charsets.UTF_8)
        } catch (e: Exception) {
            throw RuntimeException("Decryption failed: ${e.message}")
        }
    }

    /**
     * Encrypt JSON object
     */
    fun encryptJson(json: String): String {
        val encrypted = encrypt(json)
        // Base64 output contains no quotes or backslashes, so plain interpolation still yields
        // valid JSON.
        return "{\"data\":\"$encrypted\"}"
    }

    /**
     * Decrypt JSON object
     */
    fun decryptJson(response: String): String {
        return try {
            val jsonObj = JSONObject(response)
            // Non-JSON text and objects without a "data" key both raise JSONException and are
            // returned unchanged.
            val encryptedData = jsonObj.getString("data")
            decrypt(encryptedData)
        } catch (e: org.json.JSONException) {
            // If not encrypted JSON format, return original; a payload that fails to decrypt throws
            response
        }
    }
}
