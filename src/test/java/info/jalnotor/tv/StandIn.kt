package info.jalnotor.tv

import android.app.Activity
import android.os.Looper
import info.jalnotor.tv.stub.StubServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The server stand-in, started once and set as the app's base URL before the app first calls it. */
object StandIn {
    val server: StubServer by lazy {
        StubServer().start().also { System.setProperty("jalnotor.api.url", it.baseUrl) }
    }

    /** Runs block while the stand-in cannot be reached, then starts it again on its port. */
    fun <T> whileServerDown(block: () -> T): T {
        val port = java.net.URI(server.baseUrl).port
        server.stop()
        try {
            return block()
        } finally {
            server.start(port)
        }
    }

    /** The manifest's launcher activity, built from its launch intent as the Android launcher does. */
    fun launchApp(): ActivityController<Activity> {
        server
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activityClass, intent)
    }

    /** Lets pending work finish: the main looper and the app's background threads. */
    fun settle() {
        waitUntil(tries = 40) { false }
    }

    /** Runs the main looper (its clock in steps of stepMs) until the condition holds. */
    fun waitUntil(stepMs: Long = 20, tries: Int = 500, condition: () -> Boolean): Boolean {
        repeat(tries) {
            if (condition()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(5)
        }
        return condition()
    }
}
