/*
 * Plays one live channel in a full-screen ExoPlayer and lets the user step through a list of
 * channels passed in the starting Intent, using D-pad keys, on-screen buttons or a side playlist.
 * Channel changes go through switchChannel to loadStream, which asks ChannelRepository for a
 * stream URL in a coroutine and hands it to the player. A Player.Listener drives the loading
 * spinner, the info overlay and an automatic retry budget, and after the last failed retry OK or a
 * click reloads the channel. Visibility flags for the playlist and the overlay decide how keys and
 * clicks are routed, and lifecycle callbacks pause playback, stop the analytics heartbeat and
 * release the player.
 */
package info.jalnotor.tv.ui.player

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import info.jalnotor.tv.R
import info.jalnotor.tv.analytics.AnalyticsManager
import info.jalnotor.tv.data.api.RetrofitClient
import info.jalnotor.tv.data.repository.ChannelRepository
import info.jalnotor.tv.utils.PrefsManager
import info.jalnotor.tv.utils.SleepTimerManager
import kotlinx.coroutines.launch

class PlayerActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "PlayerActivity"
        /**
         * Milliseconds the info overlay stays up after showTemporaryOverlay before the hide
         * callback runs.
         */
        private const val OVERLAY_HIDE_DELAY = 4000L
        /**
         * Serves both as the shown text and as the marker retryIfConnectionFailed compares
         * against, so changing it changes both in step.
         */
        private const val CONNECTION_FAILED = "Connection failed - Press OK to retry"
    }

    private lateinit var playerView: StyledPlayerView
    private lateinit var playlistContainer: View
    private lateinit var playlistRecycler: RecyclerView
    private lateinit var loadingView: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var channelTitle: TextView
    private lateinit var overlayContainer: View
    private lateinit var channelInfoText: TextView
    private lateinit var prefsManager: PrefsManager
    private lateinit var sleepTimerManager: SleepTimerManager

    private var player: ExoPlayer? = null
    /**
     * Refers to the ChannelRepository object itself, so every activity instance shares it.
     */
    private val repository = ChannelRepository
    /**
     * Owns only the overlay auto-hide callback; hideOverlay and scheduleHideOverlay clear every
     * message on it, so nothing else should be posted here.
     */
    private val hideOverlayHandler = Handler(Looper.getMainLooper())
    
    private var currentChannelName: String = ""
    private var currentChannelTitle: String = ""
    private var currentChannelId: Int = 0
    private var currentIndex: Int = 0
    /**
     * Parallel to allChannelTitles: the same index names a channel's stream key and its display
     * title, and currentIndex points into both.
     */
    private var allChannelNames: ArrayList<String> = ArrayList()
    private var allChannelTitles: ArrayList<String> = ArrayList()
    /**
     * These two flags, not the views' visibility, decide how clicks and keys are routed.
     */
    private var isOverlayVisible = false
    private var isPlaylistVisible = false

    private var watchStartTime = 0L
    private var initialLoadStartTime = 0L
    private var lastRebufferStart = 0L
    private var rebufferCount = 0
    private var totalRebufferDuration = 0L
    
    // Retry settings for buffering
    private var retryCount = 0
    private val maxRetries = 3
    private val retryDelayMs = 2000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // Keeps the display awake while a stream plays.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // FLAG_SECURE keeps the window out of screenshots and screen recordings.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        prefsManager = PrefsManager(this)
        sleepTimerManager = SleepTimerManager(this)

        currentChannelName = intent.getStringExtra("channel_name") ?: ""
        currentChannelTitle = intent.getStringExtra("channel_title") ?: ""
        allChannelNames = intent.getStringArrayListExtra("all_channels") ?: ArrayList()
        allChannelTitles = intent.getStringArrayListExtra("all_titles") ?: ArrayList()

        Log.d(TAG, "Starting: $currentChannelTitle, playlist: ${allChannelNames.size}")

        // indexOf gives -1 when the starting channel is not in the list; coercing turns that into
        // 0, so a channel missing from a list of 5 starts with index 0 selected.
        currentIndex = allChannelNames.indexOf(currentChannelName).coerceAtLeast(0)

        // Order matters: setupPlayer attaches to playerView, which initViews must look up first,
        // setupPlaylist reads currentIndex, and loadStream needs both the player and the title
        // views.
        initViews()
        setupPlayer()
        setupPlaylist()
        loadStream(currentChannelName, currentChannelTitle)
    }

    private fun initViews() {
        playerView = findViewById(R.id.player_view)
        playlistContainer = findViewById(R.id.playlist_container)
        playlistRecycler = findViewById(R.id.playlist_recycler)
        loadingView = findViewById(R.id.loading)
        errorText = findViewById(R.id.error_text)
        channelTitle = findViewById(R.id.channel_title)
        overlayContainer = findViewById(R.id.overlay_container)
        channelInfoText = findViewById(R.id.channel_info)
        
        playlistContainer.visibility = View.GONE
        overlayContainer.visibility = View.GONE
        // The built-in controls are off; the activity's own overlay and keys take their place.
        playerView.useController = false
        
        findViewById<View>(R.id.btn_prev).setOnClickListener { playPrevious() }
        findViewById<View>(R.id.btn_list).setOnClickListener { showPlaylist() }
        findViewById<View>(R.id.btn_next).setOnClickListener { playNext() }
        
        // A tap closes the topmost layer first: the playlist, then the overlay, otherwise it shows
        // the overlay; after the final connection error it retries.
        playerView.setOnClickListener {
            when {
                isPlaylistVisible -> hidePlaylist()
                // retryIfConnectionFailed reloads and returns true only while the final error
                // shows, so the tap is used up by the retry.
                retryIfConnectionFailed() -> Unit
                isOverlayVisible -> hideOverlay()
                else -> showTemporaryOverlay()
            }
        }
    }

    private fun setupPlayer() {
        // LoadControl tuned for smoother buffering
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ 5000,        // Start with 5s buffer
                /* maxBufferMs = */ 30000,       // Max 30s buffer
                /* bufferForPlaybackMs = */ 1500,  // Need 1.5s to start/resume
                /* bufferForPlaybackAfterRebufferMs = */ 3000  // After rebuffer, wait 3s
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // HTTP data source with timeouts and request headers
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(15000)  // Connection timeout
            .setReadTimeoutMs(15000)     // Read timeout
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent(RetrofitClient.getUserAgent())
            .setDefaultRequestProperties(mapOf(
                "Referer" to "http://media.example/",
                "Origin" to "http://media.example"
            ))

        // Media Source Factory
        val mediaSourceFactory = DefaultMediaSourceFactory(httpDataSourceFactory)

        // Build ExoPlayer with the load control and media source factory
        player = ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .build().apply {
                playWhenReady = true
                videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        when (state) {
                            // Buffering shows the spinner and also hides any error text through
                            // showLoading.
                            Player.STATE_BUFFERING -> showLoading()
                            Player.STATE_READY -> {
                                hideLoading()
                                // Each time playback becomes ready the overlay shows the channel
                                // title for OVERLAY_HIDE_DELAY.
                                showTemporaryOverlay()
                                retryCount = 0 // Reset retry count on successful playback
                            }
                            // A finished stream only shows a message; it does not count toward the
                            // retry budget.
                            Player.STATE_ENDED -> showError("Stream ended")
                        }
                    }
                    
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e(TAG, "Player error: ${error.message}")
                        handlePlayerError(error)
                    }
                })
            }
        playerView.player = player
    }
    
    /**
     * Example: the first error sets retryCount to 1, shows "(1/3)" and 2000 ms later prepares and
     * plays the same item; a fourth error in a row resets the count to 0 and shows
     * CONNECTION_FAILED, which OK can then retry.
     */
    private fun handlePlayerError(error: PlaybackException) {
        // retryCount is reset only on STATE_READY, a channel switch or after the last attempt, so
        // errors in a row count toward the same budget of maxRetries (3), giving retries at about
        // 2 s intervals before the final message.
        retryCount++
        if (retryCount <= maxRetries) {
            // Show reconnecting message
            errorText.text = "⟳ Reconnecting... ($retryCount/$maxRetries)"
            errorText.visibility = View.VISIBLE
            Log.d(TAG, "Auto-retry attempt $retryCount of $maxRetries")
            
            // Retry after delay
            Handler(Looper.getMainLooper()).postDelayed({
                errorText.visibility = View.GONE
                // prepare reuses the media item already set, so the retry reconnects to the same
                // URL without asking the repository again.
                player?.prepare()
                player?.play()
            }, retryDelayMs)
        } else {
            retryCount = 0
            showError(CONNECTION_FAILED)
        }
    }

    /**
     * While the final connection error shows, OK (a key, or a click on the focused player view)
     * loads the current channel again.
     */
    private fun retryIfConnectionFailed(): Boolean {
        // Only the exact final message counts; "Reconnecting..." text or other errors such as
        // "Stream ended" leave the key or click to its other handling.
        if (errorText.visibility != View.VISIBLE || errorText.text.toString() != CONNECTION_FAILED) return false
        // loadStream calls showLoading, which hides the error text, so a second press before a new
        // error returns false.
        loadStream(currentChannelName, currentChannelTitle)
        return true
    }

    private fun setupPlaylist() {
        // The callback sets currentIndex before switchChannel so that updatePlaylistSelection
        // marks the clicked row.
        val adapter = PlaylistAdapter(allChannelTitles, currentIndex) { position ->
            currentIndex = position
            switchChannel(allChannelNames[position], allChannelTitles[position])
            hidePlaylist()
        }
        playlistRecycler.layoutManager = LinearLayoutManager(this)
        playlistRecycler.adapter = adapter
        if (currentIndex >= 0) {
            playlistRecycler.scrollToPosition(currentIndex)
        }
    }

    /**
     * Records the channel as current before the request starts, which is what the staleness check
     * inside the coroutine compares against.
     */
    private fun loadStream(channelName: String, title: String) {
        currentChannelName = channelName
        currentChannelTitle = title
        channelTitle.text = title
        channelInfoText.text = "📺 $title"
        setTitle(title)
        showLoading()

        // lifecycleScope ties the request to the activity, so it is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            try {
                val result = repository.getStreamUrl(channelName)
                // An answer for a channel the user has already switched away from is dropped.
                if (channelName != currentChannelName) return@launch
                Log.d(TAG, "Stream URL: ${result?.url}")
                // Needs both a success flag and a URL; a null result shows "Failed to load"
                // through the elvis fallback.
                if (result?.success == true && result.url != null) {
                    val mediaItem = MediaItem.fromUri(Uri.parse(result.url))
                    player?.setMediaItem(mediaItem)
                    player?.prepare()
                    // Heartbeat, history and last channel are recorded only once a URL has been
                    // handed to the player, not when playback actually starts.
                    AnalyticsManager.startHeartbeat(channelName)
                    prefsManager.addToHistory(channelName)
                    prefsManager.setLastChannel(channelName)
                } else {
                    showError(result?.error ?: "Failed to load")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error", e)
                // Any exception from the repository, including a failed network call, ends here as
                // a generic message.
                showError("Connection error")
            }
        }
    }

    /**
     * Stops the old heartbeat and clears the old media before loading, so no frames or analytics
     * from the previous channel continue while the new URL is fetched.
     */
    private fun switchChannel(channelName: String, title: String) {
        AnalyticsManager.stopHeartbeat()
        player?.stop()
        player?.clearMediaItems()
        // A new channel starts with a full retry budget rather than inheriting earlier failures.
        retryCount = 0
        loadStream(channelName, title)
        updatePlaylistSelection()
    }

    private fun playNext() {
        // With an empty list size - 1 is -1, so the check fails and only the toast shows.
        if (currentIndex < allChannelNames.size - 1) {
            currentIndex++
            switchChannel(allChannelNames[currentIndex], allChannelTitles[currentIndex])
        } else {
            Toast.makeText(this, "Last channel", Toast.LENGTH_SHORT).show()
        }
    }

    private fun playPrevious() {
        // At index 0 nothing changes apart from the "First channel" toast.
        if (currentIndex > 0) {
            currentIndex--
            switchChannel(allChannelNames[currentIndex], allChannelTitles[currentIndex])
        } else {
            Toast.makeText(this, "First channel", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The safe cast gives null if the adapter is not set, and then nothing happens.
     */
    private fun updatePlaylistSelection() {
        val adapter = playlistRecycler.adapter as? PlaylistAdapter
        adapter?.setSelected(currentIndex)
    }

    private fun showPlaylist() {
        isPlaylistVisible = true
        playlistContainer.visibility = View.VISIBLE
        // Hiding the overlay also cancels its pending auto-hide.
        hideOverlay()
        // Focus and scrolling are run 100 ms after the container is made visible; the first
        // attached row gets focus when currentIndex is outside the range of attached children.
        playlistRecycler.postDelayed({
            if (currentIndex >= 0 && currentIndex < playlistRecycler.childCount) {
                playlistRecycler.getChildAt(currentIndex)?.requestFocus()
            } else {
                playlistRecycler.getChildAt(0)?.requestFocus()
            }
            playlistRecycler.scrollToPosition(currentIndex)
        }, 100)
    }
    
    private fun hidePlaylist() {
        isPlaylistVisible = false
        playlistContainer.visibility = View.GONE
        // Returning focus to the player view lets OK and clicks reach the player handlers again.
        playerView.requestFocus()
    }

    private fun showTemporaryOverlay() {
        showOverlay()
        // Every call restarts the timer, so repeated calls keep the overlay up for another 4 s
        // from the last call.
        scheduleHideOverlay()
    }

    private fun showOverlay() {
        isOverlayVisible = true
        overlayContainer.visibility = View.VISIBLE
    }
    
    private fun hideOverlay() {
        isOverlayVisible = false
        overlayContainer.visibility = View.GONE
        hideOverlayHandler.removeCallbacksAndMessages(null)
    }
    
    private fun scheduleHideOverlay() {
        // Clearing first keeps at most one pending hide.
        hideOverlayHandler.removeCallbacksAndMessages(null)
        hideOverlayHandler.postDelayed({ hideOverlay() }, OVERLAY_HIDE_DELAY)
    }

    private fun showLoading() {
        loadingView.visibility = View.VISIBLE
        errorText.visibility = View.GONE
    }
    
    private fun hideLoading() {
        loadingView.visibility = View.GONE
    }
    
    /**
     * Hides the spinner so the message is not shown under a running loading indicator.
     */
    private fun showError(message: String) {
        loadingView.visibility = View.GONE
        errorText.visibility = View.VISIBLE
        errorText.text = message
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d(TAG, "Key: $keyCode, playlist: $isPlaylistVisible")
        when (keyCode) {
            // Digit 0 opens the sleep timer dialog in every state, even with the playlist open.
            KeyEvent.KEYCODE_0 -> {
                sleepTimerManager.showTimerDialog()
                return true
            }
            // When neither layer is open this falls through to super, which performs the normal
            // back action.
            KeyEvent.KEYCODE_BACK -> {
                if (isPlaylistVisible) {
                    hidePlaylist()
                    return true
                } else if (isOverlayVisible) {
                    hideOverlay()
                    return true
                }
            }
            // With the playlist open, up and down fall through so the list can move focus between
            // rows.
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (!isPlaylistVisible) {
                    playPrevious()
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (!isPlaylistVisible) {
                    playNext()
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (!isPlaylistVisible) {
                    showPlaylist()
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (isPlaylistVisible) {
                    hidePlaylist()
                    return true
                }
            }
            // With the playlist open OK falls through so the focused row handles it; otherwise OK
            // either retries after the final error, hides the overlay or shows it.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (!isPlaylistVisible) {
                    if (retryIfConnectionFailed()) {
                        // The channel is loading again.
                    } else if (isOverlayVisible) {
                        hideOverlay()
                    } else {
                        showTemporaryOverlay()
                    }
                    return true
                }
            }
            // Menu always opens the playlist, even when it is already open, which refocuses the
            // current row.
            KeyEvent.KEYCODE_MENU -> {
                showPlaylist()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onStart() {
        super.onStart()
        // Resumes playback when the activity is visible again after onStop.
        player?.playWhenReady = true
        // The heartbeat stopped in onStop resumes for a channel that is still set.
        if (player?.currentMediaItem != null) AnalyticsManager.startHeartbeat(currentChannelName)
    }

    override fun onStop() {
        super.onStop()
        // Pausing through playWhenReady keeps the loaded media, so onStart can continue without
        // reloading.
        player?.playWhenReady = false
        AnalyticsManager.stopHeartbeat()
    }

    override fun onDestroy() {
        super.onDestroy()
        AnalyticsManager.stopHeartbeat()
        hideOverlayHandler.removeCallbacksAndMessages(null)
        sleepTimerManager.destroy()
        player?.release()
        // Clearing the reference turns later player?. calls, such as a pending retry, into no-ops.
        player = null
    }

    /**
     * Inner so its ViewHolder can read selectedPosition and call onItemClick; the titles list is
     * the activity's own list, shown in the same order as allChannelNames.
     */
    inner class PlaylistAdapter(
        private val titles: List<String>,
        private var selectedPosition: Int,
        private val onItemClick: (Int) -> Unit
    ) : RecyclerView.Adapter<PlaylistAdapter.ViewHolder>() {

        /**
         * Both the old and the new row are notified so that one loses its marker and the other
         * gains it on rebind.
         */
        fun setSelected(position: Int) {
            val old = selectedPosition
            selectedPosition = position
            notifyItemChanged(old)
            notifyItemChanged(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Rows are plain TextViews built in code; being focusable lets the D-pad move between
            // them.
            val tv = TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
                setPadding(24, 18, 24, 18)
                textSize = 15f
                isFocusable = true
                isFocusableInTouchMode = true
            }
            return ViewHolder(tv)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(titles[position], position == selectedPosition)
        }

        override fun getItemCount() = titles.size

        inner class ViewHolder(private val tv: TextView) : RecyclerView.ViewHolder(tv) {
            init {
                // bindingAdapterPosition is read at click time, so the callback gets the row's
                // current position rather than the one it had when created.
                tv.setOnClickListener { onItemClick(bindingAdapterPosition) }
                tv.setOnFocusChangeListener { _, hasFocus ->
                    tv.setBackgroundColor(if (hasFocus) Color.parseColor("#E50914") else Color.TRANSPARENT)
                    val isSelected = bindingAdapterPosition == selectedPosition
                    // A focused row is white on the highlight; an unfocused row keeps the
                    // highlight as text color only if it is the selected one.
                    tv.setTextColor(if (hasFocus) Color.WHITE else if (isSelected) Color.parseColor("#E50914") else Color.WHITE)
                }
            }
            
            fun bind(title: String, isSelected: Boolean) {
                // Three spaces pad unselected titles so they line up with the "▶ " prefix of the
                // selected row.
                val prefix = if (isSelected) "▶ " else "   "
                tv.text = "$prefix$title"
                tv.setTextColor(if (isSelected) Color.parseColor("#E50914") else Color.WHITE)
            }
        }
    }
}
