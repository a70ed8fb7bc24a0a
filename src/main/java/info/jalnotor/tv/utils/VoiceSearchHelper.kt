package info.jalnotor.tv.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for the microphone (request code 1001, answered in the activity's
 * onRequestPermissionsResult), then listens and hands the first result on.
 */
class VoiceSearchHelper(private val context: Context) {

    companion object {
        const val REQUEST_RECORD_AUDIO = 1001
    }

    private var recognizer: SpeechRecognizer? = null

    fun showVoiceSearchDialog(activity: Activity, onResult: (String) -> Unit) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
            return
        }
        destroy()
        val dialog = AlertDialog.Builder(activity)
            .setTitle("🎤 Listening...")
            .setMessage("Say a channel name")
            .setNegativeButton("Cancel") { _, _ -> destroy() }
            .show()

        recognizer = SpeechRecognizer.createSpeechRecognizer(context).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle?) {
                    dialog.dismiss()
                    val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                    if (text.isNullOrBlank()) {
                        Toast.makeText(activity, "No match", Toast.LENGTH_SHORT).show()
                    } else {
                        onResult(text)
                    }
                }

                override fun onError(error: Int) {
                    dialog.dismiss()
                    val message = if (error == SpeechRecognizer.ERROR_NO_MATCH) "No match" else "Voice search failed"
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }

                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            startListening(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            )
        }
    }

    fun destroy() {
        recognizer?.destroy()
        recognizer = null
    }
}
