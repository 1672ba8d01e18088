package com.dratara.nav.util

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

/**
 * Thin wrapper around Android's TextToSpeech engine.
 * Initialises the engine on construction and keeps a single instance bound
 * to the application context.
 */
class TtsHelper private constructor(private val context: Context) :
    TextToSpeech.OnInitListener {

    companion object {
        private const val TAG = "TtsHelper"

        @Volatile private var instance: TtsHelper? = null
        /**
         * Double-checked locking: the volatile read skips the lock once created, and the second
         * check stops two threads both constructing an engine.
         */
        fun getInstance(context: Context): TtsHelper =
            instance ?: synchronized(this) {
                // The application context is kept so the singleton does not hold on to an
                // activity.
                instance ?: TtsHelper(context.applicationContext).also { instance = it }
            }
    }

    private var tts: TextToSpeech? = null
    private var isReady = false

    init {
        // Initialisation is asynchronous; speak calls before onInit reports success are silently
        // dropped.
        tts = TextToSpeech(context, this)
    }

    override fun onInit(status: Int) {
        isReady = status == TextToSpeech.SUCCESS
        if (isReady) {
            tts?.setLanguage(Locale.getDefault())
        } else {
            Log.e(TAG, "TTS init failed: $status")
        }
    }

    /**
     * Speak [text]. If [flush] is true (default) any in-progress utterance
     * is interrupted immediately.
     */
    fun speak(text: String, flush: Boolean = true) {
        // Blank text is dropped, as is everything after shutdown, because isReady is cleared
        // there.
        if (!isReady || text.isBlank()) return
        tts?.speak(
            text,
            if (flush) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD,
            null,
            null
        )
    }

    /**
     * After shutdown the singleton instance stays, but it can no longer speak, since the engine is
     * not recreated.
     */
    fun shutdown() {
        tts?.shutdown()
        tts = null
        isReady = false
    }
}
