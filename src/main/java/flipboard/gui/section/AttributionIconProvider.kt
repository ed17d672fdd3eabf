/*
 * Builds the publisher attribution icon anew on each call, loading it through the publisher's
 * context; the result may be null.
 */
package flipboard.gui.section

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import resources.R

internal class AttributionIconProvider(private val publisher: AttributionPublisher) : Function0<Drawable?> {
    override fun invoke(): Drawable? = ContextCompat.getDrawable(publisher.context, R.drawable.attribution_publisher_icon)
}
