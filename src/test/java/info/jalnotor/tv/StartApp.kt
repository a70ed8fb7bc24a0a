package info.jalnotor.tv

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import info.jalnotor.tv.data.model.Channel
import info.jalnotor.tv.ui.home.CategoryAdapter
import info.jalnotor.tv.ui.home.ChannelAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app, not a test: the server stand-in, then the launcher activity under Robolectric,
 * then prints what the home screen shows. Run with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val home = StandIn.launchApp().setup().get()
        val grid = home.findViewById<RecyclerView>(R.id.channelGrid)
        StandIn.waitUntil { (grid.adapter?.itemCount ?: 0) > 0 }
        val categories = home.findViewById<RecyclerView>(R.id.categoryList).adapter as CategoryAdapter
        val channels: List<Channel> = (grid.adapter as ChannelAdapter).currentList
        println("== ${home.title} on ${StandIn.server.baseUrl}")
        println("Heading: ${home.findViewById<TextView>(R.id.currentCategoryText).text}")
        println("Categories: ${categories.currentList.joinToString(" | ")}")
        println("Channels (${channels.size}): ${channels.joinToString(" | ") { it.title }}")
        println("Requests the stand-in answered (each /api/ one signed): ${StandIn.server.requests.joinToString()}")
    }
}
