/*
 * Stand-in for the app's API server (the real one is not here), used by the tests and the start
 * command. Written from the app's own calls: it serves the channel list, the categories, a stream
 * URL per channel, the latest-version info and its APK from channels.json beside this file; every
 * channel's media is a tone and every logo a solid picture that it makes itself; it records the
 * heartbeats it receives. It checks request signatures with the app's ApiKeyManager (401 when
 * wrong) and reads and writes encrypted bodies with the app's EncryptionHelper. It listens on
 * 127.0.0.1 only.
 */
package info.jalnotor.tv.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import info.jalnotor.tv.security.ApiKeyManager
import info.jalnotor.tv.security.EncryptionHelper
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class StubServer(dataFile: File = File("stubs/channels.json")) {

    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    val channels: List<JsonObject> = data.getAsJsonArray("channels").map { it.asJsonObject }
    val latestVersion: JsonObject = data.getAsJsonObject("latestVersion")

    /** Heartbeats received, per channel. */
    val heartbeats = ConcurrentHashMap<String, AtomicInteger>()

    /** Every request as "METHOD path", with " encrypted" when its body came encrypted. */
    val requests = CopyOnWriteArrayList<String>()

    /** How long, in ms, the answer to a channel's stream request is held back, per channel. */
    val streamDelays = ConcurrentHashMap<String, Long>()

    private val seenNonces = ConcurrentHashMap.newKeySet<String>()
    private lateinit var server: HttpServer

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(port: Int = 0): StubServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val encrypted = exchange.requestHeaders.getFirst("X-Encrypted") == "true"
        requests += "${exchange.requestMethod} $path" + if (encrypted) " encrypted" else ""
        val name = path.substringAfterLast('/').substringBeforeLast('.')
        val channel = channels.find { it["streamName"].asString == name }
        if (path.startsWith("/api/stream/")) streamDelays[name]?.let { Thread.sleep(it) }
        when {
            path.startsWith("/api/") && !signatureValid(exchange, path) ->
                send(exchange, 401, "text/plain", "Invalid signature".toByteArray())
            path == "/api/channels" -> sendJson(exchange, JsonObject().apply {
                addProperty("success", true)
                add("channels", JsonArray().apply { channels.forEach { add(withAbsoluteLogo(it)) } })
            })
            path == "/api/categories" -> sendJson(exchange, JsonObject().apply {
                addProperty("success", true)
                add("categories", JsonArray().apply {
                    channels.map { it["category"].asString }.distinct().forEach { add(it) }
                })
            })
            path.startsWith("/api/stream/") -> sendJson(exchange, JsonObject().apply {
                addProperty("success", channel != null)
                if (channel != null) addProperty("url", "${baseUrl}media/$name.wav")
                else addProperty("error", "Unknown channel: $name")
            })
            path == "/api/version" -> sendJson(exchange, latestVersion.deepCopy().apply {
                addProperty("apkUrl", baseUrl + remove("apkPath").asString)
            })
            path == "/api/heartbeat" && exchange.requestMethod == "POST" -> {
                val body = exchange.requestBody.readBytes().decodeToString()
                val plain = if (encrypted) EncryptionHelper.decryptJson(body) else body
                val watched = JsonParser.parseString(plain).asJsonObject["channel"].asString
                heartbeats.getOrPut(watched) { AtomicInteger() }.incrementAndGet()
                sendJson(exchange, JsonObject().apply { addProperty("success", true) })
            }
            path.startsWith("/media/") && channel != null && channel["offAir"]?.asBoolean != true ->
                send(exchange, 200, "audio/wav", tone())
            path.startsWith("/logos/") && channel != null -> send(exchange, 200, "image/png", logo(name))
            path == "/" + latestVersion["apkPath"].asString -> send(
                exchange, 200, "application/vnd.android.package-archive",
                "Update package ${latestVersion["versionName"].asString} (stand-in)".toByteArray()
            )
            else -> send(exchange, 404, "text/plain", "Not found".toByteArray())
        }
    }

    /** The signature covers "path||nonce|timestamp"; a nonce is taken once, a timestamp for 5 minutes. */
    private fun signatureValid(exchange: HttpExchange, path: String): Boolean {
        val headers = exchange.requestHeaders
        val signature = headers.getFirst("X-Signature") ?: return false
        val nonce = headers.getFirst("X-Nonce") ?: return false
        val timestamp = headers.getFirst("X-Timestamp")?.toLongOrNull() ?: return false
        return abs(System.currentTimeMillis() / 1000 - timestamp) <= 300 &&
            ApiKeyManager.signRequest("$path||$nonce", timestamp) == signature &&
            seenNonces.add(nonce)
    }

    private fun withAbsoluteLogo(channel: JsonObject): JsonObject = channel.deepCopy().apply {
        val logo = this["logo"].asString
        if (logo.isNotBlank()) addProperty("logo", baseUrl + logo)
    }

    private fun sendJson(exchange: HttpExchange, json: JsonObject) =
        send(exchange, 200, "application/json", EncryptionHelper.encryptJson(json.toString()).toByteArray())

    private fun send(exchange: HttpExchange, status: Int, contentType: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** Ten seconds of a 440 Hz tone, 16-bit mono PCM in a WAV file. */
    private fun tone(seconds: Int = 10, rate: Int = 8000): ByteArray {
        val samples = seconds * rate
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) wav.putShort((sin(2 * PI * 440 * i / rate) * 8000).toInt().toShort())
        return wav.array()
    }

    /** A solid 160x90 PNG in a colour taken from the channel's name. */
    private fun logo(name: String): ByteArray {
        val image = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(name.hashCode() or 0x404040)
            fillRect(0, 0, 160, 90)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
