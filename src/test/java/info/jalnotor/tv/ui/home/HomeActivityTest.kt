package info.jalnotor.tv.ui.home

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import info.jalnotor.tv.R
import info.jalnotor.tv.StandIn
import info.jalnotor.tv.data.repository.ChannelRepository
import info.jalnotor.tv.ui.player.PlayerActivity
import info.jalnotor.tv.utils.PrefsManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class HomeActivityTest {
    private val server = StandIn.server
    private lateinit var home: HomeActivity
    private val grid get() = home.findViewById<RecyclerView>(R.id.channelGrid)
    private val categories get() = home.findViewById<RecyclerView>(R.id.categoryList)
    private val search get() = home.findViewById<EditText>(R.id.searchInput)
    private fun text(id: Int) = home.findViewById<TextView>(id)
    private fun shown() = (grid.adapter as ChannelAdapter).currentList.map { it.title }
    private fun card(position: Int): View {
        assertTrue(StandIn.waitUntil { grid.findViewHolderForAdapterPosition(position) != null })
        return grid.findViewHolderForAdapterPosition(position)!!.itemView
    }
    private fun category(position: Int): View {
        assertTrue(StandIn.waitUntil { categories.findViewHolderForAdapterPosition(position) != null })
        return categories.findViewHolderForAdapterPosition(position)!!.itemView
    }
    private fun showsOnly(vararg titles: String) = StandIn.waitUntil { shown() == titles.toList() }
    private fun key(code: Int) = home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    /** Launches the home screen and waits for the channels and the update offer. */
    private fun launch() {
        home = StandIn.launchApp().setup().get() as HomeActivity
        assertTrue(StandIn.waitUntil { shown().size == 12 && ShadowDialog.getLatestDialog() != null })
    }

    @Before
    fun clearCache() {
        runBlocking { ChannelRepository.clearCache() }
    }

    @After
    fun restoreVersion() {
        server.latestVersion.addProperty("versionCode", 2)
        server.latestVersion.addProperty("forceUpdate", false)
    }

    @Test
    fun browseShowsEveryChannelInFiveColumnsAfterTheShimmer() {
        val controller = StandIn.launchApp()
        home = controller.create().get() as HomeActivity
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.shimmerLayout).visibility)
        assertEquals(View.GONE, grid.visibility)
        controller.start().resume().visible()
        assertTrue(StandIn.waitUntil { shown().size == 12 })
        assertEquals(server.channels.map { it["title"].asString }, shown())
        assertEquals(View.GONE, home.findViewById<View>(R.id.shimmerLayout).visibility)
        assertEquals(5, (grid.layoutManager as GridLayoutManager).spanCount)
        val blankLogo = card(1)
        assertEquals("World Report", blankLogo.findViewById<TextView>(R.id.channelTitle).text)
        val logo = blankLogo.findViewById<ImageView>(R.id.channelLogo).drawable
        assertEquals(R.drawable.placeholder_channel, shadowOf(logo).createdFromResId)
    }

    @Test
    @Config(instrumentedPackages = ["info.jalnotor.tv.data.repository"])
    fun offlineShowsTheChannelsOfTheLastLoad() {
        launch()
        StandIn.whileServerDown {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
            home = StandIn.launchApp().setup().get() as HomeActivity
            assertTrue(StandIn.waitUntil { shown().size == 12 })
        }
    }

    @Test
    fun categoriesFilterTheGridTogetherWithSearch() {
        launch()
        assertEquals(
            listOf("ALL", "NEWS", "SPORTS", "MOVIES", "KIDS", "MUSIC"),
            (categories.adapter as CategoryAdapter).currentList
        )
        category(2).performClick()
        assertTrue(showsOnly("Goal TV", "Racing Live", "Court Side"))
        assertEquals("SPORTS", text(R.id.currentCategoryText).text)
        search.setText("r")
        assertTrue(showsOnly("Racing Live", "Court Side"))
        category(0).performClick()
        assertEquals("ALL CHANNELS", text(R.id.currentCategoryText).text)
        assertTrue(showsOnly("World Report", "Morning Brief", "Racing Live", "Court Side", "Thriller Zone", "Cartoon Box"))
    }

    @Test
    fun searchIsTrimmedAndIgnoresCase() {
        launch()
        search.setText("  gOAL ")
        assertTrue(showsOnly("Goal TV"))
        assertEquals(View.GONE, text(R.id.emptyText).visibility)
        search.setText("zzz")
        assertTrue(showsOnly())
        assertEquals(View.VISIBLE, text(R.id.emptyText).visibility)
        assertEquals("No channels found", text(R.id.emptyText).text)
    }

    @Test
    fun voiceSearchAsksForTheMicrophoneThenSearchesWhatWasHeard() {
        launch()
        home.findViewById<View>(R.id.voiceSearchBtn).performClick()
        assertEquals(1001, shadowOf(home).lastRequestedPermission.requestCode)
        home.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("🎤 Voice permission required for search", ShadowToast.getTextOfLatestToast())

        shadowOf(home.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        home.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("cinema")) }
        Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        assertEquals("cinema", search.text.toString())
        assertTrue(showsOnly("Cinema One"))

        assertTrue(key(KeyEvent.KEYCODE_SEARCH))
        val listening = ShadowDialog.getLatestDialog()
        assertTrue(listening.isShowing)
        Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertFalse(listening.isShowing)
        assertEquals("No match", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun favouritesToggleOnLongPressAndStayShownAfterReturning() {
        home = StandIn.launchApp().setup().get() as HomeActivity
        assertTrue(StandIn.waitUntil { shown().size == 12 })
        text(R.id.favoritesBtn).performClick()
        assertTrue(showsOnly())
        assertEquals("Long-press any channel to add", text(R.id.emptyText).text)
        category(0).performClick()

        card(0).performLongClick()
        assertEquals("★ Added to Favorites", ShadowToast.getTextOfLatestToast())
        assertTrue(StandIn.waitUntil { card(0).findViewById<View>(R.id.favoriteMark).visibility == View.VISIBLE })
        text(R.id.favoritesBtn).performClick()
        assertTrue(showsOnly("Jal News"))
        assertEquals("★ FAVORITES", text(R.id.currentCategoryText).text)

        // Coming back from the player refreshes the channel list (onResume).
        val viewModel = ViewModelProvider(home)[HomeViewModel::class.java]
        var loads = 0
        viewModel.channels.observeForever { loads++ }
        viewModel.refresh()
        assertTrue(StandIn.waitUntil { loads == 2 })
        StandIn.settle()
        assertEquals(listOf("Jal News"), shown())

        card(0).performLongClick()
        assertEquals("Removed", ShadowToast.getTextOfLatestToast())
        category(0).performClick()
        search.setText("zzz")
        assertEquals("No channels found", text(R.id.emptyText).text)
    }

    @Test
    fun creditsShowTheInstalledVersion() {
        launch()
        text(R.id.creditsBtn).performClick()
        assertEquals("Version 1.0", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.versionText).text)
    }

    @Test
    fun acceptedUpdateIsDownloadedAndHandedToTheInstaller() {
        launch()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(StandIn.waitUntil { shadowOf(home).peekNextStartedActivity() != null })
        val install = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals("Update package 1.1 (stand-in)", home.contentResolver.openInputStream(install.data!!)!!.reader().readText())
    }

    @Test
    fun updateIsOfferedOnlyWhenNewerAndNotSkippedUnlessForced() {
        launch()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        fun offered(): AlertDialog? {
            val before = ShadowDialog.getLatestDialog()
            val checks = server.requests.count { it == "GET /api/version" }
            StandIn.launchApp().setup()
            StandIn.waitUntil { server.requests.count { it == "GET /api/version" } > checks }
            StandIn.settle()
            return (ShadowDialog.getLatestDialog() as AlertDialog?).takeIf { it !== before }
        }
        assertEquals(null, offered())
        server.latestVersion.addProperty("forceUpdate", true)
        val forced = offered()!!
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertFalse(Shadow.extract<ShadowDialog>(forced).isCancelable)
        server.latestVersion.addProperty("versionCode", 1)
        assertEquals(null, offered())
        StandIn.whileServerDown { assertEquals(null, offered()) }
    }

    @Test
    fun remoteControlMovesBetweenSidebarGridAndSearch() {
        launch()
        val first = card(0)
        // Robolectric's activity reports as current focus the view that the test names.
        assertTrue(text(R.id.favoritesBtn).requestFocusFromTouch())
        shadowOf(home).setCurrentFocus(text(R.id.favoritesBtn))
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(first.isFocused)
        shadowOf(home).setCurrentFocus(first)
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT))
        StandIn.settle()
        assertTrue(category(0).isFocused)
        assertSame(search, first.focusSearch(View.FOCUS_UP))
        assertSame(card(4), card(4).focusSearch(View.FOCUS_RIGHT))
        assertSame(card(11), card(11).focusSearch(View.FOCUS_DOWN))
    }

    @Test
    fun choosingAChannelRecordsItAndOpensThePlayerWithTheWholeList() {
        launch()
        card(3).performClick()
        val play = shadowOf(home).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals("goal_tv", play.getStringExtra("channel_name"))
        assertEquals("Goal TV", play.getStringExtra("channel_title"))
        assertEquals(server.channels.map { it["streamName"].asString }, play.getStringArrayListExtra("all_channels"))
        assertEquals(shown(), play.getStringArrayListExtra("all_titles"))
        val prefs = PrefsManager(home)
        assertEquals("goal_tv", prefs.getLastChannel())
        assertEquals(listOf("goal_tv"), prefs.getHistory())
    }
}
