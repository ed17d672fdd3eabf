package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import flipboard.app.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlintAdManager
import flipboard.service.Section

/**
 * An ad's item view: shows the ad item's image and text, attributed as sponsored.
 */
open class SponsoredItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BaseItemView(context, attrs) {
    override fun show(item: FeedItem?) {
        super.show(item)
        setTextOrGone(attributionView, context.getString(R.string.item_sponsored))
    }
}

/**
 * A full-page ad: shows the item of the bound ad, else the one of [pageAd], else the page's. A tap
 * reports the ad's click and opens its link.
 */
class AdItemView(context: Context, attrs: AttributeSet?) : SponsoredItemView(context, attrs) {
    private var adItem: FeedItem? = null

    var pageAd: Ad? = null
        set(value) {
            field = value
            show(item)
        }

    fun bindAd(section: Section, adHolder: AdManager.AdHolder?) {
        this.section = section
        adItem = adHolder?.ad?.item
        adHolder?.ad?.let { ad ->
            setOnClickListener {
                FlintAdManager.onAdClicked(ad)
                ad.click_url?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            }
        }
        show(item)
    }

    override fun show(item: FeedItem?) {
        super.show(adItem ?: pageAd?.item ?: item)
    }
}

/**
 * A unified native ad shows the ad item itself; other native ads show the item they promote.
 */
class NativeAdItemView(context: Context, private val isUnifiedNative: Boolean) : SponsoredItemView(context) {
    override fun show(item: FeedItem?) {
        super.show(if (isUnifiedNative) item else item?.refersTo ?: item)
    }
}

class MraidAdItemView(context: Context) : SponsoredItemView(context) {
    fun setLightBackground(light: Boolean) {
        setBackgroundResource(if (light) R.color.item_ad_light_background else R.drawable.item_background)
    }
}

/**
 * While flipping, touches go to the page flip, not to the ad's content.
 */
class MraidFlippingItemView(context: Context) : SponsoredItemView(context) {
    private var flipping = false

    fun setFlipping(flipping: Boolean) {
        this.flipping = flipping
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = flipping || super.onInterceptTouchEvent(ev)
}

/**
 * A blended video ad sits in its area like a post (image fitted); alone it fills the area.
 */
class VideoAdItemView(context: Context, attrs: AttributeSet?) : SponsoredItemView(context, attrs) {
    fun setBlend(blend: Boolean) = setIsFullBleed(!blend)
}

class SponsoredStoryboardItemView(context: Context) : SponsoredItemView(context)
