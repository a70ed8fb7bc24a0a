package info.jalnotor.tv.utils

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/**
 * Closes the activity when the chosen time runs out; 0 minutes is "Off".
 */
class SleepTimerManager(private val activity: Activity) {

    companion object {
        private val MINUTES = intArrayOf(0, 15, 30, 60, 90)
    }

    private val handler = Handler(Looper.getMainLooper())

    fun showTimerDialog() {
        val labels = MINUTES.map { if (it == 0) "Off" else "$it minutes" }.toTypedArray()
        AlertDialog.Builder(activity)
            .setTitle("Sleep timer")
            .setItems(labels) { _, which -> setTimer(MINUTES[which]) }
            .show()
    }

    private fun setTimer(minutes: Int) {
        handler.removeCallbacksAndMessages(null)
        if (minutes == 0) {
            Toast.makeText(activity, "Sleep timer off", Toast.LENGTH_SHORT).show()
            return
        }
        handler.postDelayed({ activity.finish() }, minutes * 60_000L)
        Toast.makeText(activity, "Sleep timer: $minutes minutes", Toast.LENGTH_SHORT).show()
    }

    fun destroy() {
        handler.removeCallbacksAndMessages(null)
    }
}
