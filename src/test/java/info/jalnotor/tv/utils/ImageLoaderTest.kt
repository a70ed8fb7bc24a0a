/*
 * Checks ImageLoader under Robolectric. A blank logo URL shows the placeholder drawable, and a
 * logo preloaded from the StandIn server fills the cache until clearAllCache empties it. Cache
 * sizes are formatted in whole units.
 */
package info.jalnotor.tv.utils

import android.widget.ImageView
import com.bumptech.glide.Glide
import info.jalnotor.tv.R
import info.jalnotor.tv.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageLoaderTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun logosAreCachedInChannelLogosAndCleared() {
        // Resets Glide's process-wide instance so that state left by another test cannot affect
        // these cache sizes.
        Glide.tearDown()
        val view = ImageView(app)
        ImageLoader.loadChannelLogo(app, " ", view)
        assertEquals(R.drawable.placeholder_channel, shadowOf(view.drawable).createdFromResId)

        ImageLoader.preloadLogo(app, StandIn.server.baseUrl + "logos/goal_tv.png")
        // Caching runs in the background, so the suspend getCacheSize is polled until it reports
        // bytes.
        assertTrue(StandIn.waitUntil { runBlocking { ImageLoader.getCacheSize(app) } > 0 })
        ImageLoader.clearAllCache(app)
        assertTrue(StandIn.waitUntil { runBlocking { ImageLoader.getCacheSize(app) } == 0L })
    }

    @Test
    fun cacheSizeIsFormattedInWholeUnits() {
        assertEquals("512 B", ImageLoader.formatCacheSize(512))
        // Sizes are cut down, not rounded: 1536 bytes is 1.5 KB and shows as 1 KB, and 2,900,000
        // bytes shows as 2 MB rather than 3.
        assertEquals("1 KB", ImageLoader.formatCacheSize(1536))
        assertEquals("2 MB", ImageLoader.formatCacheSize(2_900_000))
    }
}
