/*
 * Rewrites every outgoing request that has a body into EncryptionHelper's encrypted JSON envelope,
 * marks it with an X-Encrypted header, and unwraps envelope responses to plaintext. The shared
 * encryptionEnabled flag is checked separately before sending and after receiving, so changing it
 * mid-call can encrypt a request without decrypting its response. Request failures fall back to
 * the original request. Response failures surface as IOException because the body stream has
 * already been consumed.
 */
package info.jalnotor.tv.security

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

/**
 * OkHttp Interceptor for AES Encryption
 * 
 * Automatically encrypts/decrypts API communication
 * and marks encrypted requests with the X-Encrypted header
 */
class EncryptionInterceptor : Interceptor {

    companion object {
        private const val TAG = "EncryptionInterceptor"
        /**
         * The encrypted body is always labelled JSON, whatever the original content type was.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        
        // Set to true to enable encryption
        var encryptionEnabled = true
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        
        // Encrypt request body if present
        val encryptedRequest = if (encryptionEnabled && originalRequest.body != null) {
            encryptRequest(originalRequest)
        } else {
            originalRequest
        }

        // Send request
        val response = chain.proceed(encryptedRequest)

        // Decrypt response body if present
        return if (encryptionEnabled && response.body != null) {
            decryptResponse(response)
        } else {
            response
        }
    }

    private fun encryptRequest(request: Request): Request {
        return try {
            val body = request.body ?: return request
            val buffer = Buffer()
            body.writeTo(buffer)
            val originalBody = buffer.readUtf8()
            
            // A blank body is sent unchanged and without the X-Encrypted header.
            if (originalBody.isNullOrBlank()) return request

            val encryptedBody = EncryptionHelper.encryptJson(originalBody)
            
            android.util.Log.d(TAG, "Request encrypted: ${originalBody.length} chars -> ${encryptedBody.length} chars")
            
            request.newBuilder()
                .method(request.method, encryptedBody.toRequestBody(JSON_MEDIA_TYPE))
                .header("X-Encrypted", "true")
                .build()
        } catch (e: Exception) {
            // On failure the original plaintext request goes out without the header.
            android.util.Log.e(TAG, "Failed to encrypt request: ${e.message}")
            request
        }
    }

    private fun decryptResponse(response: Response): Response {
        return try {
            val body = response.body ?: return response
            // string() reads and closes the whole body, so both branches below must build a new
            // body from the text.
            val originalBody = body.string()
            
            // Check if response is encrypted
            if (originalBody.contains("\"data\"")) {
                val decryptedBody = EncryptionHelper.decryptJson(originalBody)
                
                android.util.Log.d(TAG, "Response decrypted: ${originalBody.length} chars -> ${decryptedBody.length} chars")
                
                response.newBuilder()
                    .body(decryptedBody.toResponseBody(body.contentType()))
                    .build()
            } else {
                // Response not encrypted, return as-is
                response.newBuilder()
                    .body(originalBody.toResponseBody(body.contentType()))
                    .build()
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to decrypt response: ${e.message}")
            // The body is already read, so the failure goes to the caller instead of the response.
            throw java.io.IOException("Failed to decrypt response: ${e.message}", e)
        }
    }
}
