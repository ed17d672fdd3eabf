/*
 * Shows one page of a flipping section feed as a custom ViewGroup: the group's feed items sit in
 * the fractional areas of a page template, under an optional header that holds a toolbar and over
 * a background content view. Callers add item view holders until the template's item count is
 * reached, which binds the content view. Then bindItems pairs each holder with its item and sets
 * padding, and bindToolbar builds or reuses a toolbar for the header. onMeasure and onLayout turn
 * each template area into pixel bounds between the header and the scrubber popup. The page
 * callbacks onPageEntered, onPageVisibilityChanged and onPageLeft count ad impressions, submit
 * usage metrics and run open-measurement sessions. Event bus subscriptions made on attach swap
 * hidden items for placeholders and back, and refresh the title and follow button.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import core.R
import flipboard.activities.SettingsDensityActivity
import flipboard.app.flipping.FlippingContainer
import flipboard.app.flipping.FlippingPage
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.FeedItemViewHolder
import flipboard.gui.section.item.PageboxItemViewHolder
import flipboard.gui.section.item.PlaceholderItemViewHolder
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.SectionItem as SectionViewHolder
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.User
import flipboard.service.UserEvents
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUsage
import flipboard.service.FollowingChangedEvent
import flipboard.service.Section
import flipboard.space.Space
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import flipboard.util.LogChannel
import helpers.ColorFilterUtil
import helpers.ToolbarCollection
import extensions.UiUtils
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import omid.OmidManager
import pages.PageViewable
import rx.ObserverAdapter
import toolkit.ListJoiner
import helpers.ErrorReporter
import util.HtmlUtils
import helpers.ItemListUtils
import util.ViewUtils
import util.VisibilityTracker
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * fromSection is the section the user navigated from; it is passed to every holder's bindItem and
 * drives the section-link header. A null feedActions turns off visible-item tracking, and navFrom
 * is handed to the follow and cover buttons.
 */
open class SectionPage(context: Context, val group: Group, val section: Section,
                       private val fromSection: Section?, private val feedActions: FeedActionsHandler?,
                       private val navFrom: String) : ViewGroup(context), PageViewable, FlippingPage, VisibilityTracker.VisibilityListener {

    /**
     * The view model is looked up through the hosting activity and resolved lazily on first
     * access, which here is the share menu handler, so every page in that activity shares one
     * instance.
     */
    private val feedActionsViewModel: FeedActionsViewModel by ViewUtils.getActivity(this).viewModels()

    /**
     * The template and the items are read from the group once. Throughout measure, layout, padding
     * and binding, the i-th holder, the i-th template area and the i-th item are paired by index.
     */
    val template: SectionPageTemplate = group.template

    val items: List<FeedItem> = group.items

    /**
     * Holders are kept in the order they were added, and there are never more than
     * template.numberOfItems of them. A hidden item's holder is replaced in place, so the index
     * pairing with areas and items holds.
     */
    private val itemViewHolders: MutableList<SectionViewHolder> = ArrayList()

    /**
     * Maps each original holder that showMessageForItem replaced to the placeholder standing in
     * for it, so restoreHiddenItemsFromSource can put the original back.
     */
    private val hiddenViewHolders = HashMap<SectionViewHolder, PlaceholderItemViewHolder>()

    /**
     * Starts true and is cleared by applyBackgroundTint and setHeaderBackground. bindToolbar sets
     * the header_background drawable only while it is still true.
     */
    private var headerBackgroundSet = true

    var layouts: LogChannel = LogChannel.create("layouts")

    private val debugPaint: Paint? = null

    val mgr: FlipboardManager = FlipboardManager.instance

    /**
     * The tracker is given the page's full-visibility state on every call to
     * onPageVisibilityChanged.
     */
    private val visibilityTracker = VisibilityTracker(this)

    /**
     * Reset to 0 in onPageEntered, incremented by the ad impression subscription and read in
     * onPageLeft. It is atomic, so the bus callback and the page callbacks need no locking to
     * share it.
     */
    private val impressionCount = AtomicInteger(0)
    /**
     * Lives from onPageEntered until onPageLeft disposes of it.
     */
    private var feedSubscription: Disposable? = null
    /**
     * Created by refreshOpenMeasurement, started in onPageEntered, finished in onPageLeft and then
     * recreated, so the next entry starts a fresh session.
     */
    private var openMeasurementSession: OmidManager? = null

    /**
     * Flattened copy of the page's items, in which each "list" item is replaced by the items it
     * refers to. It is rebuilt each time the page becomes fully visible.
     */
    private var itemsOnPage = ArrayList<FeedItem>()

    var scrubber: SectionScrubber? = null

    /**
     * Set in onMeasure from the shape of the space left for items, not from device orientation. It
     * selects which set of template areas measure, layout, padding and debug drawing use.
     */
    private var portrait = false
    /**
     * Set in bindToolbar when the group's first item is a section cover. It picks the share source
     * label and gates the cover action and the follow button.
     */
    private var sectionCoverPage = false
    /**
     * Set by the markAs calls. While set, full-bleed pages no longer get inverted header text or
     * the header_background drawable by default.
     */
    private var headerDirty = false
    /**
     * Computed in bindToolbar and read by updateFollowButton to choose between the follow button
     * and the personalize button.
     */
    private var followButtonEnabled = false
    private var magazineHeader = false
    private var profilePage = false
    private var coverPage = false
    private var magazineCoverPage = false
    private var imagePage = false
    private var videoPage = false
    private var audioPage = false
    private var sectionTilePage = false
    private var firstPageInFeed = false
    /**
     * When set, the phone branch of applyItemPadding clears the first holder's left, right and
     * bottom padding and keeps its top padding.
     */
    var fullMargin = false

    /*
     * When set, items at the top of the page extend under the header.
     */
    var fullBleed = false

    var headerView: SectionHeaderView? = null
    /**
     * Set by hideTitleView and by markAsCoverPage and markAsProfilePage. It makes bindToolbar turn
     * off the toolbar divider.
     */
    var alwaysHideSeperator = false

    override val view: SectionPage
        get() = this

    override var currentPage: Int
        get() = 0
        set(value) {
            // Current page is not used by section pages.
        }

    open val pageCount: Int
        get() = 0 // Page count is not used by section pages.

    open fun setNextViewIndex(nextViewIndex: Int) {
        // next view index is not used by section pages.
    }

    /**
     * Controls the back-to-top menu item, so it must be set before bindToolbar runs.
     */
    fun setFirstPageInFeed(firstPageInFeed: Boolean) {
        this.firstPageInFeed = firstPageInFeed
    }

    private var customBackground = false
    private var titleHidden = false

    /**
     * Handles only the share item. It returns true to consume the click and false to let other
     * listeners on the toolbar handle the rest. The usage label depends on sectionCoverPage, which
     * bindToolbar sets before adding this listener.
     */
    private val menuItemListener: Toolbar.OnMenuItemClickListener = Toolbar.OnMenuItemClickListener { it ->
        if (it.itemId == R.id.menu_share) {
            feedActionsViewModel.doAction(
                    SectionNavArgs(ViewUtils.getActivity(this), section, if (sectionCoverPage) "magazine_header" else "layout_nav_bar"),
                    ListEntry.SectionEntry(section))
            true
        } else false
    }

    /**
     * Added as child 0 in init. drawingSlot then moves it to draw just below the header, or last
     * when there is no header.
     */
    private val contentView: SectionContentView = SectionContentView(context)

    /**
     * A ViewGroup skips its own drawing by default; clearing that flag lets the page draw itself.
     */
    init {
        setWillNotDraw(false)
        addView(contentView)
        // The header is created only when the group does not hide it. Otherwise headerView stays
        // null, and every use of it below is null-checked.
        if (!group.hideHeader) {
            val header = inflate(getContext(), R.layout.section_header, null) as SectionHeaderView
            headerView = header
            addView(header)
        }
        // Lets getChildDrawingOrder set the z-order instead of child index.
        isChildrenDrawingOrderEnabled = true
    }

    /**
     * Adds a holder's view as a child. Once the template's count is reached, it binds or hides the
     * content view and raises the header.
     */
    fun addItemViewHolder(viewHolder: SectionViewHolder) {
        // Extra holders are dropped with a warning. With a 3-item template, the third call
        // completes the page and a fourth only logs and returns.
        if (itemViewHolders.size >= template.numberOfItems) {
            if (LogChannel.main.isEnabled) {
                Log.w(LogChannel.tag, "Too many items added to page, max allowed: ${template.numberOfItems}")
            }
            return
        }
        itemViewHolders += viewHolder
        addView(viewHolder.view)
        // This runs once, when the last expected holder arrives, so setSectionTilePage must be
        // called before that holder is added.
        if (itemViewHolders.size == template.numberOfItems) {
            if (!sectionTilePage) {
                contentView.bind(template, items, itemViewHolders, fullBleed)
            } else {
                contentView.visibility = View.GONE
            }

            // bringChildToFront moves the header to the last child index, which drawingSlot also
            // gives the top drawing slot.
            headerView?.let {
                bringChildToFront(it)
            }

        }
    }

    /**
     * Replaces every holder whose item equals the given item with a placeholder showing the
     * message resource. The placeholder takes the same index in the holder list and the same child
     * position, and the original is remembered in hiddenViewHolders.
     */
    private fun showMessageForItem(item: FeedItem, messageRes: Int) {
        val size = itemViewHolders.size
        for (i in 0 until size) {
            val viewHolder = itemViewHolders[i]
            val holderItem = viewHolder.item
            if (holderItem != null && holderItem == item) {
                val sectionItem = PlaceholderItemViewHolder(context, this, R.layout.item_placeholder)

                val messageView = sectionItem.view.findViewById<View>(R.id.placeholder_message) as FLTextIntf
                messageView.setText(resources.getString(messageRes))

                // The remove and insert at i keep the list size unchanged, so the loop bound
                // captured before the loop stays valid.
                itemViewHolders.remove(viewHolder)
                itemViewHolders.add(i, sectionItem)

                // The child index is read before removal, so the placeholder takes the original's
                // slot and its drawing slot.
                val idx = indexOfChild(viewHolder.view)
                removeView(viewHolder.view)
                addView(sectionItem.view, idx)

                // The original holder is kept as the key so it can be restored later. Its view is
                // detached, not destroyed.
                hiddenViewHolders[viewHolder] = sectionItem
            }
        }
    }


    /**
     * Subscribes on each attach to item-hidden, unmute, following, fetch-ended and section-changed
     * streams. Each stream is bound to this view through ViewUtils.bindTo before subscribing.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val feedItemActions = FlipboardManager.instance.user

        ViewUtils.bindTo(feedItemActions.eventBus.events(), this).subscribe { message ->
            if (message is User.ItemHiddenMessage) {
                showMessageForItem(message.item, message.messageRes)
            } else if (message is User.ItemsHiddenMessage) {
                // ItemsHiddenMessage names no item, so each of this group's items is checked
                // against section.isItemMuted, and every muted one is replaced with the message.
                val mutedItems = group.items.filter { section.isItemMuted(it) }
                mutedItems.forEach { showMessageForItem(it, message.messageRes) }
            }
        }

        ViewUtils.bindTo(feedItemActions.itemActions.events(), this).subscribe { event ->
            if (event.reason == User.ActionReason.UNMUTED_SOURCE) {
                // Unmuting a source restores only the holders hidden on this page whose item has
                // that source domain. Items with no source domain are ignored.
                val source = event.item.sourceDomain
                if (source != null) {
                    restoreHiddenItemsFromSource(source)
                }
            }
        }

        val followingEvents = UserEvents.eventBus.events()
                .filter { it is FollowingChangedEvent }
                .map { it as FollowingChangedEvent }
        // Sections are compared by remoteId, so any Section object with the same id as this page's
        // section triggers a follow-button refresh.
        UiUtils.observeOnMain(ViewUtils.bindTo(followingEvents, this))
                .doOnNext { followingChangedEvent ->
                    if (section.remoteId == followingChangedEvent.section.remoteId) {
                        updateFollowButton(headerView?.toolbar, section)
                    }
                }
                .subscribe(ObserverAdapter())

        val fetchEndedEvents = ViewUtils.bindTo(section.itemEventBus.events(), this)
                .filter { it is Section.SectionItemEvent.FetchEnded }
        // After a fetch, the title is replaced only when it is visible and differs from the
        // section title, so a hidden title or a masthead logo is left alone. The follow button is
        // refreshed either way.
        UiUtils.observeOnMain(fetchEndedEvents).subscribe {
            val toolbar = headerView?.toolbar
            val title = toolbar?.titleView?.findViewById<TextView>(R.id.header_title)
            if (title != null && title.visibility == View.VISIBLE && title.text != section.title) {
                title.text = section.title
            }

            updateFollowButton(headerView?.toolbar, section)
        }

        val sectionEvents = ViewUtils.bindTo(Section.eventBus.events(), this)
                .filter { it.section == section && it is Section.SectionEvent.Changed }
        // Recomputes the report-user item visibility from the profile author whenever this section
        // reports a change.
        UiUtils.observeOnMain(sectionEvents).subscribe {
            // Refresh the visibility of the report user option.
            headerView?.toolbar?.setMenuItemVisible(R.id.menu_report_user, reportUserVisibility)
        }
    }

    /**
     * Chooses between the follow button and the personalize button on the given toolbar.
     */
    private fun updateFollowButton(toolbar: FLToolbar?, pageSection: Section) {
        var section = pageSection
        // The follow path is taken when following is enabled and the user is anonymous, or the
        // section is not an editable magazine. It binds the user's own copy of the section when
        // one exists, and hides personalize.
        if (followButtonEnabled) {
            if (FlipboardManager.instance.user.isAnonymous() || !section.isMagazine() || !section.isEditable()) {
                toolbar?.setupFollowButton(FlipboardManager.instance.user.findSection(section.remoteId) ?: section, navFrom)
                toolbar?.hidePersonalizeButton()
                toolbar?.setMenuItemVisible(R.id.menu_personalize, false)
                return
            }
        }
        // In all other cases the follow button is hidden, and the user's copy of the section is
        // preferred when present.
        toolbar?.setFollowButtonVisibility(View.GONE)
        val updatedSection = FlipboardManager.instance.user.findSection(section.remoteId)
        if (updatedSection != null) {
            section = updatedSection
        }
        // Non-magazines that lack personalization support, or have it turned off, get no
        // personalize button. Anything else gets the button, but the menu_personalize item is
        // shown only for magazines. For example, a non-magazine with personalization enabled gets
        // the button with the menu item hidden.
        if (!section.isMagazine() && (!section.supportsPersonalization() || section.isPersonalizationDisabled())) {
            toolbar?.hidePersonalizeButton()
            toolbar?.setMenuItemVisible(R.id.menu_personalize, false)
        } else {
            toolbar?.setupPersonalizeButton(section)
            toolbar?.setMenuItemVisible(R.id.menu_personalize, section.isMagazine())
        }
    }

    /**
     * True only for a phone post view laid out with its image on the right, in a full-width area,
     * on a page with more than one item, in an unnumbered section. onMeasure uses it to pick the
     * posts that share a common image width.
     */
    private fun isImageRightPost(item: FeedItem?, area: SectionPageTemplate.Area, view: View): Boolean {
        return item != null
                && view is PostItemPhone
                && area.getWidth() == 1f
                && items.size > 1
                && !section.meta.numbered
                && view.layout == PostItemPhone.PostLayout.IMAGE_RIGHT
    }

    /**
     * Submits a pagebox_display usage event for this page's pagebox.
     */
    private fun submitPageboxUsage() {
        val pagebox = group.pagebox
        // Without pagebox hints no event is sent.
        val hints = pagebox?.pageboxHints ?: return
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.display_style, hints.type)
                .set(UsageEvent.CommonEventData.page_num, hints.pageIndex)
                .set(UsageEvent.CommonEventData.type, pagebox.usageType)

        // number_items counts the pagebox items after ItemListUtils.flatten, and is set only when
        // the pagebox has an item list.
        val pageboxItems = pagebox.items
        if (pageboxItems != null) {
            val flattenedItems = ItemListUtils.flatten(pageboxItems)
            usageEvent.set(UsageEvent.CommonEventData.number_items, flattenedItems.size)
        }
        usageEvent.submit()
    }

    /**
     * A new session is created only when the group has a verification list. Otherwise the field
     * keeps whatever session it already held.
     */
    fun refreshOpenMeasurement() {
        val pageVerifications = group.openMeasurementVerification
        pageVerifications?.let { list ->
            openMeasurementSession = OmidManager.create(this, context, list)
        }
    }

    /**
     * Each markAs call hides the title, marks the header dirty, turns off full bleed and resets
     * the background to the untinted theme color. The cover and profile variants also hide the
     * separator.
     */
    fun markAsCoverPage() {
        hideTitleView()
        headerDirty = true
        coverPage = true
        alwaysHideSeperator = true
        fullBleed = false
        applyBackgroundTint(false)
    }

    /**
     * Returns its argument. Either way, clearing headerBackgroundSet stops bindToolbar from
     * applying the header_background drawable afterward.
     */
    fun applyBackgroundTint(isTinted: Boolean): Boolean {
        customBackground = isTinted
        headerBackgroundSet = false
        setBackgroundColor(if (isTinted) UiUtils.getColorCompat(context, R.color.page_background_tinted) else UiUtils.getThemeColor(context, R.attr.pageBackground))
        return isTinted
    }

    fun markAsProfilePage() {
        hideTitleView()
        headerDirty = true
        profilePage = true
        alwaysHideSeperator = true
        fullBleed = false
        applyBackgroundTint(false)
    }

    /**
     * Unlike the cover and profile variants, this leaves the separator flag alone. bindToolbar
     * builds no toolbar for magazine headers.
     */
    fun markAsMagazineHeader() {
        hideTitleView()
        headerDirty = true
        magazineHeader = true
        fullBleed = false
        applyBackgroundTint(false)
    }

    /**
     * Sets padding on each holder's view from its template area. verticalPadding is used on inner
     * edges and horizontalPadding on outer ones. Every holder index is also read from items, so
     * there must be at least as many items as holders.
     */
    fun applyItemPadding(verticalPadding: Int, horizontalPadding: Int) {
        val portrait = (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        val size = itemViewHolders.size
        val items = items
        // On tablets, pages with more than one item get the item_gutter padding on each area side
        // away from the page edge. This applies when the page is full bleed or its first item is
        // an image or a video.
        if (FlipboardManager.instance.isTablet) {
            if (items.size > 1) {
                var i = 0
                while (i < size) {
                    val item = items[0]
                    if (fullBleed || item.isImage || item.isVideo) {
                        // The other sides and the top and bottom padding keep the view's existing
                        // values.
                        val area = template.getAreas(portrait)[i]
                        val view = itemViewHolders[i].view
                        var left = view.paddingLeft
                        val top = view.paddingTop
                        var right = view.paddingRight
                        val bottom = view.paddingBottom

                        val horizontalGutter = resources.getDimensionPixelSize(R.dimen.item_gutter)
                        if (area.getX(portrait) > 0) left = horizontalGutter
                        // The right edge test uses 0.99 to absorb float error. For an area with x
                        // 0.5 and width 0.5, the left side gets the gutter, and the right keeps
                        // its padding because 1.0 is not below 0.99.
                        if (area.getX(portrait) + area.getWidth(portrait) < 0.99) right = horizontalGutter

                        view.setPadding(left, top, right, bottom)
                    }
                    i++
                }
            }
        } else {
            // Phone branch: each holder is padded by its area and item type.
            var i = 0
            while (i < size) {
                val view = itemViewHolders[i].view

                val area = template.getAreas(portrait)[i]
                val item = items[i]

                if (FlipboardManager.instance.isTablet && ((item.type == null) or item.isImage)) {
                    view.setPadding(0, 0, 0, 0)
                } else if (area.fullBleedLandscape or area.fullBleedPortrait) {
                    if ((item.type == null) or item.isImage) {
                        view.setPadding(0, 0, 0, 0)
                    }
                } else if ((item.isVideo && FlipboardManager.instance.isTablet) or item.isSection || item.isAudio) {
                    view.setPadding(0, 0, 0, 0)
                } else {
                    // Sides on the page edge get the outer padding. For example, with vertical 8
                    // and horizontal 16, an area at x 0 and width 0.5 gets left 16, right 8, top 8
                    // and bottom 8.
                    val left = if (area.getX(portrait) == 0.toFloat()) horizontalPadding else verticalPadding
                    val right = if (area.getX(portrait) + area.getWidth(portrait) == 1.toFloat()) horizontalPadding else verticalPadding
                    view.setPadding(left, verticalPadding, right, verticalPadding)
                }
                i++
            }
            // On full-bleed pages, a typed first item that is not a post runs edge to edge, and so
            // under the header.
            if (fullBleed && (items.isNotEmpty() && items[0].type != null)) {
                if (!items[0].isPost) {
                    val view = itemViewHolders[0].view
                    view.setPadding(0, 0, 0, 0)
                }
            }
            // Reads holder 0 without a size check, so it assumes the page has at least one holder.
            if (fullMargin) {
                val view: View = itemViewHolders[0].view
                view.setPadding(0, view.paddingTop, 0, 0)
            }
        }
    }

    /**
     * Reports the visible items twice through feedActions. Both reports are skipped when
     * feedActions is null.
     */
    private fun onVisibleItemsChanged(visibleItemViewHolders: List<Pair<SectionViewHolder, FeedItem>>) {
        feedActions?.apply {
            val feedItems = visibleItemViewHolders.map { visibleItem ->
                val item = visibleItem.second
                // Sponsored storyboards are reported as the item they refer to, falling back to
                // themselves when there is none.
                if (item.isSponsoredStoryboard) item.refersTo ?: item else item
            }
            trackVisibleItems(feedItems, section, "layout")
        }
        feedActions?.apply {
            // Only items shown by a FeedItemViewHolder count as feed item views.
            val feedItems = visibleItemViewHolders.filter { it.first is FeedItemViewHolder }.map {
                    visibleItem -> visibleItem.second
            }
            trackFeedItemViews(feedItems)
        }
    }

    open fun shouldHandleVisibility(): Boolean {
        return true
    }

    /**
     * Returns its argument. Item tracking and the display metrics run only when the page becomes
     * fully visible and shouldHandleVisibility allows it, but pagebox usage is checked on every
     * full visibility.
     */
    override fun onPageVisibilityChanged(allVisible: Boolean): Boolean {
        visibilityTracker.setVisible(allVisible)
        if (allVisible && shouldHandleVisibility()) {
            // "list" items are expanded into their referred items, and a list with no referred
            // items adds nothing.
            itemsOnPage = ArrayList(items.size)
            for (item in items) {
                if (item.isType("list")) {
                    item.referredByItems?.apply {
                        itemsOnPage.addAll(this)
                    }
                } else {
                    itemsOnPage.add(item)
                }
            }

            // zip pairs holders with the expanded items by index and stops at the shorter list.
            // The pairs are built on the IO scheduler and handled on the main thread.
            UiUtils.subscribeOnIoObserveOnMain(Observable.just(itemViewHolders zip itemsOnPage))
                    .doOnNext { onVisibleItemsChanged(it) }
                    .subscribe(ObserverAdapter())

            // submit any ad displays that have URLs for impression
            for (feedItem in itemsOnPage) {
                // Each item's display metric is submitted once per full visibility. The item's own
                // metric values are used first, then those of the item it refers to.
                var metricValues = feedItem.metricValues
                var display: String? = metricValues?.display
                if (metricValues == null || display == null) {
                    // Try to get metric values from the referred item
                    metricValues = feedItem.refersTo?.metricValues
                    display = metricValues?.display
                }
                if (display != null) {
                    FlipboardUsage.submitMetric(display, null, false, false)
                }
            }
        }
        // Sent every time the page becomes fully visible.
        if (allVisible && group.isPageboxUsed) {
            submitPageboxUsage()
        }
        return allVisible
    }

    /**
     * Runs when the user flips away. It reports the cover ad's viewed metric and then tears down
     * the impression counting and the measurement session.
     */
    override fun onPageLeft(pageTimeMs: Long) {
        if (group.pageType != Group.GroupPageType.AD) {
            val franchiseMeta = group.franchiseMeta
            val coverItem = franchiseMeta?.feedItem
            val flintAd = coverItem?.flintAd
            val viewed = flintAd?.metricValues?.viewed
            // Ad pages and pages without a cover ad viewed metric send nothing. The impression
            // count is read here, before the subscription that updates it is disposed of.
            if (viewed != null) {
                // itemsOnPage is filled only when the page became fully visible with
                // shouldHandleVisibility true; until then it is empty.
                FlipboardUsage.submitViewedMetric(viewed, pageTimeMs, itemsOnPage.size, impressionCount.get(), false)
            }
        }

        // Stops impression counting, so impressions from later pages do not reach this page's
        // count.
        feedSubscription?.dispose()
        feedSubscription = null

        openMeasurementSession?.apply { finishSession() }

        // Destroy the GAM native custom format ad of the cover item
        val franchiseMeta = group.franchiseMeta
        franchiseMeta?.feedItem?.let { coverItem ->
            coverItem.flintAd?.let { ad ->
                ad.item?.dfpNativeCustomTemplateAd?.destroy()
            }
        }

        // Builds a fresh session right away, so the next onPageEntered has one to start.
        refreshOpenMeasurement()
    }

    /**
     * Starts counting impressions from zero, submits the cover ad impression and starts the
     * measurement session.
     */
    override fun onPageEntered() {
        impressionCount.set(0)
        val franchiseMeta = group.franchiseMeta
        val coverItem = franchiseMeta?.feedItem
        val coverItemAd = coverItem?.flintAd
        // Counts bus impressions whose ad is the same object as the first item's flintAd. The
        // identity check with === ignores equal copies. A page with no items counts nothing.
        feedSubscription = FlipboardUsage.adImpressionBus.events()
                .doOnNext { subscribedAd ->
                    val itemForAd = items.firstOrNull()
                    if (subscribedAd === itemForAd?.flintAd) {
                        impressionCount.incrementAndGet()
                    }
                }
                .subscribe()

        if (coverItemAd != null) {
            val dfpAd = coverItemAd.item
            val dfpNativeAd = dfpAd.dfpNativeCustomTemplateAd
            // The cover impression is submitted only when the cover ad's native custom template ad
            // is present.
            if (dfpNativeAd != null) {
                FlipboardUsage.submitImpression(coverItemAd.impressionValue, FlipboardUsage.MetricType.IMPRESSION, coverItemAd.impression_tracking_urls, false, coverItemAd, this)
            }
        }

        // startSession comes before fireLoadedEvent. With no session, nothing happens.
        openMeasurementSession?.let {
            it.startSession()
            it.fireLoadedEvent()
        }
    }

    /**
     * Reverses showMessageForItem for every hidden holder whose item comes from the given source.
     */
    private fun restoreHiddenItemsFromSource(source: String) {
        // Keys are copied to a list first, so entries can be removed from the map inside the loop.
        val retainViewHolders = hiddenViewHolders.keys.filter { it.item.sourceDomain == source }

        retainViewHolders.forEach { hiddenViewHolder ->
            val placeholder = hiddenViewHolders[hiddenViewHolder]
            placeholder?.let {
                hiddenViewHolders.remove(hiddenViewHolder)
                // The original is inserted at the placeholder's index, which pushes the
                // placeholder one slot later, and then the placeholder is removed. A placeholder
                // at 2 moves to 3, the original stays at 2, and the list size is unchanged.
                val index = itemViewHolders.indexOf(placeholder)
                itemViewHolders.add(index, hiddenViewHolder)
                itemViewHolders.remove(placeholder)

                val visibleIndex = indexOfChild(placeholder.view)
                removeView(placeholder.view)

                addView(hiddenViewHolder.view, visibleIndex)
            }
        }
    }

    /**
     * Shown only for profile sections that have a profile author.
     */
    private val reportUserVisibility: Boolean
        get() = section.isProfile() && section.profileAuthor() != null

    /**
     * Can be called before the toolbar exists. titleHidden is recorded, and bindToolbar applies it
     * to toolbars bound later.
     */
    fun hideTitleView() {
        titleHidden = true
        val title = headerView?.toolbar?.titleView
        title?.apply { visibility = View.GONE }
        alwaysHideSeperator = true
    }

    /**
     * The image, video and audio flags pick media padding in bindItems. bindToolbar reads
     * imagePage to hide the separator on pages that are not full bleed.
     */
    fun setImagePage(value: Boolean) {
        imagePage = value
    }

    /**
     * Read when the last holder is added, to hide the content view instead of binding it.
     */
    fun setSectionTilePage(value: Boolean) {
        sectionTilePage = value
    }

    fun setVideoPage(value: Boolean) {
        videoPage = value
    }

    fun setAudioPage(value: Boolean) {
        audioPage = value
    }

    fun setMagazineCoverPage(value: Boolean) {
        magazineCoverPage = value
    }

    fun setHeaderBackground(headerBackground: Int) {
        // A header background set here counts as a custom background, as a tint does, which selects
        // inverted header text in bindToolbar.
        customBackground = true
        headerBackgroundSet = false
        setBackgroundColor(headerBackground)
    }

    // ***** Measurement / layout methods *****
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Splits the height between the scrubber popup, the header and the items. For example,
        // with h 1000, a popup of 100 and a header of 150, the items get 750, and a width of 600
        // makes the page portrait because 600 < 750.
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)

        var popupHeight = 0
        // The scrubber is measured only while its measured height is still 0. Its
        // measuredChildHeight is then reserved at the bottom.
        scrubber?.apply {
            if (measuredHeight == 0) {
                measure(widthMeasureSpec, heightMeasureSpec)
            }
            popupHeight = measuredChildHeight
        }
        val availableHeight = h - popupHeight

        // The header gets the exact width and an unbounded height, so it takes whatever height it
        // needs. A missing or GONE header takes 0.
        val headerHeight = headerView?.run {
            if (visibility == GONE) {
                0
            } else {
                measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED))
                measuredHeight
            }
        } ?: 0

        portrait = w < (availableHeight - headerHeight)

        // First pass: every holder is measured to its area with no width override.
        measureItemViews(w, availableHeight - headerHeight, itemViewHolders, 0)

        // Tally the image widths of all posts on the page that have an image-right layout
        var sumPostImageWidth = 0
        var numberPostsWithImageRight = 0
        val size = itemViewHolders.size
        // Reads items[i] for each holder, so there must be at least as many items as holders.
        for (i in 0 until size) {
            val viewHolder = itemViewHolders[i]
            val view = viewHolder.view

            val area = template.getAreas(portrait)[i]

            if (isImageRightPost(items[i], area, view)) {
                val postItemView = view as PostItemPhone
                sumPostImageWidth += postItemView.commonImageWidth
                numberPostsWithImageRight += 1
            }
        }

        // If there is more than one post w/ image-right layout on a page, measure those posts
        // again with the average image width as their common width
        if (numberPostsWithImageRight > 1) {
            // Integer average of the posts' image widths. Widths of 120 and 161 give 140, and only
            // those posts are measured again with that common width.
            val targetWidth = sumPostImageWidth / numberPostsWithImageRight
            measureItemViews(w, availableHeight - headerHeight, itemViewHolders, targetWidth)
        }

        // The content view always spans the full page, including the header and popup space.
        contentView.apply {
            setSubViewsOrientation(portrait)
            measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        }

        setMeasuredDimension(w, h)
    }

    /**
     * Measures each holder to its template area, scaled to the given width and height. A nonzero
     * widthOverride limits the pass to image-right posts and gives them that common image width.
     */
    private fun measureItemViews(width: Int, height: Int, viewHolders: List<SectionViewHolder>, widthOverride: Int) {
        // With a width override only posts with an image-right layout are measured
        val onlyImageRightPosts = widthOverride != 0
        val size = viewHolders.size
        for (i in 0 until size) {
            val viewHolder = viewHolders[i]
            val area = template.getAreas(portrait)[i]
            val item = items[i]
            if (onlyImageRightPosts && !isImageRightPost(item, area, viewHolder.view)) {
                continue
            }

            // Area fractions become pixels. With width 600 and an area at x 0.5 and width 0.6, the
            // maximum width is 360, but only 300 is left from x 300, so the view gets 300.
            val maxWidth = (area.getWidth(portrait) * width).toInt()
            var maxHeight = (area.getHeight(portrait) * height).toInt()

            var heightTemp = height
            // On full-bleed pages, areas in the top row also get the header's height, because
            // onLayout places them at y 0 under the header. The holder is told that offset.
            if (fullBleed && area.getY(portrait) == 0.toFloat()) {
                // Add the height of the header to the items at the top of the page.
                val header = headerView
                if (header != null && header.visibility != GONE) {
                    maxHeight += header.measuredHeight
                    heightTemp = header.measuredHeight + height
                }
                viewHolder.setTopOffset(headerView?.measuredHeight ?: 0)
            }

            val leftX = (area.getX(portrait) * width).toInt()
            val topY = (area.getY(portrait) * height).toInt()

            val viewWidth = Math.min(width - leftX, maxWidth)
            val viewHeight = Math.min(heightTemp - topY, maxHeight)

            // Placeholder messages may shrink to fit the measured height before the view is
            // measured.
            if (viewHolder is PlaceholderItemViewHolder) {
                val messageView = viewHolder.view.findViewById<View>(R.id.placeholder_message)
                if (messageView != null) {
                    adjustMessageTextSize(messageView as TextView, viewHeight)
                }
            }

            // Set before measure, so the post lays out with the shared image width.
            if (onlyImageRightPosts) {
                (viewHolder as PostItemPhone).commonImageWidth = widthOverride
            }

            viewHolder.view.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY))
        }
    }

    /**
     * Shrinks the hidden-item message to the small placeholder text size when the view is too
     * short for it. This requires the text view to have MarginLayoutParams.
     */
    private fun adjustMessageTextSize(textView: TextView, maxSize: Int) {
        val lp = textView.layoutParams as ViewGroup.MarginLayoutParams
        val adjustedMaxSize = maxSize - lp.topMargin - lp.bottomMargin
        val dimenDefaultSize = ViewUtils.getActivity(this).resources.getDimensionPixelSize(R.dimen.placeholder_text_size)
        // Only the item_hidden_message text is resized. With a default size of 40px and 70px of
        // height left after margins, 80 > 70, so the small size is used.
        if (textView.text == resources.getText(R.string.item_hidden_message)) {
            if (dimenDefaultSize * 2 > adjustedMaxSize) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        ViewUtils.getActivity(this).resources.getDimensionPixelSize(R.dimen.placeholder_text_size_small).toFloat())
            }
        }
    }

    /**
     * Positions each holder with the same area math and the portrait value from the last measure
     * pass. The header goes at the top and the content view at the origin.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        var height = b - t

        // The scrubber's reserved height is taken off the bottom before the areas are scaled.
        if (scrubber != null) {
            height -= scrubber!!.measuredChildHeight
        }
        val headerHeight = headerView?.run {
            if (visibility == GONE) {
                0
            } else {
                measuredHeight
            }
        } ?: 0

        height -= headerHeight

        // For each item in group, layout the view at the appropriate place
        // in the coordinate space (based on the area for that item)
        val size = itemViewHolders.size
        for (i in 0 until size) {
            val viewHolder = itemViewHolders[i]
            val view = viewHolder.view
            val area = template.getAreas(portrait)[i]
            val left = (area.getX(portrait) * width).toInt()
            // Area tops are offset below the header. On full-bleed pages the top row starts at 0,
            // so it sits under the header, matching the extra height given in measureItemViews.
            val top = if (fullBleed && area.getY(portrait) == 0.toFloat()) 0 else (area.getY(portrait) * height).toInt() + headerHeight
            view.layout(left, top, left + view.measuredWidth, top + view.measuredHeight)
        }

        // Place headerView at top of item stack.
        headerView?.apply {
            if (visibility != GONE) {
                layout(0, 0, width, measuredHeight)
            }
        }

        // The content view uses its own measured size, which onMeasure set to the whole page.
        contentView.layout(0, 0, contentView.measuredWidth, contentView.measuredHeight)
    }

    /**
     * Returns the child whose drawing slot equals position i. Children ordered content, item a,
     * item b, header get slots 2, 0, 1 and 3, so a and b draw first, then the content view, then
     * the header.
     */
    override fun getChildDrawingOrder(childCount: Int, i: Int): Int = (0 until childCount).first { drawingSlot(childCount, it) == i }

    /**
     * Drawing slots: the header always takes the last slot so it draws over everything. The
     * content view takes the slot just below it, or the last slot when the group hides the header.
     * Every other child takes its own index less the header and content view before it.
     */
    private fun drawingSlot(childCount: Int, i: Int): Int {
        val child = getChildAt(i)
        if (child is SectionHeaderView) {
            return childCount - 1
        } else if (child is SectionContentView) {
            if (!group.hideHeader) {
                return childCount - 2
            }
            return childCount - 1
        } else {
            return i - (0 until i).count { getChildAt(it) is SectionHeaderView || getChildAt(it) is SectionContentView }
        }
    }

    /**
     * Draws the page into the flip canvas, then the scrubber's overlay for the parent container's
     * flip state. The cast requires the parent to be a FlippingContainer.
     */
    override fun drawForFlip(canvas: Canvas, width: Int) {

        // draw runs the normal drawing pass, so the background, children and any debug overlay all
        // land on the flip canvas.
        draw(canvas)

        (parent as FlippingContainer).let {
            if (scrubber != null) {
                scrubber!!.drawFlipping(canvas, it.flipState)
            }
        }
    }


    /**
     * Children are drawn first, so the debug text appears over them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (debugPaint != null && layouts.isEnabled) {
            drawDebugScores(canvas, debugPaint)
        }
    }

    /**
     * Writes each area's layout score and its reasons over the holder shown in that area, stopping
     * at whichever runs out first, areas or holders.
     */
    protected open fun drawDebugScores(canvas: Canvas, paint: Paint) {
        if (itemViewHolders.isEmpty()) {
            return
        }

        val w = canvas.width
        // The score is computed against the canvas height less the debug offset, not the item
        // height used in onMeasure.
        val h = canvas.height - resources.getDimensionPixelSize(R.dimen.debug_score_offset)

        val areas = template.getAreas(portrait)
        val size = areas.size

        for (i in 0 until size) {
            if (i >= itemViewHolders.size) {
                break
            }
            val area = areas[i]
            val view = itemViewHolders[i].view
            val textBuffer = StringBuilder()
            // calculateItemScore writes its reasons into textBuffer, and the text is drawn 50px
            // right of the view's left edge at its vertical middle.
            val score = Group.calculateItemScore(w, h, area, section, items[i], portrait, textBuffer)

            canvas.drawText("Score: $score why: $textBuffer",
                    view.x + 50,
                    view.y + view.height / 2,
                    paint)
        }
    }

    /**
     * Binds each holder to its item, applies the padding and refreshes the measurement session. It
     * should run after all holders are added, since padding pairs holders with areas by index.
     */
    fun bindItems() {
        val totalItems = items.size
        val totalViewHolders = itemViewHolders.size
        for (i in 0 until totalItems) {
            val item = items[i]
            // Items with no matching holder are reported rather than thrown, and binding goes on
            // for the rest.
            if (i < totalViewHolders) {
                val viewHolder = itemViewHolders[i]
                viewHolder.bindItem(fromSection, section, item)
                // Pagebox holders also get the group's pagebox.
                if (viewHolder is PageboxItemViewHolder) {
                    viewHolder.pagebox = group.pagebox
                }
            } else {
                ErrorReporter.report(
                        IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"),
                        ListJoiner.join(items) + "\n\nnumber of items = " + totalItems + "\nnumber of itemViewHolders = " + totalViewHolders
                )
            }
        }

        // Media pages use media_item_padding on every edge. Other pages use item_padding inside
        // and item_padding_outer at the page edges.
        if (imagePage or videoPage or audioPage) {
            applyItemPadding(
                    resources.getDimensionPixelSize(R.dimen.media_item_padding),
                    resources.getDimensionPixelSize(R.dimen.media_item_padding))
        } else {
            applyItemPadding(
                    resources.getDimensionPixelSize(R.dimen.item_padding),
                    resources.getDimensionPixelSize(R.dimen.item_padding_outer))
        }

        refreshOpenMeasurement()
    }

    /**
     * Customizes the header and the toolbar of this page.
     */
    fun bindToolbar(
            mastheadClickListener: View.OnClickListener,
            menuItemClickListener: Toolbar.OnMenuItemClickListener?,
            onUpClickListener: View.OnClickListener,
            wantsTransparentHeader: Boolean,
            enableFollowButton: Boolean,
            toolbarCollection: ToolbarCollection?,
            sectionLinks: List<ValidSectionLink>?,
            spaceCallbacks: Space.SpaceCallbacks?,
            onSectionLinkSelected: ((ValidSectionLink) -> Unit)?) {
        // Pages without a header get no toolbar.
        val headerView = this.headerView ?: return

        // The separator is hidden when a markAs call or hideTitleView asked for it, or on image
        // pages that are not full bleed.
        var hideSeparator = alwaysHideSeperator || (!fullBleed && imagePage)
        // Inverted (light) header text is used on tinted backgrounds, or on full-bleed pages whose
        // header was not restyled by a markAs call.
        var useInvertedHeaderText = customBackground || (fullBleed && !headerDirty)
        // The cases are checked in order, and the first match picks the header style and whether a
        // toolbar is built. Magazine covers and magazine headers never get a toolbar.
        val shouldCreateToolbar = when {
            magazineCoverPage -> false

            magazineHeader -> {
                headerView.setupMagazineHeader(section, fromSection, navFrom, sectionLinks, spaceCallbacks, onSectionLinkSelected)
                false
            }

            profilePage -> {
                headerView.setupProfileHeader(section)
                true
            }

            coverPage -> {
                headerView.setupCoverHeader(section)
                useInvertedHeaderText = true
                true
            }

            // A franchise title always uses dark header text and hides the separator, whatever the
            // background.
            !group.franchiseMeta?.title.isNullOrBlank() -> {
                headerView.setupFranchiseHeader(section, group.franchiseMeta)
                useInvertedHeaderText = false
                hideSeparator = true
                true
            }

            else -> {
                // The header_background drawable is used only for inverted text on a header that
                // no markAs call restyled and whose page background no tint or header color
                // replaced.
                if (useInvertedHeaderText && !headerDirty && headerBackgroundSet) {
                    headerView.setBackgroundResource(R.drawable.header_background)
                }
                // Coming from a magazine with section links shows a link header instead of a
                // toolbar.
                if (sectionLinks != null && fromSection != null && fromSection.isMagazine()) {
                    val fromTitle = fromSection.title
                    val linkTitle = sectionLinks.firstOrNull { sectionLink -> sectionLink.remoteId == section.remoteId }?.title

                    // The matching link title is added on a second line. For example, "Travel" and
                    // "Food" give "Travel:\nFood". With no match, or the same title, the header
                    // shows just "Travel".
                    var headerText: CharSequence? = if (linkTitle != null && linkTitle != fromTitle) {
                        "$fromTitle:\n$linkTitle"
                    } else {
                        fromTitle
                    }

                    if (fromSection.isMagazine()) headerText = headerText?.let { HtmlUtils.toSpanned(it) }

                    val titleTextColor = if (useInvertedHeaderText) UiUtils.getColorCompat(context, R.color.header_text_inverted) else UiUtils.getThemeColor(context, R.attr.textPrimary)
                    headerView.setupSectionLinkHeader(headerText, titleTextColor, onUpClickListener, View.OnClickListener {
                        FastSectionSwitcher(ViewUtils.getActivity(this), section, fromSection, sectionLinks, onSectionLinkSelected).show()
                    })
                    false
                } else {
                    true
                }
            }
        }

        // Builds or reuses a toolbar, then applies all the per-page settings to it.
        if (shouldCreateToolbar) {
            val mgr = FlipboardManager.instance
            val feedItemActions = mgr.user
            // Takes the first pooled toolbar whose inverted style matches this page and removes it
            // from the pool. With no pool, or no match, a new toolbar is inflated.
            val cachedToolbar: FLToolbar? = if (toolbarCollection == null) {
                null
            } else {
                // Reuse a pooled toolbar of the same style
                var insertIndex = -1
                for (i in toolbarCollection.toolbars.indices) {
                    val toolbar = toolbarCollection.toolbars[i]

                    if (toolbar is FLToolbar && toolbar.isInverted() == useInvertedHeaderText) {
                        insertIndex = i
                        break
                    }
                }

                if (insertIndex >= 0) {
                    toolbarCollection.toolbars.removeAt(insertIndex) as FLToolbar
                } else {
                    null
                }

            }
            // A pooled toolbar that still has a parent is reported and not reused.
            val previouslyCached = cachedToolbar != null && cachedToolbar.parent != null

            if (previouslyCached) {
                ErrorReporter.report(IllegalStateException("Somehow the toolbar already had a parent"), "Type of parent is : " + cachedToolbar!!.parent::class)

            }
            val toolbar: FLToolbar

            // Only a newly inflated toolbar gets the one-time setup: click listener, menu, fixed
            // item visibilities and titles. A reused toolbar keeps what it was set up with.
            if (cachedToolbar == null || cachedToolbar.parent != null) {
                // The layout follows the text style, which is also what the pool is matched on.
                val toolbarLayout = if (useInvertedHeaderText) R.layout.toolbar_inverted else R.layout.toolbar_default
                toolbar = LayoutInflater.from(context).inflate(toolbarLayout, this, false) as FLToolbar

                menuItemClickListener?.let { toolbar.addMenuItemClickListener(it) }

                toolbar.inflateMenu(R.menu.section_toolbar)

                toolbar.setMenuItemVisible(R.id.menu_refresh, !section.isRefreshDisabled())
                toolbar.setMenuItemVisible(R.id.menu_debug, mgr.isDebugMenuEnabled())
                toolbar.setMenuItemVisible(R.id.menu_report_user, reportUserVisibility)

                toolbar.setCustomTitleView(R.layout.toolbar_title)
                toolbar.setMenuItemVisible(R.id.menu_user_action, section.isProfile() && section.profileAuthor() != null && !section.isOwnProfile())

                val s = context.getString(if (section.isGroup()) R.string.menu_action_alternate_with_name else R.string.menu_action_with_name, section.title)
                toolbar.setMenuItemTitle(R.id.menu_user_action, s)

                toolbar.setupUpButton(true, wantsTransparentHeader, null)
                // The density item is hidden on transparent headers or when density is fixed.
                // Otherwise its title shows the section's current density.
                if (wantsTransparentHeader || mgr.isLayoutDensityFixed()) {
                    toolbar.setMenuItemVisible(R.id.menu_layout_density, false)
                } else {
                    val options = SettingsDensityActivity.densityTitle(section.layoutDensity(), true)
                    val text = this.mgr.appContext.getString(R.string.layout_density) + ": " + options
                    toolbar.setMenuItemTitle(R.id.menu_layout_density, text)
                }
            } else {
                toolbar = cachedToolbar
            }
            // A pooled toolbar may come from another page, or from one built before the section's metadata came.
            toolbar.setMenuItemVisible(R.id.menu_back_to_top, !firstPageInFeed)
            // Everything from here on runs for new and reused toolbars alike, so it is set from
            // this page's state.
            toolbar.bindSection(section)

            // Only cover pages show the section cover buttons, and any earlier ones are hidden.
            if (coverPage) {
                toolbar.showSectionCoverButtons(section, navFrom)
            } else {
                toolbar.hideSectionCoverButtons()
            }
            val currentItem = group.items.firstOrNull()
            // Decided from the group's first item, and read later by the share handler, the cover
            // action and the follow check.
            this@SectionPage.sectionCoverPage = currentItem != null && currentItem.isSectionCover
            val showShareButton = section.isShareable() || coverPage || section.isProfile() || section.isMagazine()
            toolbar.setMenuItemVisibility(R.id.menu_share, showShareButton, MenuItem.SHOW_AS_ACTION_NEVER)
            val shareItem = toolbar.menu.findItem(R.id.menu_share)
            // Sends taps on the share item's custom action view, if it has one, to the same share
            // handling as the menu item.
            shareItem.actionView?.setOnClickListener { menuItemListener.onMenuItemClick(shareItem) }

            val ownsMagazine = section.isEditableMagazine() && section.isContributor(this.mgr.user)
            toolbar.addMenuItemClickListener(menuItemListener)
            // Users who are not contributors to an editable magazine can edit the cover only while
            // following the section, and only on section cover pages.
            val canEditCover = !ownsMagazine && this.mgr.user.isFollowing(section)
            toolbar.setMenuItemVisible(R.id.menu_cover_action, sectionCoverPage && canEditCover)
            toolbar.setMenuItemVisibility(R.id.menu_flip_into, section.canFlipInto(feedItemActions), MenuItem.SHOW_AS_ACTION_ALWAYS)

            toolbar.setMenuItemVisible(R.id.menu_profile_link, profilePage && section.meta.profileSectionLink != null)
            val titleView = toolbar.titleView
            if (titleView != null) {
                // Applies titleHidden to both reused and new toolbars.
                titleView.visibility = if (titleHidden) View.GONE else View.VISIBLE
                // Transparent headers get no masthead click handling, logo or title styling.
                if (!wantsTransparentHeader) {
                    titleView.setOnClickListener(mastheadClickListener)
                    val title = titleView.findViewById<View>(R.id.header_title) as FLTextIntf
                    val meta = section.meta
                    // The light logo goes with inverted header text.
                    val logoImage = if (useInvertedHeaderText) meta.mastheadLogoLight else meta.mastheadLogoDark
                    // A masthead logo with a valid URL replaces the text title. The light logo
                    // goes with inverted text, and the dark logo with normal text.
                    if (logoImage != null && logoImage.hasValidUrl()) {
                        val mastheadIcon = titleView.findViewById<View>(R.id.header_title_image) as FLMediaView
                        mastheadIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                        ImageLoader.with(titleView.context).load(logoImage).noPlaceholder().into(mastheadIcon)
                        mastheadIcon.visibility = View.VISIBLE
                        title.setVisibility(View.GONE)
                    } else {
                        title.setText(section.title)
                        title.setTextColor(if (useInvertedHeaderText) UiUtils.getColorCompat(titleView.context, R.color.title_text_inverted) else UiUtils.getThemeColor(titleView.context, R.attr.textPrimary))
                    }

                    // The drop arrow is tinted to match the text style, and a tap on it acts as a
                    // tap on the title.
                    val viewFlipboard = titleView.findViewById<View>(R.id.header_drop_arrow) as ImageView
                    if (section.hidesSectionMenu()) {
                        viewFlipboard.visibility = View.GONE
                    } else {
                        val color = if (useInvertedHeaderText) Color.WHITE else UiUtils.getThemeColor(titleView.context, R.attr.iconTint)
                        viewFlipboard.setColorFilter(ColorFilterUtil.forColor(color))
                        viewFlipboard.setOnClickListener { titleView.performClick() }
                    }
                }
            }

            // The divider is shown unless the separator is hidden.
            toolbar.setDividerEnabled(hideSeparator.not())
            val opaqueOrProfile = !wantsTransparentHeader || profilePage
            // The follow button needs the caller's flag, an opaque header or a profile page, a
            // followable section, and a page that is not a section cover. updateFollowButton reads
            // this flag right after.
            this@SectionPage.followButtonEnabled = enableFollowButton && opaqueOrProfile && section.canFollow(feedItemActions) &&
                    !sectionCoverPage
            updateFollowButton(toolbar, this@SectionPage.section)

            // Hands the finished toolbar to the header view.
            headerView.setToolbar(toolbar)
        }
    }

}
