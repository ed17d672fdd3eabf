package flipboard.gui.section

import android.content.Context

/**
 * Something that shows a publisher's attribution; views implement it through their own context.
 */
interface AttributionPublisher {
    val context: Context
}
