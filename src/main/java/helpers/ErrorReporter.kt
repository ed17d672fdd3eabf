package helpers

import android.util.Log

/** Where the app sends errors it recovers from: they go to the log, tagged, with what was going on. */
object ErrorReporter {
    private const val TAG = "ErrorReporter"

    fun report(throwable: Throwable, message: String) {
        Log.w(TAG, message, throwable)
    }
}

fun logNonFatal(throwable: Throwable, message: String) = ErrorReporter.report(throwable, message)
