/*
 * Drives PlayerActivity under Robolectric against StandIn.server. Each test opens the player from
 * a click in the home screen's channel grid, then presses keys or clicks buttons and checks views,
 * toasts, saved prefs and what the server recorded. Async results are awaited by polling with
 * StandIn.waitUntil. Delayed main-thread work, such as heartbeats and the sleep timer, is run by
 * moving the paused main looper's clock with idle. open must run before any helper that reads
 * player or controller.
 */
package info.jalnotor.tv.ui.player

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import info.jalnotor.tv.R
import info.jalnotor.tv.StandIn
import info.jalnotor.tv.utils.PrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Every test runs on a 1280 by 720 dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class PlayerActivityTest {
    private val server = StandIn.server
    private lateinit var controller: ActivityController<PlayerActivity>
    private lateinit var player: PlayerActivity
    private fun view(id: Int) = player.findViewById<View>(id)
    private fun text(id: Int) = player.findViewById<TextView>(id).text.toString()
    /**
     * Gives 0 until the channel's first heartbeat has been recorded.
     */
    private fun heartbeats(channel: String) = server.heartbeats[channel]?.get() ?: 0
    private fun streamRequests(channel: String) = server.requests.count { it == "GET /api/stream/$channel" }
    /**
     * Moves the paused main looper's clock forward and runs everything posted up to then, so
     * minute-long timers finish at once.
     */
    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)
    private fun press(code: Int) {
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** Opens the player from the home screen's intent for the channel at this grid position. */
    private fun open(position: Int, edit: Intent.() -> Unit = {}) {
        val home = StandIn.launchApp().setup().get()
        val grid = home.findViewById<RecyclerView>(R.id.channelGrid)
        assertTrue(StandIn.waitUntil { grid.findViewHolderForAdapterPosition(position) != null })
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // The player is built from the intent the grid click started, after edit has had the
        // chance to change its extras.
        controller = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(home).nextStartedActivity.apply(edit)).setup()
        player = controller.get()
    }

    /**
     * Polled every 50 ms.
     */
    private fun playing(title: String) = StandIn.waitUntil(stepMs = 50) {
        view(R.id.overlay_container).visibility == View.VISIBLE && text(R.id.channel_title) == title
    }

    @Test
    fun watchPlaysTheStreamOfTheStandIn() {
        open(0)
        assertTrue(playing("Jal News"))
        assertEquals(View.GONE, view(R.id.loading).visibility)
        assertTrue(server.requests.contains("GET /media/jal_news.wav"))
    }

    @Test
    fun unknownChannelShowsTheServersError() {
        // With a channel name the server does not know, the player must show the server's error
        // text as it is.
        open(0) { putExtra("channel_name", "nope") }
        assertTrue(StandIn.waitUntil { text(R.id.error_text) == "Unknown channel: nope" })
        assertEquals(View.GONE, view(R.id.loading).visibility)
    }

    @Test
    fun zapSwitchesChannelsAndStopsAtTheEnds() {
        open(0)
        // Grid order is 0 Jal News, 1 World Report, 2 Morning Brief, so UP on the first channel
        // only toasts.
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("First channel", ShadowToast.getTextOfLatestToast())
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(playing("World Report"))
        view(R.id.btn_prev).performClick()
        assertTrue(playing("Jal News"))
        // Position 11 is the last channel, so next stops there.
        open(11)
        view(R.id.btn_next).performClick()
        assertEquals("Last channel", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aLateAnswerForAChannelZappedPastIsDropped() {
        open(0)
        // World Report's stream answer is held back 1000 ms, while two DOWN presses move on to
        // Morning Brief.
        server.streamDelays["world_report"] = 1000
        try {
            press(KeyEvent.KEYCODE_DPAD_DOWN)
            press(KeyEvent.KEYCODE_DPAD_DOWN)
            assertTrue(playing("Morning Brief"))
            // Waits past the delay so the late World Report answer arrives, yet the saved last
            // channel must stay Morning Brief.
            Thread.sleep(1500)
            StandIn.settle()
        } finally {
            // The delay sits on the shared server, so it is cleared even when an assertion fails.
            server.streamDelays.clear()
        }
        assertEquals("morning_brief", PrefsManager(player).getLastChannel())
    }

    @Test
    fun playlistMarksTheCurrentChannelAndSwitchesToTheChosenOne() {
        open(0)
        val list = player.findViewById<RecyclerView>(R.id.playlist_recycler)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(View.VISIBLE, view(R.id.playlist_container).visibility)
        assertTrue(StandIn.waitUntil { list.findViewHolderForAdapterPosition(2) != null })
        // The current channel's row carries a ▶ prefix.
        assertEquals("▶ Jal News", (list.findViewHolderForAdapterPosition(0)!!.itemView as TextView).text)
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(View.GONE, view(R.id.playlist_container).visibility)
        assertTrue(playing("Morning Brief"))

        press(KeyEvent.KEYCODE_MENU)
        assertEquals(View.VISIBLE, view(R.id.playlist_container).visibility)
        // MENU opens the list too, and the marker has moved to the channel just chosen.
        assertTrue(StandIn.waitUntil {
            (list.findViewHolderForAdapterPosition(2)?.itemView as TextView?)?.text == "▶ Morning Brief"
        })
        press(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, view(R.id.playlist_container).visibility)
        view(R.id.btn_list).performClick()
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(View.GONE, view(R.id.playlist_container).visibility)
    }

    @Test
    fun playbackErrorsRetryThreeTimesThenOkLoadsTheChannelAgain() {
        open(11)
        // The channel at 11 fails to play, so each of the three retries must show its attempt
        // number in order before the player gives up.
        for (attempt in 1..3) {
            assertTrue(StandIn.waitUntil(stepMs = 200) { text(R.id.error_text) == "⟳ Reconnecting... ($attempt/3)" })
        }
        assertTrue(StandIn.waitUntil(stepMs = 200) { text(R.id.error_text) == "Connection failed - Press OK to retry" })
        val requests = streamRequests("music_wave")
        // OK asks the server for the stream exactly once more, and the retry count starts again at
        // 1.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(StandIn.waitUntil { streamRequests("music_wave") == requests + 1 })
        assertTrue(StandIn.waitUntil(stepMs = 200) { text(R.id.error_text) == "⟳ Reconnecting... (1/3)" })
    }

    @Test
    fun sleepTimerClosesThePlayerUnlessTurnedOff() {
        open(0)
        // KEYCODE_0 opens the sleep timer dialog, and choose picks a row by index: 0 turns the
        // timer off, 1 sets 15 minutes, and 2 closes the player after more than 29 but at most 31
        // minutes.
        fun choose(item: Int) {
            press(KeyEvent.KEYCODE_0)
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
        }
        choose(1)
        assertEquals("Sleep timer: 15 minutes", ShadowToast.getTextOfLatestToast())
        choose(0)
        assertEquals("Sleep timer off", ShadowToast.getTextOfLatestToast())
        idle(Duration.ofMinutes(20))
        assertFalse(player.isFinishing)
        choose(2)
        idle(Duration.ofMinutes(29))
        assertFalse(player.isFinishing)
        idle(Duration.ofMinutes(2))
        assertTrue(player.isFinishing)
    }

    @Test
    fun heartbeatRepeatsForTheWatchedChannelAndStopsOnSwitchAndStop() {
        // The counts are taken as baselines, so only beats sent during this test are compared.
        val news = heartbeats("jal_news")
        val report = heartbeats("world_report")
        open(0)
        // One beat is sent as soon as a channel plays, and another after each 30 seconds.
        assertTrue(StandIn.waitUntil { heartbeats("jal_news") == news + 1 })
        idle(Duration.ofSeconds(30))
        assertTrue(StandIn.waitUntil { heartbeats("jal_news") == news + 2 })
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(StandIn.waitUntil { heartbeats("world_report") == report + 1 })
        idle(Duration.ofSeconds(30))
        assertTrue(StandIn.waitUntil { heartbeats("world_report") == report + 2 })
        // After pause and stop, 90 seconds would have held three more beats, but neither channel
        // may get any.
        controller.pause().stop()
        idle(Duration.ofSeconds(90))
        StandIn.settle()
        assertEquals(news + 2, heartbeats("jal_news"))
        assertEquals(report + 2, heartbeats("world_report"))
    }
}
