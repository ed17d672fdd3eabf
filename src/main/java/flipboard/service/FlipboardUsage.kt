package flipboard.service

import android.view.View
import extensions.ioSafe
import flipboard.model.Ad
import helpers.logNonFatal
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reports what was shown and clicked: metric values and tracking URLs are requested (fire and forget), ad
 * impressions are also posted on [adImpressionBus] for the pages counting them.
 */
object FlipboardUsage {
    enum class MetricType { IMPRESSION, CLICK }

    @JvmField
    val adImpressionBus = EventBus<Ad>()
    private val client by lazy { OkHttpClient() }

    fun submitMetric(metric: String, extra: String?, retry: Boolean, immediately: Boolean) =
        hit(metric, "extra" to extra, "retry" to retry.toString(), "immediate" to immediately.toString())

    fun submitViewedMetric(viewed: String, timeMs: Long, itemsOnPage: Int, impressions: Int, immediately: Boolean) =
        hit(
            viewed, "time_spent" to timeMs.toString(), "num_items" to itemsOnPage.toString(),
            "impressions" to impressions.toString(), "immediate" to immediately.toString()
        )

    fun submitImpression(value: String?, type: MetricType, urls: List<String>?, immediately: Boolean, ad: Ad, view: View) {
        adImpressionBus.post(ad)
        urls.orEmpty().forEach { hit(it, "value" to value, "type" to type.name, "visible" to view.isShown.toString()) }
    }

    fun trackAdClick(value: String?, urls: List<String>?, ad: Ad, immediately: Boolean) =
        urls.orEmpty().forEach { hit(it, "value" to value, "ad_id" to ad.ad_id) }

    fun trackAdUrl(url: String, ad: Ad?, isClick: Boolean, immediately: Boolean) =
        hit(url, "ad_id" to ad?.ad_id, "click" to isClick.toString())

    private fun hit(url: String, vararg params: Pair<String, String?>) {
        val builder = url.toHttpUrlOrNull()?.newBuilder() ?: return
        params.forEach { (key, value) -> if (value != null) builder.addQueryParameter(key, value) }
        val request = Request.Builder().url(builder.build()).build()
        Schedulers.io().scheduleDirect {
            try {
                client.newCall(request).execute().close()
            } catch (e: Exception) {
                logNonFatal(e, "usage $url")
            }
        }
    }
}

object FlintAdManager {
    @JvmStatic
    fun onAdClicked(ad: Ad) = FlipboardUsage.trackAdClick(ad.click_value, ad.click_tracking_urls, ad, false)
}

/** The page of the current session the user is on, for the session's analytics. */
object FlipboardAnalytics {
    var pageIndex = -1
        private set
    var trackingId: String? = null
        private set

    @JvmStatic
    fun updateSessionPageView(index: Int, trackingId: String?) {
        pageIndex = index
        this.trackingId = trackingId
    }
}

object AdManager {
    /** An ad and the view it is shown in. */
    class AdHolder(val ad: Ad, val view: View?)

    /** Asks the ad server for the section's full-page ad; [onAd] gets it on the main thread when there is one. */
    fun requestFullPageAd(section: Section, onAd: (AdHolder) -> Unit): Disposable =
        FlipboardManager.instance.flap.getFullPageAd(section.remoteId)
            .ioSafe()
            .subscribe({ response -> response.result?.let { onAd(AdHolder(it, null)) } }, { logNonFatal(it, "ad ${section.remoteId}") })
}
