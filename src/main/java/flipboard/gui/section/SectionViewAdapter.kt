/*
 * Turns a list of Group objects into page views for a FlipView. instantiateItem builds one page
 * per group through the companion ViewFactory and decorates the first page according to the kind
 * of section. It then either binds a toolbar or, for the first page of a topic space, wraps the
 * page with a subsection bar and a carousel card. createPageForGroup picks the page class from the
 * group's page type, and for content pages it creates one item view per feed item with
 * createItemView, adjusting full-bleed, margin and header settings as it goes. createItemView
 * picks an item view class through an ordered chain of checks and falls back to a placeholder.
 * Toolbars taken from destroyed pages go into a shared collection that later bindToolbar calls
 * receive.
 */
package flipboard.gui.section

import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.FLTextIntf
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.gui.section.item.PlaceholderItemViewHolder
import flipboard.gui.section.item.SectionItem
import flipboard.gui.section.item.PostItemView
import flipboard.gui.section.item.DiscoModItemView
import flipboard.gui.section.item.NotesItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.gui.section.item.CustomVideoItemView
import flipboard.gui.section.item.InlineVideoItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.MraidFlippingItemView
import flipboard.gui.section.item.DiscoModStyle
import flipboard.gui.section.item.PageboxMessageView
import flipboard.gui.section.item.RecommendedMagazinesView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.SponsoredStoryboardItemView
import flipboard.gui.section.item.CarouselCoverItemView
import flipboard.gui.section.item.StoryboardPostItemView
import flipboard.gui.section.item.VideoPostItemView
import flipboard.gui.section.item.PostItemLegacyView
import flipboard.gui.section.item.RoundUpItemView
import sectioncover.SectionCoverItemView
import recommendations.RecommendedTopicsView
import invites.InviteManager
import flipboard.model.FeedItem
import flipboard.model.invalidInvite
import flipboard.model.ItemFromServer
import flipboard.model.SectionPageTemplate
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.FlipboardManager
import flipboard.service.RemoteConfig
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.space.Space
import flipboard.util.LogChannel
import pager.FlipPagerAdapter
import toolbox.ColorUtils
import helpers.ToolbarCollection
import toolbox.DeviceUtil
import helpers.ItemListUtils
import util.ViewUtils
import helpers.ErrorReporter
import toolkit.ListJoiner

/**
 * The adapter keeps every constructor argument for its whole life and hands them to each page that
 * instantiateItem builds. When mParentSection is non-null, it replaces section when
 * instantiateItem decides how to decorate the first page and whether a loading first page skips
 * the toolbar.
 */
class SectionViewAdapter(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val mParentSection: Section?,
        private val mSubsections: List<ValidSectionLink>?,
        private val subsectionBarListener: Space.SpaceCallbacks?,
        private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
        private val onClickListener: View.OnClickListener,
        private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
        private val onUpClickListener: View.OnClickListener,
        private val mastheadClickListener: View.OnClickListener,
        private val onHorizontalPageChange: () -> Unit,
        private val navFrom: String,
        private val showHeader: Boolean,
        private val enableFollowButton: Boolean,
        private val wantsTransparentHeader: Boolean,
        private val usageTracker: FeedActionsHandler?,
        private val isTopicSpace: Boolean,
        private val sectionPageDestroyed: (Group) -> Unit
) : FlipPagerAdapter() {

    /**
     * Filled only by the event-bus subscription in init. createPageForGroup reads it for each
     * item, so an id added here takes effect only on pages built after that point. Pages already
     * on screen are not rebuilt by this adapter.
     */
    private val hiddenItemIds = mutableSetOf<String>()

    /**
     * Holds the toolbars detached from destroyed [SectionPage]s.
     */
    private val viewRecycler: ToolbarCollection = ToolbarCollection(6)

    /**
     * The host's page slider, handed to every page so pages leave room for it.
     */
    var scrubber: SectionScrubber? = null

    /**
     * Position in this list is the page index. getCount returns its size and instantiateItem
     * indexes it directly.
     */
    var groups: List<Group> = emptyList()
        set(groups) {
            // The new list is stored before the pager is notified, so any callback fired by
            // notifyDataSetChanged already sees the new groups.
            field = groups
            notifyDataSetChanged()
        }

    init {
        // Remember the ids of items reported by these messages, their pages show a placeholder instead
        ViewUtils.bindToLifecycle(FlipboardManager.instance.user.eventBus.events(), activity)
                .subscribe { message ->
                    if (message is User.ItemHiddenMessage) {
                        // Items with a null id are ignored, so they can never be matched by
                        // hiddenItemSet.contains(item.id) later on.
                        message.item.id?.let {
                            hiddenItemIds.add(it)
                        }
                    }
                }
    }

    /**
     * Undoes instantiateItem. It removes the page view, recovers the page's toolbar for reuse and
     * reports the page's group through sectionPageDestroyed.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The cast runs before the SectionPage check, so every obj passed here must be a
        // ViewGroup. Both kinds of view returned by instantiateItem are ViewGroups: the page
        // itself or the FrameLayout wrapper.
        container.removeView(obj as ViewGroup)
        // Only bare SectionPage objects reach the toolbar recycling and the destroy callback. The
        // FrameLayout wrapper for the first page of a topic space fails this check, so neither
        // step runs for it.
        if (obj is SectionPage) {
            val headerView = obj.headerView
            val cachedToolbar = headerView?.toolbar
            // A page without a header, or a header without a toolbar, has nothing to recycle.
            if (headerView != null && cachedToolbar != null) {
                // remove the view now
                headerView.removeView(cachedToolbar)
                // A toolbar goes into the collection only when it has no parent left. A view that
                // still has a parent cannot be added to another header.
                if (cachedToolbar.parent == null) {
                    viewRecycler.add(cachedToolbar)
                } else {
                    // this should not happen, if it does someone tried to attach a view we've previously detached
                    ErrorReporter.report(IllegalStateException("Toolbar still had a parent"),
                            "Parent was a " + (cachedToolbar.parent?.let { it::class.java }))
                }
            }
            // The destroy callback is queued on the container instead of being called inline, so
            // sectionPageDestroyed runs after destroyItem and the pager's current pass have
            // returned.
            container.post {
                sectionPageDestroyed.invoke(obj.group)
            }
        }
    }

    /**
     * Every group becomes exactly one page, including loading, no-content and ad groups.
     */
    override fun getCount(): Int {
        return groups.size
    }

    /**
     * obj may be the SectionPage itself or the topic-space wrapper, whose first child holds the
     * subsection bar and then the page. Groups are matched with indexOf, so equality decides
     * whether a page keeps its place.
     */
    override fun getItemPosition(obj: Any): Int {
        // Unwrapping mirrors instantiateItem. For the topic-space wrapper, child 0 of the
        // FrameLayout is the vertical LinearLayout, and its child 1 is the page, because child 0
        // is the subsection bar.
        var page : SectionPage? = null
        if ( obj is SectionPage) {
            page = obj
        } else if (obj is ViewGroup) {
            // When the first child is not a LinearLayout, it is used as it is. This covers any
            // other ViewGroup whose first child is a SectionPage.
            val childAt = obj.getChildAt(0).let { if (it is LinearLayout) it.getChildAt(1) else it }
            if (childAt is SectionPage) {
                page = childAt
            }
        }
        if (page != null) {
            // Example: a page built for the group at index 3 that moves to index 1 after the list
            // changes returns 1. A page whose group was dropped returns POSITION_NONE.
            val indexOf = groups.indexOf(page.group)
            if (indexOf >= 0) {
                return indexOf
            }
        }
        // the page's group is no longer in the list
        return POSITION_NONE
    }

    /**
     * Builds the page view for groups[position], adds it to the FlipView with attachPage and
     * returns that same view as the key object. isViewFromObject depends on the key and the view
     * being the same object.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The cast requires that this adapter is only ever attached to a FlipView.
        val flipView = container as FlipView
        val group = groups[position]
        // When the header is not shown this is always true, so every item of the page gets hideHeader
        // in its ItemViewFlags, and the isFullBleed computed in createItemView is then always
        // false. all{} is true on an empty item list.
        val hideHeader = if (showHeader) {
           // Example with showHeader true: items [mraid, mraid] give true, items [post, an mraid
           // item that is full bleed] give true, and items [post] give false.
           group.items.all{ it.type == "mraid"} || group.items.any{ it.isMraidFullBleed }
        } else {
            true
        }
        // Stored on the group before the page is built. createPageForGroup reads group.hideHeader
        // when it makes each item's ItemViewFlags, so this order matters.
        group.hideHeader = hideHeader
        // A group of page type FAVORITE_COVER makes createItemView choose the carousel and
        // video-post views on tablets.
        val markAsFavoriteCover = group.pageType == Group.GroupPageType.FAVORITE_COVER
        val sectionPage = ViewFactory.createPageForGroup(activity, section,
                mParentSection, group, markAsFavoriteCover, hiddenItemIds, onClickListener,
                onHorizontalPageChange, usageTracker, navFrom)
        // A subsection page is decorated according to its parent section, so a subsection of a
        // magazine still gets the magazine treatment on its first page.
        val finalSection = mParentSection ?: section

        // Only the first page is decorated. The checks are in priority order: a magazine header
        // wins over a magazine cover, then a profile page, then a generic cover page. A section
        // matching none of them gets no marking.
        if (position == 0) {
            if (finalSection.hasMagazineHeader()) {
                sectionPage.markAsMagazineHeader()
            } else if (finalSection.isMagazine()) {
                sectionPage.setMagazineCoverPage(true)
            } else if (finalSection.isProfile()) {
                sectionPage.markAsProfilePage()
            } else if (finalSection.hasCoverPage()) {
                sectionPage.markAsCoverPage()
            }
        }

        sectionPage.setFirstPageInFeed(position == 0)
        // The scrubber is read at build time. If it is assigned after a page was created, that
        // page keeps the old value until it is rebuilt.
        sectionPage.scrubber = scrubber
        val isTopicSpaceFirstPage = isTopicSpace && position == 0
        val pageView: ViewGroup
        // The first page of a topic space is wrapped: a vertical layout holds the subsection bar
        // above the page, and the carousel card is added last so it sits on top of both.
        // bindToolbar is not called for this page.
        if (isTopicSpaceFirstPage) {
            // ---- Subsection bar ----
            val subsectionsBar = TopicSpaceSubsectionsBar(activity)
            // The bar is hidden when the subsection list is null or empty.
            subsectionsBar.setSubsectionBarVisible(mSubsections?.isNotEmpty() ?: false)

            pageView = FrameLayout( activity)

            // We wrap the section page and subsection bar in a common vertical layout.
            val secondLayer = LinearLayout(activity).apply{
                // The vertical layout is inset from the top by the topic_space_page_top_padding
                // dimension.
                setPadding(0,resources.getDimensionPixelSize(R.dimen.topic_space_page_top_padding),0,0)
                orientation = LinearLayout.VERTICAL
                // The subsections are wired into the bar only when the list is non-null. A
                // non-null empty list is still passed to setupSubsections while the bar stays
                // hidden.
                mSubsections?.let{
                    subsectionsBar.setShowUnderline( false )
                    subsectionsBar.setupSubsections(it, section.remoteId, subsectionBarListener,
                    { subsection  ->  onSubsectionSelected?.invoke(subsection)})
                }
            }

            // The bar takes only its natural height. The page below gets height 0 with weight 1.0,
            // so it fills all the remaining vertical space.
            secondLayer.addView(subsectionsBar, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            secondLayer.addView(sectionPage, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f))

            pageView.addView(secondLayer)
            val carouselCardView = CarouselCardView(activity)
            // The card is bound with the section and with the template's allowOverlayLogo setting.
            carouselCardView.bind(section, group.template.allowOverlayLogo)

            pageView.addView(carouselCardView)
        } else if (finalSection.isMagazine() && position==0 && group.pageType == Group.GroupPageType.LOADING) {
            // The first loading page of a magazine gets no header
            pageView = sectionPage
        } else {
            // This branch covers every page except the first page of a topic space and the first
            // loading page of a magazine. The shared viewRecycler is passed in, so the page's
            // header can use toolbars saved by destroyItem.
            sectionPage.bindToolbar(mastheadClickListener, onMenuItemClickListener, onUpClickListener,
                wantsTransparentHeader, enableFollowButton, viewRecycler, mSubsections, subsectionBarListener,
                onSubsectionSelected)
            pageView = sectionPage
        }
        // Items are bound only after the page's decoration and toolbar are set up.
        sectionPage.bindItems()
        // The second argument is false only for the wrapped first page of a topic space.
        flipView.attachPage(pageView, !isTopicSpaceFirstPage)
        return pageView
    }

    /**
     * Works because instantiateItem returns the very view it attached, whether that is the page or
     * its wrapper.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view === o
    }

    /**
     * Stateless builders, also reachable without an adapter instance. createPageForGroup calls
     * createItemView for each item, and createItemView calls itself for round-up and activity
     * items.
     */
    companion object ViewFactory {
        /**
         * Picks the page class from the group: NO_CONTENT gives an invite or a cleared loading
         * page, LOADING gives a loading page, a group with an ad gives a full-bleed ad page, and
         * any other group gives a SectionPage filled with item views. Items whose id is in
         * hiddenItemSet are built as hidden placeholders.
         */
        fun createPageForGroup(
            activity: FlipboardActivity,
            section: Section,
            parentSection: Section?,
            group: Group,
            markAsFavoriteCover: Boolean,
            hiddenItemSet: Set<String>,
            onClickListener: View.OnClickListener,
            onHorizontalPageChange: () -> Unit,
            usageTracker: FeedActionsHandler?,
            navFrom: String
        ): SectionPage {
            ItemListUtils.logTrace("SectionViewAdapter.getPageForGroup")
            val sectionPage: SectionPage
            if (group.pageType == Group.GroupPageType.NO_CONTENT) {
                val invite = InviteManager.instance.getInvite(section.remoteId)
                // Precedence is (isInviteEnabled && invite != null) || invite == invalidInvite. An
                // invite equal to invalidInvite therefore gets an invite page even when invites
                // are not enabled for the section.
                if (section.isInviteEnabled() && invite != null || invite == invalidInvite) {
                    sectionPage = InviteSectionView(activity, invite!!, section, parentSection, navFrom)
                } else {
                    val loadingSectionView = LoadingSectionView(activity, section, parentSection, navFrom)
                    // Unlike the LOADING case below, the loading view is cleared here, because a
                    // no-content group is not waiting for items.
                    loadingSectionView.clearLoadingState()
                    sectionPage = loadingSectionView
                }
            } else if (group.pageType == Group.GroupPageType.LOADING) {
                sectionPage = LoadingSectionView(activity, section, parentSection, navFrom)
            } else if (group.ad != null) {
                // if this is an AdPage object in the section
                val adItemGM = group.ad.ad

                // create a AdSectionView with AdPage from server
                val adSectionView = AdSectionView(activity, group, section, parentSection, navFrom, adItemGM)
                // create the AdItemView, contained in AdSectionView above
                val adItemView = View.inflate(activity, R.layout.item_ad, null) as AdItemView
                // bind the ad to the AdItemView
                adItemView.bindAd(section, group.ad)
                // The item view gets the same ad object that the AdSectionView was built with.
                adItemView.pageAd = adSectionView.ad
                // adds the AdItemView to the AdSectionView
                adSectionView.addItemViewHolder(adItemView)
                // fills the entire page
                adSectionView.fullBleed = true
                sectionPage = adSectionView
            } else {
                sectionPage = SectionPage(activity, group, section, parentSection, usageTracker, navFrom)
                val allowVerticalPaging: Boolean
                // all{} is true on an empty item list, so a group with no items is treated as an
                // image page. On image pages, vertical paging follows isMobileNetworkConnected;
                // every other page type passes false.
                if (group.items.all { it.type == "image" }) {
                    sectionPage.setImagePage(true)
                    allowVerticalPaging = FlipboardManager.instance.isMobileNetworkConnected
                } else {
                    // Each of these flags is set only when every item shares that one type. A page
                    // mixing, for example, video and post items gets none of them.
                    if (group.items.all { it.type == "video" }) {
                        sectionPage.setVideoPage(true)
                    } else if (group.items.all { it.type == "section" }) {
                        sectionPage.setSectionTilePage(true)
                    } else if (group.items.all { it.type == "audio" }) {
                        sectionPage.setAudioPage(true)
                    }
                    allowVerticalPaging = false
                }
                // The returned value becomes the inverted flag in every item's ItemViewFlags.
                // createItemView uses it to choose between the inverted and the normal item
                // background.
                val isInverted = sectionPage.applyBackgroundTint(allowVerticalPaging)

                // Cleared after the first item that can play inline video, so at most one item per
                // page is allowed to auto-play. Example: with items [post with an h264 clip, video
                // with an h264 URL], only the post plays.
                var shouldPlayInlineVideo = true
                val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                val size = group.items.size
                // Create an item view for every item of the group
                for (i in 0 until size) {
                    var item: FeedItem = group.items.get(i)
                    var type: String? = item.type
                    // An item with no type is reported, and then the item it was referred by is
                    // used instead, when there is one, as a status item. The replacement keeps the
                    // slot and area index of the original.
                    if (type == null) {
                        ErrorReporter.report(IllegalStateException("Unknown item in group"), ListJoiner.join(listOf(item)))
                        if (LogChannel.main.isEnabled) Log.i(LogChannel.tag, "Not sure what kind of item $item is!")
                        // fall back to the referring item and show it as a status
                        item = item.referredByItems?.firstOrNull() ?: item
                        type = "status"
                    }

                    // Each item takes the template area at its own index, so the template must
                    // define at least as many areas for this orientation as the group has items.
                    val area = group.template.getAreas(isPortrait)[i]

                    val isFullBleed = (isPortrait && area.fullBleedPortrait
                            || !isPortrait && area.fullBleedLandscape)
                            && group.franchiseMeta == null

                    // Both checks require a non-null, non-empty string. A post with an excerpt or
                    // a title never takes the image full-bleed path below.
                    val isItemOverlaying = item.strippedExcerptText != null && item.strippedExcerptText.isNotEmpty()
                    val showItemTitle = item.title != null && item.title.isNotEmpty()

                    val itemView: SectionItem?
                    val inflater = LayoutInflater.from(activity)

                    if (type == "pagebox") {
                        // A pagebox item requires group.pagebox. Without it, building the page
                        // throws.
                        val pagebox = group.pagebox
                                ?: throw IllegalStateException("Missing pagebox in pagebox group")
                        val hints = pagebox.pageboxHints
                        // pageboxList pages go full bleed only on tablets.
                        val pageboxHintEnabled = FlipboardManager.instance.isTablet
                        val passivePageboxTypes = listOf(
                                "pageboxCreateAccount",
                                "pageboxAddService",
                                "pageboxFindFriends",
                                "pageboxCompleteProfile")
                        // The view depends on the pagebox hint type. Any type not matched here
                        // yields a null view, and the item is then skipped: no placeholder is
                        // added.
                        when(hints.type) {
                            "pageboxList" -> {
                                itemView = View.inflate(activity, R.layout.item_pagebox_list, null) as PageboxList
                                sectionPage.fullBleed = pageboxHintEnabled
                            }
                            "pageboxGrid" -> itemView = View.inflate(activity, R.layout.item_pagebox_grid, null) as PageboxGrid
                            in passivePageboxTypes -> itemView = PageboxMessageView(activity)
                            "pageboxCarousel" -> {
                                itemView = View.inflate(activity, R.layout.item_pagebox_carousel, null) as PageboxPaginatedCarousel
                                sectionPage.fullBleed = true
                                // Only the carousel is bound here, with no item. The list, grid
                                // and message views are added unbound.
                                itemView.bindItem(parentSection, section, null)
                            }
                            else -> itemView = null
                        }
                    } else {
                        // Example: for a group whose firstItemDisplayNumber is 5, the item at
                        // index 2 gets positionInSection 7.
                        val positionInSection = group.firstItemDisplayNumber + i
                        // The header is hidden for the item when the group has franchise metadata
                        // or when instantiateItem marked the group hideHeader. itemsOnPage comes
                        // from the template, not from the group's actual item count.
                        val itemViewFlags = ItemViewFlags(area, isInverted, group.franchiseMeta != null || group.hideHeader, positionInSection, group.template.numberOfItems, i)
                        var videoItem : ItemFromServer? = null
                        // A plain video uses its own URL, a post uses its inline H.264 item and a
                        // native ad uses the inline item of the item it refers to. Any other item
                        // never auto-plays.
                        if (item.isVideo) {
                            videoItem = item
                        } else if (item.isPost) {
                            videoItem = item.inlineH264VideoItem
                        } else if ( item.isNativeAd) {
                            val refersTo = item.refersTo
                            videoItem = refersTo?.inlineH264VideoItem
                        }
                        val playInlineVideo = videoItem?.h264URL != null && shouldPlayInlineVideo

                        if (playInlineVideo) {
                            shouldPlayInlineVideo = false
                        }
                        // The item is built inside the page as its parent, with swipeFullBleedMode
                        // false. A hidden id yields a placeholder that carries the hidden-item
                        // message.
                        itemView = ViewFactory.createItemView(inflater, sectionPage, section, group, item, markAsFavoriteCover, itemViewFlags, playInlineVideo, hiddenItemSet.contains(item.id), onClickListener, onHorizontalPageChange, false, usageTracker)
                        // Determine if we need to (1) set the full bleed image to the max size of the display, (2) remove the margins around the item
                        val isLargeDisplay = FlipboardManager.instance.isTablet
                        // The page's fullBleed and fullMargin flags are written as each item is
                        // processed, so when several items set them, the last write wins. An item
                        // with a caption item, or a storyboard section, turns full bleed off.
                        if (item.captionItem != null || item.isStoryboardSection) {
                            sectionPage.fullBleed = false
                        } else if (type == "image" ||
                            (type == "post" && !isItemOverlaying && !showItemTitle && item.availableImage != null)) {
                            // An image page, or a bare post that has an image, goes full bleed
                            // only when isMobileNetworkConnected is false, the image fits the
                            // area's size and the area is full bleed for this orientation.
                            if (!FlipboardManager.instance.isMobileNetworkConnected && ImageItemViewPhone.canShowFullBleed(item, area.getWidth(isPortrait), area.getHeight(isPortrait)) && isFullBleed) {
                                sectionPage.fullBleed = true
                            }
                        } else if (type == "post" || type == "promotedAction") {
                            // Numbered sections never put posts full bleed.
                            if (!section.meta.numbered) {
                                // Posts with many images on a single-area page are not shown full bleed.
                                val isHighResImagePost = item.imageCount >= 12 && group.template.areas.size == 1
                                val hasAttribution = item.captionItem != null
                                if (!isHighResImagePost &&
                                    isFullBleed &&
                                    item.canShowFullBleedImage(area.getWidth(isPortrait), area.getHeight(isPortrait))
                                        && !hasAttribution) {
                                        sectionPage.fullBleed = true
                                }
                            }
                        } else if (item.isAlbum) {
                            item.items?.let {
                                // Only an album that is the single item of its group, and has at
                                // least one child item, gives the page a full margin.
                                if (it.isNotEmpty() && i == 0 && group.items.size == 1) {
                                    sectionPage.fullMargin = true
                                }
                            }
                        } else if (type == "audio") {
                            // Audio pages CAN be fullbleed
                            if (!FlipboardManager.instance.isMobileNetworkConnected && (isFullBleed)) {
                                sectionPage.fullBleed = true
                            }
                        } else if (type == "section") {
                            // On non-tablets this is always false. On tablets it follows whether
                            // the area is full bleed.
                            sectionPage.fullBleed = if (isLargeDisplay) isFullBleed else isLargeDisplay
                        } else if (item.isSectionCover) {
                            sectionPage.hideTitleView()
                        } else if (item.isMraidFullBleed) {
                            // Full-bleed MRAID items re-apply the tint with vertical paging
                            // allowed. The inverted value computed earlier is not updated, so the
                            // item flags already built keep it.
                            sectionPage.applyBackgroundTint(true)
                            sectionPage.fullBleed = isFullBleed
                            sectionPage.hideTitleView()
                        } else if (item.isVideoAd) {
                            // The header takes the ad's background colour only on a one-item
                            // template.
                            if (group.template.numberOfItems == 1) {
                                val backgroundColor = item.backgroundColor
                                sectionPage.setHeaderBackground(ColorUtils.parseColor(backgroundColor))
                            }
                        } else {
                            if (item.isStoryBoard) {
                                sectionPage.alwaysHideSeperator = true
                            } else if (item.isMraidAd) {
                                // A single MRAID ad fills the page. When it shares the page, the
                                // cast relies on createItemView having returned the ad holder's
                                // MraidAdItemView for this item.
                                if (itemViewFlags.itemsOnPage == 1) {
                                    sectionPage.fullBleed = true
                                    sectionPage.applyBackgroundTint(true)
                                } else {
                                    (itemView as MraidAdItemView).setLightBackground(true)
                                }
                            }
                        }
                    }

                    itemView?.let {
                        var itemToAdd = it
                        // Separate from hiddenItemSet: the section's own rule swaps the built view
                        // for a plain placeholder, without the hidden-item message text.
                        if (section.shouldHideItem(item)) {
                            itemToAdd = PlaceholderItemViewHolder(activity, sectionPage, R.layout.item_placeholder)
                        }
                        // Every view added to the page, placeholders included, uses the shared
                        // click listener.
                        itemToAdd.view.setOnClickListener(onClickListener)
                        sectionPage.addItemViewHolder(itemToAdd)
                    }
                }
            }
            return sectionPage
        }

        /**
         * Returns one view holder for item and never returns null: unsupported or unmatched items
         * become a placeholder. The checks run top to bottom and the first match wins. For
         * example, a hidden item is always a placeholder whatever its type, and a video on the
         * full-page video template uses VideoItemView even when it has an H.264 URL.
         */
        fun createItemView(
            inflater: LayoutInflater,
            parent: ViewGroup?,
            section: Section,
            group: Group?,
            item: FeedItem,
            markAsFavoriteCover: Boolean,
            itemViewFlags: ItemViewFlags,
            allowAutoPlay: Boolean,
            isHidden: Boolean,
            onClickListener: View.OnClickListener,
            onHorizontalPageChange: () -> Unit = {},
            swipeFullBleedMode: Boolean,
            usageTracker: FeedActionsHandler?
        ): SectionItem {
            val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // Unlike the page-level check, this reads hideHeader from the flags, which may have
            // been set by an activity item's parent call.
            val isFullBleed = (isPortrait && itemViewFlags.area.fullBleedPortrait
                    || !isPortrait && itemViewFlags.area.fullBleedLandscape)
                    && !itemViewFlags.hideHeader
            // Areas much wider than tall use the wide layouts
            val isWideArea = DeviceUtil.getScreenWidth() * itemViewFlags.area.getWidth(isPortrait) /
                    (DeviceUtil.getScreenHeight() * itemViewFlags.area.getHeight(isPortrait)) > 1.25
            var itemView: SectionItem?
            if (isHidden) {
                // The placeholder's text is replaced with the hidden-item message, which tells it
                // apart from the plain placeholder used as the final fallback.
                val placeholder = PlaceholderItemViewHolder(inflater.context, parent, R.layout.item_placeholder)
                itemView = placeholder
                (placeholder.view.findViewById<View>(R.id.placeholder_message) as FLTextIntf)
                        .setText(inflater.context.resources.getString(R.string.item_hidden_message))
            } else if (item.groupType == "recommendedTopics") {
                val recommendedTopicsView = RecommendedTopicsView(inflater.context, parent)
                itemView = recommendedTopicsView
                recommendedTopicsView.setSectionViewUsageTracker(usageTracker)
            } else if (item.groupType == "recommendedMagazines") {
                val recommendedMagazinesView = RecommendedMagazinesView(inflater.context)
                itemView = recommendedMagazinesView
                recommendedMagazinesView.setSectionViewUsageTracker(usageTracker)
            } else if (item.isDiscoMod) {
                // The grid style is used only on tablets, when the group's template holds a single
                // item and the DiscoMod item has at least 4 child items. Example: 3 child items on
                // a tablet give the carousel.
                val isSingleItemTemplate = group?.template?.numberOfItems == 1
                val hasEnoughItemsForGrid = isSingleItemTemplate && (item.items?.let { it.size >= 4 } ?: false)
                // The chosen style is written back onto the item and also passed to the view.
                item.discoModStyle = if (FlipboardManager.instance.isTablet && hasEnoughItemsForGrid) DiscoModStyle.GRID else DiscoModStyle.CAROUSEL
                itemView = DiscoModItemView(inflater.context, parent, usageTracker, group?.template, item.discoModStyle)
            } else if (item.isStoryBoard) {
                val storyboardItemView = StoryboardItemView(inflater.context)
                itemView = storyboardItemView
                storyboardItemView.setSectionViewUsageTracker(usageTracker)
                storyboardItemView.setViewFlags(itemViewFlags)
                storyboardItemView.setListeners(onClickListener, onHorizontalPageChange)
            } else if (FlipboardManager.instance.isTablet && group?.items?.size == 1
                    && !swipeFullBleedMode && item.isRoundUp && !markAsFavoriteCover) {
                // The round-up wraps a second view for the same item. The nested call passes
                // swipeFullBleedMode true, which fails this branch's own check, so the recursion
                // stops after one level. The nested call also disables auto-play and hiding.
                val roundUpView = RoundUpItemView(inflater.context)
                roundUpView.setSectionViewUsageTracker(usageTracker)
                roundUpView.tag = item
                val childView = createItemView(inflater, roundUpView, section, group, item, markAsFavoriteCover, itemViewFlags, false,
                        false, onClickListener, onHorizontalPageChange, true, usageTracker)
                itemView = roundUpView
                roundUpView.setChildView(childView)
                // The child is bound right away with a null parent section. Other views are bound
                // later by their page.
                childView.bindItem(null, section, item)
            } else if (item.isStatus) {
                // Notes view is used only when the remote flag is on and the item does not come
                // from a third-party service.
                if (RemoteConfig.instance().enableVenetiaNotes && !item.isFromThirdPartyService) {
                    itemView = NotesItemView(inflater.context)
                } else {
                    itemView = inflater.inflate(R.layout.item_status, parent, false) as StatusItemView
                }
            } else if (item.isVideo && group?.template == PageTemplates.FULL_PAGE_VIDEO) {
                val videoItemView = VideoItemView(inflater.context)
                itemView = videoItemView
                videoItemView.view.tag = item
            } else if (item.isVideo && item.videoService != "youtube" && item.customizerVideoUrl != null) {
                itemView = CustomVideoItemView(inflater.context)
            } else if (item.isVideo && item.h264URL != null) {
                val inlineVideoItemView = InlineVideoItemView(inflater.context)
                itemView = inlineVideoItemView
                inlineVideoItemView.setSectionViewUsageTracker(usageTracker)
                inlineVideoItemView.setAllowAutoPlay(allowAutoPlay)
                inlineVideoItemView.tag = item
            } else if (item.isImage) {
                // The layout follows isMobileNetworkConnected, not screen size: the tablet layout
                // is inflated when it is true, and the phone layout, with its full-bleed and
                // inversion settings, when it is false.
                if (FlipboardManager.instance.isMobileNetworkConnected) {
                    val tablet = inflater.inflate(R.layout.item_image_tablet, parent, false) as ImageItemViewTablet
                    itemView = tablet
                    tablet.findViewById<View>(R.id.item_image).tag = item
                } else {
                    val phone = inflater.inflate(R.layout.item_image_phone, parent, false) as ImageItemViewPhone
                    itemView = phone
                    phone.setInverted(itemViewFlags.inverted)
                    phone.setIsFullBleed(ImageItemViewPhone.canShowFullBleed(item, itemViewFlags.area.getWidth(isPortrait),
                            itemViewFlags.area.getHeight(isPortrait)) && isFullBleed)
                }
            } else if (item.isSponsoredStoryboard) {
                // Outside tablets with the sponsored storyboard template, the view is null, so the
                // item becomes a placeholder.
                if (FlipboardManager.instance.isTablet && group?.template == PageTemplates.SPONSORED_STORYBOARD) {
                    val sponsoredView = SponsoredStoryboardItemView(inflater.context)
                    itemView = sponsoredView
                    sponsoredView.view.tag = item.refersTo ?: item
                } else {
                    itemView = null
                }
            } else if (item.isStoryboardSection) {
                if (FlipboardManager.instance.isTablet && (markAsFavoriteCover || group?.template == PageTemplates.HOME_CAROUSEL)) {
                    // On tablet carousels and favorite covers, the first item of the group becomes
                    // the cover and later items become storyboard posts.
                    if (itemViewFlags.positionInGroup == 0) {
                        val coverView = CarouselCoverItemView(inflater.context)
                        itemView = coverView
                        coverView.setHomeCarouselCover(group?.pageType == Group.GroupPageType.FAVORITE_COVER)
                        coverView.view.tag = item
                    } else {
                        val storyboardPostView = StoryboardPostItemView(inflater.context)
                        itemView = storyboardPostView
                        storyboardPostView.view.tag = item
                    }
                } else {
                    val sponsoredView = SponsoredStoryboardItemView(inflater.context)
                    itemView = sponsoredView
                    sponsoredView.view.tag = item
                }
            } else if (item.isPost || item.isVideo || item.isPromotedAction) {
                // On tablets, the home carousel template and favorite covers both use the
                // video-post view, which can auto-play. Numbered sections then get enumerated
                // rows, and all other posts get the standard post views.
                if (FlipboardManager.instance.isTablet && group?.template == PageTemplates.HOME_CAROUSEL) {
                    val videoPostView = VideoPostItemView(inflater.context)
                    itemView = videoPostView
                    videoPostView.setAllowAutoPlay(allowAutoPlay)
                    videoPostView.setHomeCarouselCover(group?.pageType == Group.GroupPageType.FAVORITE_COVER)
                    videoPostView.view.tag = item
                } else if (FlipboardManager.instance.isTablet && group != null && markAsFavoriteCover) {
                    val videoPostView = VideoPostItemView(inflater.context)
                    itemView = videoPostView
                    videoPostView.setAllowAutoPlay(allowAutoPlay)
                    videoPostView.setHomeCarouselCover(group.pageType == Group.GroupPageType.FAVORITE_COVER)
                    videoPostView.view.tag = item
                } else if (section.meta.numbered) {
                    val enumeratedView = inflater.inflate(R.layout.item_post_enumerated, parent, false) as PostItemEnumeratedView
                    itemView = enumeratedView
                    // The displayed number is the item's positionInSection, so numbering continues
                    // across pages.
                    enumeratedView.setNumber(itemViewFlags.positionInSection)
                    enumeratedView.view.tag = item
                } else {
                    // The item with positionInSection 1 in a section that has a cover page is
                    // never forced or allowed to go full bleed.
                    val isFirstItemOfCover = section.hasCoverPage() && itemViewFlags.positionInSection == 1
                    val mustFullBleed = isFullBleed && item.canShowFullBleedImage(itemViewFlags.area.getWidth(isPortrait),
                            itemViewFlags.area.getHeight(isPortrait)) && !isFirstItemOfCover
                    if (FlipboardManager.instance.isTablet) {
                        val postItemView = PostItemView(inflater.context)
                        postItemView.setAllowAutoPlay(allowAutoPlay)
                        val isGalleryPost = item.imageCount >= 12 && itemViewFlags.itemsOnPage == 1
                        // Edge-to-edge needs an area that starts at the top (y 0), spans the full
                        // width (1) and is on a page of 1 item or of 3 or more. Example: on a page
                        // of 2 items, even a full-width top area cannot go full bleed.
                        postItemView.setCanFullBleed(itemViewFlags.area.getY(isPortrait) == 0f
                                && itemViewFlags.area.getWidth(isPortrait) == 1f && !isFirstItemOfCover
                                && (itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3))
                        // Gallery posts (12 or more images alone on a page) are never forced full
                        // bleed.
                        if (!isGalleryPost && mustFullBleed) {
                            postItemView.setMustFullBleed(true)
                        }
                        postItemView.setIsGalleryPost(isGalleryPost)
                        postItemView.setCanShowTopicTag(itemViewFlags.itemsOnPage <= 1)
                        itemView = postItemView
                    } else {
                        val legacyView = PostItemLegacyView(inflater.context)
                        itemView = legacyView
                        legacyView.setMustFullBleed(mustFullBleed)
                        legacyView.setOneUp(itemViewFlags.itemsOnPage == 1)
                    }
                    // Both post views are tagged with the item, as most other views in this method
                    // are.
                    itemView.view.tag = item
                }
            } else if (item.isAlbum) {
                // An album with a null or empty child list becomes a placeholder.
                if (!item.items.isNullOrEmpty()) {
                    val albumView = inflater.inflate(R.layout.item_album, parent, false) as AlbumItemView
                    itemView = albumView
                    albumView.findViewById<View>(R.id.item_image).tag = item
                } else {
                    itemView = null
                }
            } else if (item.isAudio) {
                // Wide areas, by the 1.25 ratio test above, use the wide audio layout.
                val audioView = if (isWideArea) {
                    inflater.inflate(R.layout.item_audio_wide, parent, false) as AudioView
                } else {
                    inflater.inflate(R.layout.item_audio, parent, false) as AudioView
                }
                itemView = audioView
                audioView.applyLayout(true, isFullBleed)
                audioView.tag = item
            } else if (item.isType("list")) {
                itemView = inflater.inflate(R.layout.item_list, parent, false) as ListItemView
            } else if (item.isSection) {
                val sectionLinkView = if (isWideArea) {
                    inflater.inflate(R.layout.item_section_link_wide, parent, false) as SectionLinkItemView
                } else {
                    inflater.inflate(R.layout.item_section_link, parent, false) as SectionLinkItemView
                }
                itemView = sectionLinkView
                sectionLinkView.setIsFullBleed(isFullBleed)
                sectionLinkView.view.tag = item
            } else if (item.isSectionCover) {
                val sectionCoverView = SectionCoverItemView(inflater.context)
                itemView = sectionCoverView
                sectionCoverView.view.tag = item
            } else if (item.isActivityItem) {
                val activityItemView = inflater.inflate(R.layout.item_activity, parent, false) as ActivityItemView
                // This mutates the caller's flags object, so the parent call's later use of the
                // same flags also sees hideHeader true.
                itemViewFlags.hideHeader = true
                // An activity item must refer to another item. The child view is built for that
                // referred item, with auto-play off and swipeFullBleedMode true.
                val refersTo = item.refersTo!!
                val childViewHolder = createItemView(inflater, activityItemView, section, group, refersTo, markAsFavoriteCover,
                        itemViewFlags, false, false, onClickListener, onHorizontalPageChange, true, usageTracker)
                itemView = activityItemView
                activityItemView.setChildView(childViewHolder)
                // Both the wrapper and the child are tagged with the referred item, not with the
                // activity item itself.
                activityItemView.view.tag = item.refersTo
                childViewHolder.view.tag = item.refersTo
            } else if (item.isNativeAd && item.flintAd?.sub_type != "magazine") {
                // Native ads whose flint sub_type is "magazine" skip this branch and fall to the
                // later checks. The view is told whether a unified native ad is present.
                itemView = NativeAdItemView(inflater.context, item.dfpUnifiedNativeAd != null)
            } else if (item.isMraidAd) {
                val adView = item.adHolder?.view
                // The MRAID view already exists on the item's ad holder and is reused instead of
                // created. It is first detached from any previous parent, because a view can only
                // be added to one parent.
                val mraidAdItemView = adView!! as MraidAdItemView
                itemView = mraidAdItemView
                (mraidAdItemView.view.parent as? ViewGroup)?.removeView(mraidAdItemView.view)
            } else if (item.isMraidAdx) {
                val adView = item.adHolder?.view
                val mraidFlippingView = adView!! as MraidFlippingItemView
                itemView = mraidFlippingView
                // The ad exchange variant is switched into flipping mode before being handed back.
                mraidFlippingView.setFlipping(true)
                (mraidFlippingView.view.parent as? ViewGroup)?.removeView(mraidFlippingView.view)
            } else if (item.isRateMe) {
                itemView = inflater.inflate(R.layout.item_rate_me, parent, false) as RateMeItemView
            } else if (item.isVideoAd) {
                val videoAdView = inflater.inflate(R.layout.item_video_ad, parent, false) as VideoAdItemView
                itemView = videoAdView
                // A video ad that shares its page blends into it. Alone on a page it does not.
                if (itemViewFlags.itemsOnPage > 1) {
                    videoAdView.setBlend(true)
                }
            } else {
                itemView = null
            }

            // Only real item views get an item background, chosen by the inverted flag. The
            // fallback placeholder keeps its layout's own background.
            if (itemView != null) {
                if (itemViewFlags.inverted) {
                    itemView.view.setBackgroundResource(R.drawable.item_background_inverted)
                } else {
                    itemView.view.setBackgroundResource(R.drawable.item_background)
                }
            } else {
                itemView = PlaceholderItemViewHolder(inflater.context, parent, R.layout.item_placeholder)
            }
            return itemView
        }
    }

    /**
     * Per-item layout inputs built in createPageForGroup: the template area, whether the page
     * background is inverted, header hiding, the running number in the section, the template's
     * item count and the index within the group.
     */
    class ItemViewFlags(val area: SectionPageTemplate.Area,
                        val inverted: Boolean,
                        var hideHeader: Boolean,
                        val positionInSection: Int,
                        val itemsOnPage: Int,
                        val positionInGroup: Int) {

        /**
         * hideHeader is mutable and part of equality and the hash. Do not change it while the
         * flags are used as a key in a hash-based collection.
         */
        override fun equals(other: Any?): Boolean {
            // Equality compares all six fields, and area is compared with its own equals.
            if (this === other) return true
            if (other !is ItemViewFlags) return false

            if (area != other.area) return false
            if (inverted != other.inverted) return false
            if (hideHeader != other.hideHeader) return false
            if (positionInSection != other.positionInSection) return false
            if (itemsOnPage != other.itemsOnPage) return false
            return positionInGroup == other.positionInGroup
        }

        override fun hashCode(): Int {
            // Combines the same six fields as equals with the usual 31 multiplier, so equal flags
            // always give equal hashes.
            var result = area.hashCode()
            result = 31 * result + if (inverted) 1 else 0
            result = 31 * result + if (hideHeader) 1 else 0
            result = 31 * result + positionInSection
            result = 31 * result + itemsOnPage
            result = 31 * result + positionInGroup
            return result
        }

        override fun toString(): String {
            // Lists all six fields, so log output shows every input that drove the view choice.
            return "ItemViewFlags(area=$area, inverted=$inverted, hideHeader=$hideHeader, positionInSection=$positionInSection, itemsOnPage=$itemsOnPage, positionInGroup=$positionInGroup)"
        }
    }

}
