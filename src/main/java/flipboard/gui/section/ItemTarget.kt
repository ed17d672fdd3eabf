/*
 * Describes what a tapped item opens: a URL, a section or a feed item. Each kind has an optional
 * anchor view, label and shared view, and a position that defaults to Defaults.position. Because
 * the class is sealed, a when over it covers the three subclasses.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section
import res.Defaults

sealed class ItemTarget(
        anchorView: View?,
        label: String?,
        sharedView: View?,
        position: Int
) {
    /**
     * The base-class properties are set from constructor parameters, so each subclass forwards its
     * own values to them.
     */
    val anchorView = anchorView
    val label = label
    val sharedView = sharedView
    val position = position

    class UrlTarget(

            val url: String,
            anchorView: View? = null,
            label: String? = null,
            sharedView: View? = null,
            position: Int = Defaults.position
    ) : ItemTarget(anchorView, label, sharedView, position)

    class SectionTarget(

            val section: Section,
            anchorView: View? = null,
            label: String? = null,
            sharedView: View? = null,
            position: Int = Defaults.position
    ) : ItemTarget(anchorView, label, sharedView, position)

    class FeedItemTarget(
            val feedItem: FeedItem,
            anchorView: View? = null,
            label: String? = null,
            sharedView: View? = null,
            position: Int = Defaults.position
    ) : ItemTarget(anchorView, label, sharedView, position) {
        /**
         * A three-argument constructor that sets sharedView to null and position to
         * Defaults.position, the same values as the defaults.
         */
        constructor(feedItem: FeedItem, anchorView: View?, label: String?) : this(feedItem, anchorView, label, null, Defaults.position)
    }
}
