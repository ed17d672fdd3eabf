package util

import android.os.SystemClock

/**
 * Turns visibility changes into page entered / page left calls, the latter with the time the page
 * was visible.
 */
class VisibilityTracker(private val listener: VisibilityListener) {

    interface VisibilityListener {
        fun onPageEntered()
        fun onPageLeft(pageTimeMs: Long)
    }

    private var visibleSince = -1L

    fun setVisible(visible: Boolean) {
        if (visible && visibleSince < 0) {
            visibleSince = SystemClock.elapsedRealtime()
            listener.onPageEntered()
        } else if (!visible && visibleSince >= 0) {
            val visibleMs = SystemClock.elapsedRealtime() - visibleSince
            visibleSince = -1L
            listener.onPageLeft(visibleMs)
        }
    }
}
