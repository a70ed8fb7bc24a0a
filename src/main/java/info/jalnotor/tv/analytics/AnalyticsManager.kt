package info.jalnotor.tv.analytics

import android.os.Handler
import android.os.Looper
import android.util.Log
import info.jalnotor.tv.data.api.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Tells the server which channel is being watched: one heartbeat at once, then one every
 * HEARTBEAT_INTERVAL_MS until stopHeartbeat or the next startHeartbeat.
 */
object AnalyticsManager {

    private const val TAG = "AnalyticsManager"
    private const val HEARTBEAT_INTERVAL_MS = 30_000L

    private val handler = Handler(Looper.getMainLooper())
    private var heartbeat: Runnable? = null

    fun startHeartbeat(channelName: String) {
        stopHeartbeat()
        heartbeat = object : Runnable {
            override fun run() {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        RetrofitClient.apiService.sendHeartbeat(mapOf("channel" to channelName))
                    } catch (e: Exception) {
                        Log.e(TAG, "Heartbeat failed: ${e.message}")
                    }
                }
                handler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
            }
        }.also { it.run() }
    }

    fun stopHeartbeat() {
        heartbeat?.let { handler.removeCallbacks(it) }
        heartbeat = null
    }
}
