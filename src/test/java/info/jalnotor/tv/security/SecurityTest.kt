package info.jalnotor.tv.security

import info.jalnotor.tv.StandIn
import info.jalnotor.tv.data.api.RetrofitClient
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    private val server = StandIn.server

    @Test
    fun apiTrafficGoesOutEncryptedAndSigned() = runBlocking {
        val before = server.heartbeats["cinema_one"]?.get() ?: 0
        RetrofitClient.apiService.sendHeartbeat(mapOf("channel" to "cinema_one"))
        assertTrue(server.requests.contains("POST /api/heartbeat encrypted"))
        assertEquals(before + 1, server.heartbeats["cinema_one"]?.get())
        // The stand-in encrypts every answer: the app reads it decrypted.
        assertEquals(12, RetrofitClient.apiService.getChannels().channels.size)
    }

    @Test
    fun unsignedOrReplayedRequestsAreRefused() {
        val url = server.baseUrl + "api/channels"
        val client = OkHttpClient()
        assertEquals(401, client.newCall(Request.Builder().url(url).build()).execute().code)
        val token = ApiKeyManager.generateRequestToken("/api/channels")
        val signed = Request.Builder().url(url)
            .header("X-Signature", token.signature)
            .header("X-Timestamp", token.timestamp.toString())
            .header("X-Nonce", token.nonce)
            .build()
        assertEquals(200, client.newCall(signed).execute().code)
        assertEquals(401, client.newCall(signed).execute().code)
        val other = ApiKeyManager.generateRequestToken("/api/version")
        assertEquals(401, client.newCall(signed.newBuilder().header("X-Signature", other.signature).build()).execute().code)
    }

    @Test
    fun interceptorEncryptsBodiesAndPassesPlainAnswersThrough() {
        MockWebServer().use { web ->
            web.enqueue(MockResponse().setBody("""{"success":true,"categories":["News"]}"""))
            web.enqueue(MockResponse().setBody(EncryptionHelper.encryptJson("""{"ok":1}""")))
            val client = OkHttpClient.Builder().addInterceptor(EncryptionInterceptor()).build()
            val post = Request.Builder().url(web.url("/x")).post("""{"a":"b"}""".toRequestBody()).build()

            assertEquals("""{"success":true,"categories":["News"]}""", client.newCall(post).execute().body!!.string())
            val sent = web.takeRequest()
            assertEquals("true", sent.getHeader("X-Encrypted"))
            assertEquals("""{"a":"b"}""", EncryptionHelper.decryptJson(sent.body.readUtf8()))

            assertEquals("""{"ok":1}""", client.newCall(Request.Builder().url(web.url("/y")).build()).execute().body!!.string())

            // An answer whose payload does not decrypt fails the call instead of passing as plain text.
            web.enqueue(MockResponse().setBody("""{"data":"x"}"""))
            assertThrows(IOException::class.java) {
                client.newCall(Request.Builder().url(web.url("/z")).build()).execute().body!!.string()
            }
        }
    }

    @Test
    fun apiKeyManagerEncryptionRoundTrips() {
        val encrypted = ApiKeyManager.encrypt("channel=jal_news")
        assertNotEquals("channel=jal_news", encrypted)
        assertEquals("channel=jal_news", ApiKeyManager.decrypt(encrypted))
        assertNotEquals(encrypted, ApiKeyManager.encrypt("channel=jal_news"))
    }
}
