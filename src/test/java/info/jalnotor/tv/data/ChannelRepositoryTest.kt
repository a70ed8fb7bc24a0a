package info.jalnotor.tv.data

import android.os.Looper
import info.jalnotor.tv.StandIn
import info.jalnotor.tv.data.repository.ChannelRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["info.jalnotor.tv.data.repository"])
class ChannelRepositoryTest {
    private val server = StandIn.server
    private fun channelCalls() = server.requests.count { it == "GET /api/channels" }

    @Before
    fun setUp() {
        ChannelRepository.init(RuntimeEnvironment.getApplication())
        runBlocking { ChannelRepository.clearCache() }
    }

    @Test
    fun channelsAreCachedForFiveMinutesUnlessForcedOrCleared() = runBlocking {
        val calls = channelCalls()
        assertEquals(12, ChannelRepository.getChannels().size)
        ChannelRepository.getChannels()
        assertEquals(calls + 1, channelCalls())
        ChannelRepository.getChannels(forceRefresh = true)
        assertEquals(calls + 2, channelCalls())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        ChannelRepository.getChannels()
        assertEquals(calls + 3, channelCalls())
        ChannelRepository.clearCache()
        ChannelRepository.getChannels()
        assertEquals(calls + 4, channelCalls())
    }

    @Test
    fun pagesAndCategoryFilter() = runBlocking {
        assertEquals(listOf(6, 7, 8, 9, 10), ChannelRepository.getChannelsPaged(1, 5).map { it.id })
        assertEquals(listOf(11, 12), ChannelRepository.getChannelsPaged(2, 5).map { it.id })
        assertTrue(ChannelRepository.getChannelsPaged(3, 5).isEmpty())
        val all = ChannelRepository.getChannels()
        assertEquals(all, ChannelRepository.getChannelsByCategory(all, "all"))
        assertEquals(
            listOf("Goal TV", "Racing Live", "Court Side"),
            ChannelRepository.getChannelsByCategory(all, "SPORTS").map { it.title }
        )
    }

    @Test
    fun unreachableServerFallsBackToRoomAndToCategoriesOfTheChannels() = runBlocking {
        val loaded = ChannelRepository.getChannels()
        StandIn.whileServerDown {
            runBlocking {
                assertEquals(listOf("News", "Sports", "Movies", "Kids", "Music"), ChannelRepository.getCategories())
                assertEquals(loaded, ChannelRepository.getChannels(forceRefresh = true))
                assertEquals(null, ChannelRepository.getStreamUrl("jal_news"))
            }
        }
        assertEquals("Unknown channel: nope", ChannelRepository.getStreamUrl("nope")?.error)
    }
}
