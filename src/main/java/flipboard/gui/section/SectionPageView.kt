/*
 * Builds and runs the paged view for one section: a FlipView that flips horizontally with a page
 * scrubber on tablets and vertically as the whole view on phones, fed by a SectionViewAdapter
 * whose groups come from a SectionPresenter. A FeedActionsHandler collects visit and engagement
 * counts (pages flipped, items clicked and seen), and a visit is started and ended as the page
 * becomes visible or hidden, or the app moves to the foreground or background. The host must call
 * onCreate before anything that needs the adapter, and onDestroy to dispose every Rx subscription
 * and remove the listeners. Shared mutable state is the visibility flag, the visit flag, the
 * current return snackbar and the subscription list.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.snackbar.Snackbar
import events.ActivityEvent
import features.FeatureToggles
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.MagazineInfoSheet
import flipboard.gui.board.SectionPageHost
import flipboard.gui.board.showBoardMenu
import flipboard.gui.section.item.FeedItemViewHolder
import flipboard.home.SearchSheet
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AccountPrompts
import flipboard.service.FlintAdManager
import flipboard.service.FlipboardAnalytics
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.fetchMore
import flipboard.service.fetchNew
import flipboard.space.Space
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionUtil
import flipboard.util.LogChannel
import util.bindTo
import helpers.dismissSafely
import util.asFlipboardActivity
import helpers.logNonFatal
import helpers.openComposer
import helpers.showSnackbar
import io.reactivex.disposables.Disposable
import membership.JoinPrompt
import toolbox.AppStateHelper
import extensions.getColorCompat
import extensions.observeOnMain
import ui.setHideActionBar
import usage.UsageEvents
import java.util.concurrent.atomic.AtomicBoolean

class SectionPageView(
    private val navFrom: String,
    private val originalSection: Section? = null,
    initialSection: Section?,
    initialItem: FeedItem?,
    initialFilter: UsageEvent.Filter? = null,
    private val showHeader: Boolean,
    private val section: Section,
    private val sectionLinks: List<ValidSectionLink>? = null,
    private val navigationListener: Space.SpaceCallbacks? = null,
    private val linkClickHandler: ((ValidSectionLink) -> Unit)? = null,
    private val enableFollowButton: Boolean,
    private val isPullToRefresh: Boolean,
    private val wantsTransparentHeader: Boolean,
    isEmbedded: Boolean,
    private val isPreview: Boolean = false,
    private val showBadge: Boolean = false,
    private var isFullscreen: Boolean,
    private val activity: FlipboardActivity
) :
    SectionPageHost,
    Toolbar.OnMenuItemClickListener,
    View.OnClickListener {
    /**
     * Obtained through the activity's viewModels(), so it is scoped to the activity and shared
     * with anything else in that activity that asks for the same type.
     */
    private val viewModel: FeedActionsViewModel by activity.viewModels()
    /**
     * Filled in onCreate, then disposed and cleared in onDestroy.
     */
    private val subscriptions = mutableListOf<Disposable>()
    private var isVisibleToUser: Boolean = false
    private var pinned: Boolean = false
    /**
     * Atomic compare-and-set makes starts and ends strictly alternate: a second startVisit before
     * an endVisit, or an endVisit with no visit open, does nothing. Visit counts are therefore not
     * doubled by repeated foreground events or markVisible calls.
     */
    private val isVisitActive = AtomicBoolean(false)
    /**
     * Starts as the constructor's navFrom and is replaced at each endVisit, so the next visit is
     * credited to the way the last one ended; after backgrounding it becomes "background".
     */
    private var currentNavFrom = navFrom
    private var adapter: SectionViewAdapter? = null
    /**
     * Built from the initial section and item, not from the section property, and shared with the
     * presenter and the adapter.
     */
    private val paginator = FeedActionsHandler(
        isPreview = isPreview,
        section = initialSection,
        originalSection = originalSection,
        item = initialItem,
        filter = initialFilter
    )
    private var snackbar: Snackbar? = null
    /**
     * Set only in the tablet branch of the init block below; null on phones.
     */
    private val scrubber: SectionScrubber?
    val contentView: View

    private val flipView: FlipView

    /**
     * Property initializers and init blocks run in declaration order, so flipView, scrubber and
     * contentView are set here before sectionPresenter is built. The listeners close over adapter,
     * which stays null until onCreate.
     */
    init {
        flipView = if (FlipboardManager.instance.isTablet) {
            val sectionPageViewLayout =
                View.inflate(activity, R.layout.section_page_view_layout, null)
            val flipView = sectionPageViewLayout.findViewById<FlipView>(R.id.section_view_flipview)
            val sectionScrubber = sectionPageViewLayout.findViewById<SectionScrubber>(R.id.section_scrubber)
            scrubber = sectionScrubber
            flipView.orientation = FlipView.Orientation.HORIZONTAL
            // Keeps the scrubber's marker on the page the user flipped to.
            flipView.addPageChangeListener { position, _ -> scrubber?.setPosition(position) }
            sectionScrubber.setScrubberListener(object : SectionScrubber.ScrubberListener {
                override fun onPageScrubbed(pageIndex: Int) {
                    // Scrubbing jumps with no animation, while the label clicks below animate.
                    flipView.flipToPage(pageIndex, false)
                }

                override fun onScrubFinished() {}
            })
            sectionScrubber.setLeftLabelClick { flipView.flipToPage(0, true) }
            // Flips to the last page, count - 1; before onCreate sets the adapter the click does
            // nothing.
            sectionScrubber.setRightLabelClick { adapter?.let { flipView.flipToPage(it.count - 1, true) } }
            contentView = sectionPageViewLayout
            flipView
        } else {
            // On phones the FlipView itself is the content view and gets a fixed id.
            scrubber = null
            FlipView(activity).also {
                contentView = it
                it.orientation = FlipView.Orientation.VERTICAL
                it.id = R.id.section_page_pager
            }
        }
    }

    /**
     * The presenter pushes group lists into the adapter through this callback. Any push before
     * onCreate assigns the adapter is discarded by the safe call.
     */
    private val sectionPresenter =
        SectionPresenter(
            section,
            { groups -> adapter?.groups = groups },
            isEmbedded,
            activity,
            isPreview,
            paginator,
            navFrom,
            showBadge
        )

    val pager: FlipView

    /**
     * The presenter hears about a page only once the flip comes to rest at IDLE. Being a field,
     * the same instance can be removed in onDestroy.
     */
    private val flipStateListener: (FlipView.State) -> Unit = { state ->
        if (state == FlipView.State.IDLE) sectionPresenter.onPageSettled(
            flipView.currentPageIndex
        )
    }

    init {
        flipView.setOffscreenPageLimit(2)
        pager = flipView

        flipView.apply {
            addFlipStateListener(flipStateListener)
            // Each page change tells the presenter, adds one to pagesFlipped and updates the
            // analytics session with the new index.
            addPageChangeListener { position, _ ->
                sectionPresenter.onPageChanged(position)
                paginator.pagesFlipped = paginator.pagesFlipped + 1
                FlipboardAnalytics.updateSessionPageView(position, sectionPresenter.trackingId)
                // Fires each time index 1 is reached, not only the first time, and only if the
                // section holds at least one item that is not a section cover.
                if (position == 1 && section.items.any { it.isSectionCover.not() }) {
                    onFirstItemPageReached(flipView.asFlipboardActivity(), section)
                }
            }
        }
    }

    /**
     * Reports the pager size on every global layout pass; added in onCreate and removed in
     * onDestroy.
     */
    private val layoutListener =
        ViewTreeObserver.OnGlobalLayoutListener {
            sectionPresenter.onSizeChanged(flipView.width, flipView.height)
        }

    fun startVisit() {
        if (isVisitActive.compareAndSet(false, true)) {
            paginator.onVisitStarted(section, currentNavFrom)
        }
    }

    /**
     * The visit just ended is reported with the old currentNavFrom, and only then is the new
     * origin stored for the next visit.
     */
    fun endVisit(navFrom: String) {
        if (isVisitActive.compareAndSet(true, false)) {
            paginator.onVisitEnded(section, currentNavFrom)
            currentNavFrom = navFrom
        }
    }

    /**
     * The visibility flag is set before the visit starts, so app foreground events arriving
     * afterwards are acted on.
     */
    private fun markVisible() {
        this.isVisibleToUser = true
        sectionPresenter.setVisible(true)
        startVisit()
        FlipboardAnalytics.updateSessionPageView(flipView.currentPageIndex, sectionPresenter.trackingId)
    }

    /**
     * Ends the visit with the constructor's navFrom, so a later visit is credited to the original
     * origin again.
     */
    private fun markInvisible() {
        sectionPresenter.setVisible(false)
        this.isVisibleToUser = false
        endVisit(navFrom)
    }

    /**
     * Returns null when the presenter has nothing to save, in which case the page index is not
     * kept either. The keys must match the ones read back in onCreate.
     */
    override fun saveState(): Bundle? {
        FlipboardManager.instance.crashInfo.breadcrumbs.add("save_state_for_" + section.remoteId)
        return if (sectionPresenter.hasSavedState) {
            Bundle().apply {
                putBundle("paginator", sectionPresenter.saveState())
                putInt("section_page_index", flipView.currentPageIndex)
            }
        } else {
            null
        }
    }

    /**
     * Any index at or below zero counts as the top.
     */
    override fun isAtTop(): Boolean {
        return pager.currentPageIndex <= 0
    }

    override fun isPinned(): Boolean {
        return pinned
    }

    override fun currentSection(): Section {
        return section
    }

    override fun scrollToPage(pageIndex: Int) {
        pager.flipToPage(pageIndex, true)
    }

    /**
     * The current index is read before flipping so the snackbar can offer a way back to it. Any
     * earlier snackbar is dismissed first, so at most one is held.
     */
    override fun scrollToTop(showSnackbar: Boolean) {
        val current = pager.currentPageIndex
        pager.flipToPage(0, true)
        snackbar?.dismissSafely()
        snackbar = null
        if (showSnackbar) {
            snackbar = showReturnSnackbar(pager, current)
        }
    }

    /**
     * Items of the group on the current page; null if onCreate has not run or the index is outside
     * the group list.
     */
    override fun currentItems(): List<FeedItem>? {
        return adapter?.groups
            ?.getOrNull(pager.currentPageIndex)
            ?.items
    }

    /**
     * Pinned is stored on every call, but visibility only changes when fullscreen actually flips.
     * Example: pinned and going from not fullscreen to fullscreen hides the action bar yet starts
     * no visit. The item tracker is updated on every call.
     */
    override fun updateVisibility(isFullscreen: Boolean, isPinned: Boolean) {
        pinned = isPinned
        if (this.isFullscreen != isFullscreen) {
            this.isFullscreen = isFullscreen
            contentView.setHideActionBar(isFullscreen)
            if (!isPinned) {
                if (isFullscreen) {
                    markVisible()
                } else {
                    markInvisible()
                }
            }
        }
        sectionPresenter.itemTracker.setActive(isFullscreen)
    }

    override fun onReselected() {
    }

    override fun onClick(view: View) {
        if (FlipboardManager.instance.isInteractionBlocked) {
            return
        }
        // A view without a tag yields null and falls through to the logging branch.
        val item = view.tag as FeedItem?

        if (item != null && !item.isSectionCover) {
            val validItem = item.toValidItem() ?: return
            val isCompactItemView = view is FeedItemViewHolder

            // Compact item views (FeedItemViewHolder) pass 0 and "story_roundup"; all other views
            // pass null and "layout".
            openItem(
                validItem,
                section,
                if (isCompactItemView) 0 else null,
                activity,
                false,
                view,
                if (isCompactItemView) "story_roundup" else "layout"
            )
            sectionPresenter.itemTracker.onItemClicked(item)
            paginator.itemsClicked = paginator.itemsClicked + 1

            // If the item's parent group carries a Flint ad, the ad manager is told about the
            // click.
            item.parentGroup?.flintAd?.apply {
                FlintAdManager.onAdClicked(this)
            }

            // A sponsored storyboard item stands in for its own group when the native ad click is
            // forwarded.
            val parentGroup =
                if (item.isSponsoredStoryboard) {
                    item
                } else {
                    item.parentGroup
                }

            parentGroup?.dfpNativeCustomTemplateAd
                ?.performClick("collection")
        } else {
            // Clicks without an item, or on a cover, are only logged, and only when the "paginator"
            // log channel is enabled.
            val channel = paginatorKey
            if (channel.isEnabled) {
                val tag = LogChannel.tag
                // The channel name is added to the log tag unless it is the main channel.
                val configName =
                    if (channel === LogChannel.main) tag else "$tag: ${channel.name}"
                Log.d(configName, "View had a null tag or item is section cover, can't handle click")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Created here rather than in the constructor, so the adapter and everything that depends
        // on it exist only after onCreate.
        val adapter = SectionViewAdapter(
            activity,
            section,
            originalSection,
            sectionLinks,
            navigationListener,
            linkClickHandler,
            this,
            this,
            { _ -> scrollToTop() },
            { _ -> showSectionSwitcher() },
            { paginator.pagesFlipped = paginator.pagesFlipped + 1 },
            currentNavFrom,
            showHeader,
            enableFollowButton,
            wantsTransparentHeader,
            paginator,
            isPreview,
            { group -> sectionPresenter.onGroupShown(group) }
        )

        this.adapter = adapter
        adapter.scrubber = scrubber

        // A restore breadcrumb is added only when a saved paginator bundle exists.
        val savedPaginatorState =
            savedInstanceState?.getBundle("paginator")?.also {
                FlipboardManager.instance.crashInfo.breadcrumbs.add("restore_state_for_" + section.remoteId)
            }

        // Presenter state is restored before the adapter goes on the pager and before the saved
        // page index is checked against the adapter count.
        sectionPresenter.restoreState(savedPaginatorState)

        pager.setAdapter(adapter)

        if (savedInstanceState != null) {
            val pageIndex = savedInstanceState.getInt("section_page_index")
            // Example: a saved index of 5 with 3 pages fails the check; the error is logged and
            // the pager stays on its default page.
            if ((adapter.count > pageIndex) && (pageIndex >= 0)) {
                flipView.setCurrentPageIndex(pageIndex)
            } else {
                logNonFatal(
                    IllegalStateException("Restored page index doesn't exist"),
                    "Index was $pageIndex, but adapter size was ${adapter.count}"
                )
            }
        }

        // If pull-to-refresh is enabled, add its refresh page
        if (isPullToRefresh) {
            val header =
                LayoutInflater.from(activity)
                    .inflate(R.layout.pull_to_refresh, pager, false) as PullToRefreshPage
            pager.setHeaderPage(
                header,
                object : FlipView.OverFlipListener {
                    override fun onOverFlipReleased(distance: Float) {
                        // Releasing past 0.9 of the overflip distance refreshes the section. The
                        // same threshold drives the header's hint in onOverFlip, so the hint
                        // matches what release will do.
                        if (distance > 0.9f) {
                            fetchNew(section, false, false)
                        }
                    }

                    override fun onOverFlip(distance: Float) {
                        header.setWillRefresh(distance > 0.9f)
                    }
                }
            )
        }

        // Unless the next-article experiment is "disabled", the footer fetches more items on a
        // release past 0.9 and flips one page forward if the presenter reports a next page.
        // Otherwise a plain white page with no listener is used.
        if (FlipboardManager.instance.experiments.nextArticleMode != "disabled") {
            val footer =
                LayoutInflater.from(activity)
                    .inflate(R.layout.next_article_footer, pager, false) as PullToRefreshPage
            footer.stateNotOverFlipTextId = R.string.next_article_not_overflip
            footer.stateOverFlipTextId = R.string.next_article_overflip
            pager.setFooterPage(
                footer,
                object : FlipView.OverFlipListener {
                    override fun onOverFlipReleased(distance: Float) {
                        if (distance > 0.9f) {
                            fetchMore(section, false)
                            if (sectionPresenter.hasNextPage) {
                                pager.flipToPage(pager.currentPageIndex + 1, true)
                            }
                        }
                    }

                    override fun onOverFlip(distance: Float) {
                        footer.setWillRefresh(distance > 0.9f)
                    }
                }
            )
        } else {
            pager.setFooterPage(View(activity).apply {
                setBackgroundColor(activity.getColorCompat(R.color.white))
            }, null)
        }

        // The scrubber's page count is set now and again on every adapter data change.
        scrubber?.setNumberOfPages(adapter.count)
        adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                scrubber?.setNumberOfPages(adapter.count)
            }
        })

        pager.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        // Foreground and background events start or end a visit only while the page is visible to
        // the user.
        val subscription = AppStateHelper.events.observeOnMain()
            .doOnNext { message ->
                if (isVisibleToUser) {
                    if (message is AppStateHelper.Event.Foreground) {
                        startVisit()
                    } else if (message is AppStateHelper.Event.Background) {
                        endVisit("background")
                    }
                }
            }
            .subscribe()
        subscriptions += subscription

        // isFullscreen may be initialized to true, so we need to send an initial visibility event.
        if (isFullscreen) {
            markVisible()
            contentView.setHideActionBar(isFullscreen)
        }

        // Activity pause and resume are passed on to the paginator; other lifecycle events are
        // ignored.
        subscriptions +=
            activity.lifecycleEvents.doOnNext { state ->
                when (state) {
                    ActivityEvent.PAUSE -> paginator.onPaused()
                    ActivityEvent.RESUME -> paginator.onResumed()
                    else -> Unit
                }
            }.subscribe()

        // The item-count stream is shared by all sections, so only counts for this section's
        // remoteId are added to itemsSeen.
        subscriptions +=
            FeedActionsHandler.itemCountEvents
                .filter { it.sectionId == section.remoteId }
                .doOnNext {
                    paginator.itemsSeen = paginator.itemsSeen + it.count
                }
                .subscribe()
        // When the user adds a group item with an id, the presenter is told about it; other items
        // and messages are ignored.
        subscriptions +=
            FlipboardManager.instance.user.eventBus.events()
                .doOnNext { message ->
                    if (message is User.ItemAddedMessage) {
                        if (message.item.isGroup) {
                            val groupId = message.item.id
                            if (groupId != null) sectionPresenter.onGroupAdded(
                                groupId
                            )
                        }
                    }
                }.subscribe()

        // Bound to contentView; a Changed event for this section shows the empty-stream snackbar.
        subscriptions += Section.eventBus.events()
            .bindTo(contentView)
            .filter { it is Section.SectionEvent.Changed }
            .doOnNext {
                if (section == it.section) {
                    showSnackbar(
                        contentView,
                        activity,
                        R.string.section_empty_stream,
                        Snackbar.LENGTH_SHORT
                    )
                }
            }.subscribe()

        // Starting a fetch drops any back-to-top return snackbar.
        subscriptions +=
            section.itemEventBus.events()
                .bindTo(contentView)
                .filter { it is Section.SectionItemEvent.FetchTriggered }
                .observeOnMain()
                .doOnNext {
                    snackbar?.dismissSafely()
                    snackbar = null
                }.subscribe()
    }

    /**
     * Subscriptions are disposed before markInvisible runs, so only the visit end and the
     * presenter update remain.
     */
    override fun onDestroy() {
        snackbar = null
        sectionPresenter.destroy()

        pager.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)

        pager.removeFlipStateListener(flipStateListener)

        for (subscription in subscriptions) {
            subscription.dispose()
        }
        subscriptions.clear()

        if (isVisibleToUser) {
            markInvisible()
        }
    }

    /**
     * Handled ids return true; unknown ids return false so other listeners can take them.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.menu_back_to_top -> scrollToTop(false)
            R.id.toolbar_lite_view -> viewModel.doAction(
                SectionNavArgs(activity, section, "layout"),
                ListEntry.SectionEntry(section)
            )
            R.id.menu_flip_into -> {
                UsageEvents.create(section.usageContext, "flip_compose").submit()

                // For boards, three checks run in order: membership, then an anonymous account,
                // then an unconfirmed email. The first that fails shows its prompt and consumes
                // the click without opening the composer.
                if (section.isBoard()) {
                    val user = FlipboardManager.instance.user
                    val service = user.getAccount("flipboard")
                    if (!section.meta.isMember) {
                        JoinPrompt.show(activity, section, "flip_compose")
                        return true
                    }
                    if (user.isAnonymous()) {
                        AccountPrompts.showSignUp(activity, "post")
                        return true
                    }
                    if (service != null && !service.confirmedEmail) {
                        AccountPrompts.showConfirmEmail(
                            activity,
                            section.remoteId,
                            section.title,
                            service.email,
                            "post",
                            "flip_compose"
                        )
                        return true
                    }
                }

                // Request code 20035; a RESULT_OK result refreshes the section so the new flip
                // appears.
                openComposer(activity, section, 20035) { _, resultCode, _ ->
                    if (resultCode == Activity.RESULT_OK) {
                        fetchNew(section, false, false)
                    }
                }
            }
            R.id.search_section -> SearchSheet.newInstance(null).show(activity, "search")
            // Follows the original section when one was given, otherwise this section.
            R.id.menu_user_action -> FlipboardManager.instance.user.followSection(
                originalSection ?: section,
                true,
                "layout",
                null,
                null
            )
            R.id.toolbar_view_item_site -> openSectionSite(activity, section)
            R.id.menu_debug -> ActionUtil.openSectionDetails(section, activity)
            R.id.menu_cover_action -> {
                // With no magazineId the click is consumed and nothing opens.
                val magazineId = section.magazineId ?: return true
                ActionUtil.Contributors.show(
                    activity,
                    magazineId,
                    section.meta.authorUsername,
                    section
                )
            }
            // With no profile link the click is still consumed.
            R.id.menu_profile_link -> {
                val authorProfile = section.meta.profileSectionLink
                if (authorProfile != null) {
                    ActionUtil.openProfile(activity, authorProfile)
                }
            }
            R.id.menu_layout_density -> {
                val intent = Intent(activity, SettingsDensityActivity::class.java)
                intent.putExtra("extra_section_id", section.remoteId)
                activity.startActivity(intent)
            }
            else -> return false
        }
        return true
    }

    /**
     * Shared sections get no switcher. Boards get the board menu, magazines get the info sheet
     * when that toggle is on, and every other section gets the fast section switcher.
     */
    private fun showSectionSwitcher() {
        if (!section.isShared) {
            if (section.isBoard()) {
                showBoardMenu(activity, section, "fast_section_switcher")
            } else if (FeatureToggles.isMagazineInfoEnabled && section.isMagazine()) {
                MagazineInfoSheet.newInstance(section).show(activity.supportFragmentManager, "Magazine Info")
            } else {
                FastSectionSwitcher(
                    activity,
                    section,
                    originalSection,
                    sectionLinks,
                    linkClickHandler
                ).show()
            }
        }
    }
}
