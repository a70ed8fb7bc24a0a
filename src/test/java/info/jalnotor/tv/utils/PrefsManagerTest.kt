/*
 * Checks that PrefsManager keeps favourites, the last channel and a watch history that is newest
 * first, free of repeats and at most 20 entries long.
 */
package info.jalnotor.tv.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsManagerTest {
    private val prefs = PrefsManager(RuntimeEnvironment.getApplication())

    @Test
    fun favouritesHistoryAndLastChannelAreKept() {
        assertTrue(prefs.toggleFavorite("jal_news"))
        // A second PrefsManager sees the favourite, so toggling saves it to storage and not only
        // to this object.
        assertEquals(setOf("jal_news"), PrefsManager(RuntimeEnvironment.getApplication()).getFavorites())
        assertFalse(prefs.toggleFavorite("jal_news"))
        assertFalse(prefs.isFavorite("jal_news"))

        prefs.setLastChannel("goal_tv")
        assertEquals("goal_tv", prefs.getLastChannel())
    }

    @Test
    fun historyIsNewestFirstWithoutRepeatsAndAtMost20() {
        assertEquals(emptyList<String>(), prefs.getHistory())
        (1..25).forEach { prefs.addToHistory("ch$it") }
        // After 25 adds, the history holds ch25 down to ch6. Re-adding ch10 moves it to the front
        // instead of adding a copy, so the size stays 20 and ch6 remains last.
        prefs.addToHistory("ch10")
        val history = prefs.getHistory()
        assertEquals(20, history.size)
        assertEquals(listOf("ch10", "ch25", "ch24"), history.take(3))
        assertEquals(1, history.count { it == "ch10" })
        assertEquals("ch6", history.last())
    }
}
