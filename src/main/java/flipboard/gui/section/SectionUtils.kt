package flipboard.gui.section

import android.content.Context
import flipboard.app.R
import flipboard.model.Image
import flipboard.model.Metric
import util.NumberFormats

object SectionUtils {
    /** "1.2K followers": the server's display value when it sends one, else the counted value. */
    @JvmStatic
    fun formatMetric(context: Context, metric: Metric): String {
        val count = metric.displayValue ?: NumberFormats.formatCount(metric.value.toInt())
        return if (metric.type == "follower") {
            context.getString(R.string.metric_followers_format, count)
        } else {
            context.getString(R.string.metric_format, count, metric.type)
        }
    }

    /** Our own avatars come in sizes (the small one fits a row); other services' only as their original. */
    @JvmStatic
    fun getAuthorImageUrl(authorImage: Image?, service: String?): String? =
        if (service == null || service == "flipboard") authorImage?.smallURL ?: authorImage?.bestUrl else authorImage?.source ?: authorImage?.bestUrl
}
