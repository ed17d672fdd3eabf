/*
 * Routes a tapped section item to the screen that shows it. openItem sends article items to
 * ShareIntentHelper's custom-tab path when that is enabled and otherwise calls openItemDirectly.
 * openItemDirectly unwraps ad items and picks a handler from the unwrapped item's type: section
 * link, album, feed action, tablet launch, video, or a plain item intent. startItemIntent and
 * launchItem form the shared tail of the intent-based paths: they add extras, make sure the
 * section holds the item, and start the item screen with request code 20034.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.activity.viewModels
import core.R
import feeditems.AdItem
import feeditems.AlbumItem
import feeditems.ArticleItem
import feeditems.ContentItem
import feeditems.FeedActionItem
import feeditems.SectionLinkItem
import feeditems.StoryItem
import feeditems.StubItem
import feeditems.TrackedItem
import feeditems.VideoItem
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUsage
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ItemOpener
import itemlaunch.ItemIntents
import itemlaunch.VideoLauncher
import tracking.ItemTracker

/**
 * Opens an item from a section.
 * Article items go through [ShareIntentHelper] when it is enabled.
 */
fun openItem(
    item: ContentItem<FeedItem>,
    section: Section,
    carouselPosition: Int? = null,
    activity: FlipboardActivity,
    openedFromSeneca: Boolean,
    view: View?,
    navFrom: String,
    launchFlag: Boolean = false,
    isPromoted: Boolean = false,
    filter: UsageEvent.Filter? = null,
) {
    // Only ArticleItem takes the custom-tab path, and carouselPosition, isPromoted and launchFlag
    // are not passed along on it.
    if (item is ArticleItem && ShareIntentHelper.useCustomTabs()) {
        ShareIntentHelper.openItemInCustomTab(item, section, activity, openedFromSeneca, view, navFrom, filter)
        return
    }
    // openItemDirectly declares isPromoted before launchFlag, the reverse of openItem, so these
    // positional arguments follow that order.
    openItemDirectly(item, section, carouselPosition, activity, openedFromSeneca, view, navFrom, isPromoted, launchFlag, filter)
}

internal fun openItemDirectly(
    item: ContentItem<FeedItem>,
    section: Section,
    carouselPosition: Int? = null,
    activity: FlipboardActivity,
    openedFromSeneca: Boolean,
    view: View?,
    navFrom: String,
    isPromoted: Boolean = false,
    launchFlag: Boolean = false,
    filter: UsageEvent.Filter? = null,
) {
    // openedItem may be replaced by an ad's inner item, and the type checks below test openedItem,
    // but most calls further down still pass the outer item.
    var openedItem: ContentItem<*> = item
    var adObject: Ad? = null
    // For an Ad payload the click is always tracked first. If deeplink_clicks is set, the ad's
    // clickUrl opens in a VIEW intent and routing stops. Otherwise the inner item is routed with
    // adObject kept for referral data.
    if (item is AdItem) {
        val payload = item.ad
        if (payload is Ad) {
            adObject = payload
            FlipboardUsage.trackAdClick(item.clickValue, item.clickTrackingUrls, payload, false)
            if (payload.deeplink_clicks) {
                activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse(item.clickUrl)))
                return
            }
            openedItem = item.innerItem
        }
    }
    // Stub items open nothing, including a stub inside an ad whose click was already tracked.
    if (openedItem is StubItem) return

    if (openedItem is SectionLinkItem) {
        // For example, navFrom "layout" is reported as "section_item", and "search" passes through
        // unchanged.
        val usageNavFrom = if (navFrom == "layout") "section_item" else navFrom
        SectionNavigator.forLink(openedItem.validSectionLink, adObject, section)
            .startActivity(activity, usageNavFrom, section.remoteId, openedItem.id, filter = filter)
    } else if (openedItem is AlbumItem) {
        ItemOpener.openAlbum(item.feedItem, activity, "item-album")
    } else if (openedItem is FeedActionItem) {
        // Uses the activity's viewModels delegate, so the view model is scoped to the activity.
        val viewModel by activity.viewModels<FeedActionsViewModel>()
        viewModel.showItemDetails(
            SectionNavArgs(activity, section, "layout_item", filter = filter),
            ItemDisplayOptions.FeedItemDisplayOptions(item.feedItem)
        )
    } else if (FlipboardManager.instance.isTablet && openedItem !is VideoItem) {
        val intent = ItemIntents.createIntent(activity, item.id, section.remoteId, navFrom, launchFlag, filter)
        launchItem(intent, item, adObject, section, carouselPosition, activity, view, isPromoted)
    } else if (openedItem is VideoItem) {
        val sectionId = section.remoteId
        // The link's remoteId becomes null when the section meta's getVideoIcon() is true, and is
        // kept otherwise.
        val linkRemoteId: String? = item.sectionLink?.remoteId?.takeUnless {
            section.meta.getVideoIcon()
        }
        val videoUrl = item.feedItem.getVideoUrl()
        VideoLauncher.openVideo(
            activity,
            sectionId,
            linkRemoteId,
            item.feedItem.getIdString(),
            item.feedItem,
            videoUrl,
            navFrom,
            true,
            false,
            filter = filter,
        )
    } else {
        // Opens are tracked only for TrackedItem, passing 0 as the last argument.
        if (openedItem is TrackedItem) {
            ItemTracker.trackItemOpened(
                section,
                item.feedItem,
                0
            )
        }
        startItemIntent(
            activity = activity,
            section = section,
            item = item,
            ad = adObject,
            carouselPosition = carouselPosition,
            openedFromSeneca = openedFromSeneca,
            view = view,
            navFrom = navFrom,
            launchFlag = launchFlag,
            isPromoted = isPromoted,
            filter = filter
        )
    }
}

private fun startItemIntent(
    activity: FlipboardActivity, section: Section, item: ContentItem<FeedItem>,
    ad: Ad?, carouselPosition: Int?, openedFromSeneca: Boolean, view: View?,
    navFrom: String, launchFlag: Boolean, isPromoted: Boolean, filter: UsageEvent.Filter?
) {
    val intent = ItemIntents.createIntent(activity, item.id, section.remoteId, navFrom, launchFlag, filter)
    // Seneca launches carry the activity's launchedByFlipboardActivity value plus an
    // opened_from_seneca marker.
    if (openedFromSeneca) {
        intent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboardActivity)
        intent.putExtra("opened_from_seneca", true)
    }
    launchItem(intent, item, ad, section, carouselPosition, activity, view, isPromoted)
}

private fun launchItem(
    intent: Intent, item: ContentItem<FeedItem>, ad: Ad?, section: Section,
    carouselPosition: Int?, activity: FlipboardActivity, view: View?, isPromoted: Boolean
) {
    intent.putExtra("extra_item_promoted", isPromoted)
    // The carousel position is added only when it is non-null.
    carouselPosition?.let { intent.putExtra("position_in_round_up_item_carousel", it.toInt()) }
    // Appends the item to the section if no item with its id is present, so the section holds it
    // before the item screen starts.
    if (section.findItem(item.id) == null) {
        section.addItems(listOf(item.feedItem))
    }
    // A tablet with a source view gets a scale-up animation from that view's full bounds. Without
    // a view, tablets fall through to the plain start.
    if (FlipboardManager.instance.isTablet && view != null) {
        val bundle = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle()
        ItemIntents.startItemWithOptions(activity, item.feedItem, section, intent, 20034, bundle)
    } else {
        ItemIntents.startItem(activity, item.feedItem, section, intent, 20034)
        // Only on the plain-start path does a StoryItem get the custom enter transition and have
        // its click-tracking URL reported along with the ad.
        if (item is StoryItem) {
            activity.overridePendingTransition(R.anim.item_open_enter, 0)
            item.clickTracking?.url?.let { FlipboardUsage.trackAdUrl(it, ad, true, false) }
        }
    }
}
