package com.dorvetia.dorvetia2.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Runs work on a background thread, then onDone on the main thread (so onDone may touch views and
 * dialogs). Without work, only onDone runs, after a round trip through the background thread.
 */
class BackgroundTask(private val work: () -> Unit = {}, private val onDone: () -> Unit) {

    fun execute() {
        val mainHandler = Handler(Looper.getMainLooper())
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                work()
            } finally {
                mainHandler.post { onDone() }
                executor.shutdown()
            }
        }
    }
}
