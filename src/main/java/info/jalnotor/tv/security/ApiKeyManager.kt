/*
 * Builds a secret by XORing a stored byte array with a repeating key, then uses it as the
 * HMAC-SHA256 key for request signatures and, cut or zero-padded to 16 bytes, as an AES-128 key
 * for CBC encryption. generateRequestToken builds "endpoint|sorted params|nonce", and signRequest
 * appends the timestamp before signing, so a verifier must rebuild that exact string from the
 * token's fields. Every public call derives the secret again; nothing is cached.
 */
package info.jalnotor.tv.security

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * API Key Manager
 * 
 * Layers:
 * 1. XOR encoding
 * 2. HMAC signing
 * 3. AES encryption
 * 4. Time-based token
 */
object ApiKeyManager {

    /**
     * Fields sent with a request so the receiver can recompute the signature; timestamp is whole
     * seconds since the epoch.
     */
    data class RequestToken(
        val signature: String,
        val timestamp: Long,
        val nonce: String
    )

    // Layer 1: XOR encoded secret
    private val ENCODED_SECRET = byteArrayOf(
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    )

    private val XOR_KEY = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

    /**
     * Get real API secret from encoded parts
     */
    fun getApiSecret(): String {
        val decoded = ByteArray(ENCODED_SECRET.size)
        for (i in ENCODED_SECRET.indices) {
            // The key index wraps by modulo, so a shorter key repeats; with a 4-byte key, index 5
            // uses key index 1.
            decoded[i] = (ENCODED_SECRET[i].toInt() xor XOR_KEY[i % XOR_KEY.size].toInt()).toByte()
        }
        /**
         * Bytes that are not valid UTF-8 become replacement characters, which changes the key
         * bytes that signRequest and encrypt derive from this string.
         */
        return String(decoded, Charsets.UTF_8)
    }

    /**
     * Layer 2: Generate HMAC-SHA256 signature of "data|timestamp"
     */
    fun signRequest(data: String, timestamp: Long): String {
        val apiSecret = getApiSecret()
        val message = "$data|$timestamp"
        val secret = SecretKeySpec(apiSecret.toByteArray(), "HmacSHA256")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(secret)
        return Base64.encodeToString(mac.doFinal(message.toByteArray()), Base64.NO_WRAP)
    }

    /**
     * Generate signed request token
     */
    fun generateRequestToken(endpoint: String, params: Map<String, String> = emptyMap()): RequestToken {
        // Integer division drops the milliseconds, so 1700000000999 ms becomes 1700000000.
        val timestamp = System.currentTimeMillis() / 1000
        val nonce = generateNonce()
        val dataToSign = buildString {
            append(endpoint)
            append("|")
            // Sorting by key makes the signature independent of map order, so {b=2, a=1} gives
            // "a=1&b=2"; an empty map leaves an empty segment, giving "endpoint||nonce".
            append(params.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" })
            append("|")
            append(nonce)
        }
        val signature = signRequest(dataToSign, timestamp)
        return RequestToken(signature = signature, timestamp = timestamp, nonce = nonce)
    }

    /**
     * Generate random nonce
     */
    private fun generateNonce(): String {
        val bytes = ByteArray(16)
        java.security.SecureRandom().nextBytes(bytes)
        // 16 bytes encode to 24 Base64 characters including "==" padding; NO_WRAP only removes
        // line breaks.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Layer 3: Encrypt data with AES-CBC; result is Base64 of a random IV + ciphertext
     */
    fun encrypt(data: String): String {
        val apiSecret = getApiSecret()
        // copyOf(16) truncates a longer secret or appends zero bytes to a shorter one, so a
        // 10-byte secret gains 6 zero bytes and AES always gets 128 bits.
        val keyBytes = apiSecret.toByteArray(Charsets.UTF_8).copyOf(16)
        val secretKey = SecretKeySpec(keyBytes, "AES")
        val iv = ByteArray(16)
        java.security.SecureRandom().nextBytes(iv)
        val ivSpec = IvParameterSpec(iv)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        // The IV goes in front so decrypt can take the first 16 bytes back as the IV.
        return Base64.encodeToString(iv + cipher.doFinal(data.toByteArray()), Base64.NO_WRAP)
    }

    /**
     * Decrypt data
     */
    fun decrypt(encryptedData: String): String {
        val apiSecret = getApiSecret()
        val keyBytes = apiSecret.toByteArray(Charsets.UTF_8).copyOf(16)
        val secretKey = SecretKeySpec(keyBytes, "AES")
        val combined = Base64.decode(encryptedData, Base64.NO_WRAP)
        // The first 16 decoded bytes are the IV and the rest is ciphertext; input shorter than 16
        // bytes makes this throw.
        val ivSpec = IvParameterSpec(combined, 0, 16)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
        return String(cipher.doFinal(combined, 16, combined.size - 16))
    }
}
