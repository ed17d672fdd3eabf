/*
 * Keeps one LogChannel per name in a map guarded by a lock. Debug messages print only while the
 * channel is enabled, but exceptions always print as warnings.
 */
package flipboard.util

import android.util.Log

/**
 * A named debug log channel, off until enabled. One instance per name.
 */
class LogChannel private constructor(val name: String) {
    var isEnabled = false

    fun log(message: String) {
        // main logs under "flipboard", and other channels under "flipboard: " plus their name.
        if (isEnabled) Log.d(if (this === main) tag else "$tag: $name", message)
    }

    fun logException(e: Throwable) {
        Log.w(if (this === main) tag else "$tag: $name", e)
    }

    companion object {
        const val tag = "flipboard"
        private val channels = HashMap<String, LogChannel>()

        @JvmStatic
        fun create(name: String): LogChannel = synchronized(channels) { channels.getOrPut(name) { LogChannel(name) } }

        @JvmField
        val main = create("main")

        @JvmStatic
        fun defaultLogger(): LogChannel = main
    }
}
