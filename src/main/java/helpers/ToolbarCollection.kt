package helpers

import androidx.appcompat.widget.Toolbar

/**
 * A pool of detached toolbars, kept for reuse by later pages. Toolbars past the capacity are dropped.
 */
class ToolbarCollection(private val capacity: Int) {
    val toolbars: MutableList<Toolbar> = ArrayList(capacity)

    fun add(toolbar: Toolbar) {
        if (toolbars.size < capacity) {
            toolbars += toolbar
        }
    }
}
