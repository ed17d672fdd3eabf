/*
 * Shows a bottom-sheet dialog that describes one section: a header with title, follow button,
 * options menu, avatar and description, and above it a list whose rows depend on what kind of
 * section it is. A ViewFlipper is the dialog's content. Its first child is the inflated
 * header-and-list layout, and showView pushes further pickers on top of it while removeExtraViews
 * drops back to that first child. The init block calls fill once, and calls it a second time if
 * the section was still fetching and its fetch then ends. fill picks a branch by section kind and
 * starts requests whose results replace the adapter's items on the main thread. For user boards,
 * populateFromBoards builds the rows, and the companion's changeSources adds or removes a board
 * source on the server and then rebuilds the rows from the response. Nothing appears until show is
 * called.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import dialogs.SectionSearchPicker
import toolbox.Format as TextFormat
import extensions.UiUtils
import flipboard.activities.FlipboardActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import flipboard.gui.ExpandableBottomSheetDialog
import flipboard.gui.PopupMenuBuilder
import flipboard.gui.board.BoardActivityHelper
import flipboard.gui.board.BoardMenus
import flipboard.io.SectionRestrictions
import flipboard.model.BoardsResponse
import flipboard.model.Commentary
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import menus.SectionMenus
import resources.R
import rx.ObserverAdapter
import sources.SourcePicker
import usage.SectionUsage
import utils.ContributorsNavigator
import util.HtmlUtils
import util.bindTo

/**
 * The section shown is targetSection when given, else the section argument. targetSection, authors
 * and onSectionSelected matter only in the topic branch of fill, and navFrom is only passed on to
 * changeSources for logging source edits.
 */
internal class FastSectionSwitcher(
    private val activity: FlipboardActivity,
    section: Section,
    private val targetSection: Section? = null,
    private val authors: List<ValidSectionLink>? = null,
    private val onSectionSelected: ((ValidSectionLink) -> Unit)? = null,
    private val navFrom: String = "fast_section_switcher"
) {
    /**
     * Root of the dialog content. Index 0 is always the switcher layout, and any higher indexes
     * are pickers stacked by showView.
     */
    private val viewFlipper: ViewFlipper = ViewFlipper(activity)
    /**
     * Because a non-null root is passed, inflate attaches the layout to the flipper and returns
     * the flipper itself. The findViewById calls below therefore search the inflated layout
     * beneath it, and the layout ends up as the flipper's child 0.
     */
    private val contentView: View =
        LayoutInflater.from(activity).inflate(R.layout.fast_section_switcher_content, viewFlipper)
    private val headerView: SectionContentGuideHeaderView =
        contentView.findViewById(R.id.section_content_guide_header)
    private val recyclerView: RecyclerView = contentView.findViewById(R.id.section_content_guide_content)
    private val dialog: ExpandableBottomSheetDialog = ExpandableBottomSheetDialog(activity)
    private val adapter: ItemListAdapter = ItemListAdapter()
    /**
     * Member functions see only this property, not the constructor's section argument, so every
     * later use of section means the target when one was given.
     */
    private val section: Section = targetSection ?: section

    /**
     * Replaces the whole list using the first board in the response. It adds an "Add sources" row,
     * then a header and one row per current subsection. An empty results list leaves the list
     * empty, and a board with no subsections gets only the "Add sources" row. It runs on the first
     * user-board load and again after each add or remove, so the rows always follow the latest
     * server reply.
     */
    private fun populateFromBoards(response: BoardsResponse) {
        // find a rootSection (for board)
        val rootSection = response.results.firstOrNull()
        val actionItems = ArrayList<ListItemBase>()
        if (rootSection != null) {
            // This local authors, the board's subsections, hides the class property authors for
            // the rest of this method.
            val authors = rootSection.subsections

            // Add "Add sources" row
            val actionItem =
                SectionActionItem(
                    activity.getString(R.string.add_sources_row_title),
                    activity.getString(R.string.switcher_add_remove_sources),
                    R.drawable.pencil
                ) {
                    // SourcePicker receives three lambdas. The first adds only the first picked
                    // topic to the board. The second marks a candidate as already present when its
                    // remoteId matches a subsection's remoteid. The third pushes a
                    // SectionSearchPicker onto the flipper, and choosing a section there adds it
                    // the same way.
                    val sourcePicker = SourcePicker(
                        activity,
                        { topics ->
                            removeExtraViews()
                            // The flipper returns to the list before the request starts, and the
                            // callback then rebuilds that list with the board returned by the
                            // server. rootSection.version is passed as the cache tag of the board
                            // being edited.
                            changeSources(
                                activity,
                                true,
                                topics.first().remoteId,
                                section,
                                rootSection.version,
                                navFrom
                            ) { sectionManageSourcesResponse: BoardsResponse ->
                                populateFromBoards(
                                    sectionManageSourcesResponse
                                )
                            }
                        },
                        { candidate: Section ->
                            authors.any { topicInfo -> topicInfo.remoteid == candidate.remoteId }
                        },
                        { _ ->
                            showView(
                                SectionSearchPicker(
                                    activity,
                                    null,
                                    true
                                ) { selectedSection: Section ->
                                    removeExtraViews()
                                    changeSources(
                                        activity,
                                        true,
                                        selectedSection.remoteId,
                                        section,
                                        rootSection.version,
                                        navFrom
                                    ) { sectionManageSourcesResponse: BoardsResponse ->
                                        populateFromBoards(
                                            sectionManageSourcesResponse
                                        )
                                    }
                                }.view
                            )
                        }
                    )
                    // isForward also expands the sheet, so the picker opens at full height.
                    showView(sourcePicker.contentView, true)
                }
            actionItems.add(actionItem)

            // Add list of current authors
            if (authors.isNotEmpty()) {
                // Add "Magazine Authors" header
                val headerItems = activity.getString(R.string.magazine_authors_header)
                // The header and subsection rows are added only when the board has at least one
                // subsection.
                actionItems.add(HeaderItem(headerItems))
                // findOrCreateSection supplies a Section object for each subsection, used to read
                // its display name and image and to navigate to it. A feedType of "profile" gets
                // the arrow icon and a true flag; any other feed type gets the horizontal overflow
                // icon and false.
                val publisherSections = authors.map { subsection ->
                    val isAuthor = subsection.feedType == "profile"
                    val targetSection =
                        FlipboardManager.instance.user.findOrCreateSection(
                            subsection.remoteid,
                            subsection.feedType,
                            subsection.title,
                            subsection.service,
                            null,
                            false
                        )
                    val description = targetSection.authorDisplayName
                    // The image falls back in order: the section image, then the image in
                    // sectionInfo, then the first item's available image. It can end up null.
                    val image = targetSection.sectionImage
                        ?: targetSection.sectionInfo.image
                        ?: targetSection.firstItem?.availableImage
                    // The first lambda opens the subsection as a section. The second, passed with
                    // the vertical overflow drawable and actionIconColor, removes the subsection
                    // from the board (isUserAddition is false) and then rebuilds the list.
                    ActionItemModel(
                        subsection.title,
                        description,
                        null,
                        image,
                        null,
                        if (isAuthor) R.drawable.arrow_forward else R.drawable.ic_overflow_h,
                        isAuthor,
                        {
                            SectionNavigator.forSection(targetSection)
                                .start(activity, "fast_section_switcher")
                        },
                        R.drawable.ic_overflow_v,
                        R.attr.actionIconColor,
                        {
                            changeSources(
                                activity,
                                false,
                                subsection.remoteid,
                                section,
                                rootSection.version,
                                navFrom
                            ) { sectionManageSourcesResponse: BoardsResponse ->
                                populateFromBoards(
                                    sectionManageSourcesResponse
                                )
                            }
                        }
                    )
                }
                actionItems.addAll(publisherSections)
            }
        }
        // The item list is swapped as a whole, so the adapter is told that everything changed.
        adapter.items = actionItems
        adapter.notifyDataSetChanged()
    }

    /**
     * The layout manager and adapter are attached before fill runs, so results that arrive later
     * land in an adapter the RecyclerView already shows.
     */
    init {
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        fill()
        // A section's type, meta and sidebar groups come with its feed, so a sheet opened while
        // the section is fetching fills itself again once that fetch ends.
        if (this.section.isFetching) {
            // take(1) limits this to a single refill on the first FetchEnded event. Other item
            // events are filtered out, and the stream is bound to the flipper view.
            val fetchEnded = this.section.itemEventBus.events()
                .filter { it is Section.SectionItemEvent.FetchEnded }.take(1).bindTo(viewFlipper)
            // fill touches views, so the event is delivered on the main thread before fill runs
            // again.
            UiUtils.observeOnMain(fetchEnded).doOnNext { fill() }.subscribe(ObserverAdapter())
        }
    }

    /**
     * Each call sets the header and starts this section kind's requests again. Each request's
     * result replaces the adapter items in full, so a second call after a fetch does not add
     * duplicate rows.
     */
    private fun fill() {
        // A topic's title is read as HTML and turned into a Spanned; a null title stays null.
        // Other kinds use the plain title.
        val title = if (this.section.isTopic()) {
            val titleUris = this.section.title
            if (titleUris != null) {
                HtmlUtils.toSpanned(titleUris)
            } else {
                null
            }
        } else {
            this.section.title
        }

        // True only for a magazine whose magazineTarget resolves to one of the user's magazines
        // and whose author userID equals the current user's uid.
        val isMagazineOwner = if (this.section.isMagazine()) {
            val magazine = FlipboardManager.instance.user.getMagazine(this.section.meta.magazineTarget)
            magazine != null && FlipboardManager.instance.user.uid == magazine.author.userID
        } else {
            false
        }

        headerView.setTitle(title)
        headerView.bindFollowButton(this.section) { dialog.dismiss() }
        // The options button shows for any non-dynamic feed that is editable, owned by the user,
        // or not restricted. A dynamic feed never shows it.
        headerView.setOptionsButtonVisibility(
            !this.section.meta.dynamicFeed &&
                    (this.section.isEditable() ||
                            isMagazineOwner ||
                            !SectionRestrictions.isRestricted(this.section))
        )
        // The menu is rebuilt on every tap. Because && binds tighter than ||, the test reads as
        // (not read-only and a followed topic) or a curated board. So a curated board gets topic
        // options even for a read-only user, while an unfollowed topic falls through to the
        // magazine check.
        headerView.onOptionsClick = { view ->
            val menu = PopupMenuBuilder(activity, view)
            if ((!FlipboardManager.instance.user.isReadOnly()) && this.section.isTopic() && this.section.isFollowed || this.section.isCuratedBoard()) {
                // Topic options are added first. Picking one that calls back dismisses the whole
                // sheet.
                BoardMenus.addTopicOptions(
                    menu,
                    activity,
                    this.section,
                    UsageEvent.MethodEventData.overflow_menu,
                    "fast_section_switcher"
                ) {
                    dialog.dismiss()
                }
            } else if (this.section.isMagazine()) {
                // Only reached when the topic test above failed. General section options are still
                // appended after this in every case.
                BoardMenus.addMagazineOptions(
                    menu,
                    activity,
                    this.section,
                    UsageEvent.MethodEventData.overflow_menu,
                    "fast_section_switcher"
                ) {
                    dialog.dismiss()
                }
            }
            SectionMenus.addSectionOptions(
                menu,
                activity,
                this.section,
                UsageEvent.MethodEventData.overflow_menu,
                "fast_section_switcher",
                true,
                false
            ) { dialog.dismiss() }
            menu.show()
        }

        // set the avatar and description
        val manager = FlipboardManager.instance
        val user = manager.user
        // The account can be null. The avatar URL and the name in the header text are then null
        // too.
        val account = user.getAccount("flipboard")

        // Only the first matching test runs, so a section that is both a user board and a curated
        // board is treated as a user board, and a magazine is never handled as a topic.
        when {
            this.section.isUserBoard() -> {
                // User's own board: show user info
                headerView.updateAvatarFromUrl(
                    SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                    account?.profileImageUrl,
                    TextFormat.format(
                        activity.getString(R.string.tabbed_cgv_me_header),
                        account?.name
                    )
                )
                // The board is fetched by boardId on the IO scheduler and delivered on the main
                // thread. The first result supplies the description and the rows.
                val boardsObservable = manager.flap.getBoardsByIds(this.section.boardId)
                UiUtils.observeOnMain(UiUtils.subscribeOnIo(boardsObservable)).doOnNext { boardsResponse ->
                    // Section is a board; get the description
                    val rootSection = boardsResponse.results.firstOrNull()
                    // Null results leave a null description. populateFromBoards then builds an
                    // empty list.
                    headerView.setDescription(rootSection?.description)
                    populateFromBoards(boardsResponse)
                }.subscribe(ObserverAdapter())
            }
            // Curated boards hide the avatar and run two separate requests: one for the
            // description, made from the board's subsections, and one for the list rows, made from
            // the content guide.
            this.section.isCuratedBoard() -> {
                // Curated board
                headerView.updateAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
                val boardsObservable = manager.flap.getBoardsByIds(this.section.boardId)
                UiUtils.observeOnMain(UiUtils.subscribeOnIo(boardsObservable)).doOnNext { boardsResponse ->
                    val authors = boardsResponse.results.firstOrNull()
                    // compose a list of authors
                    val numDisplay = 3
                    // Up to three subsection titles are used. Null or empty results give an empty
                    // list.
                    val previews = authors?.subsections.orEmpty().take(numDisplay)
                    // For example, subsections [A, B] give desc_2 with A and B, and [A, B, C, D]
                    // gives desc_3 with A, B and C. Zero or one subsection falls back to the
                    // generic text with the section's own title.
                    val sb = when (previews.size) {
                        2 -> {
                            TextFormat.format(
                                activity.getString(R.string.fast_switcher_publisher_desc_2),
                                previews[0].title,
                                previews[1].title
                            )
                        }
                        3 -> {
                            TextFormat.format(
                                activity.getString(R.string.fast_switcher_publisher_desc_3),
                                previews[0].title,
                                previews[1].title,
                                previews[2].title
                            )
                        }
                        else -> {
                            TextFormat.format(
                                activity.getString(R.string.fast_switcher_publisher_desc),
                                this.section.title
                            )
                        }
                    }
                    // The formatted string may contain HTML, so it goes through toSpanned and then
                    // back to a string, which keeps the text and drops the markup.
                    headerView.setDescription(HtmlUtils.toSpanned(sb).toString())
                }.subscribe(ObserverAdapter())
                // The content-guide response is mapped to rows on the IO scheduler, and only the
                // finished list is handed to the adapter on the main thread.
                val contentGuide = manager.flap.getSectionContentGuide(this.section.remoteId)
                UiUtils.observeOnMain(
                    UiUtils.observeOnIo(UiUtils.subscribeOnIo(contentGuide))
                        .map { response ->
                            val items = ArrayList<ListItemBase>()
                            for (group in response.groups) {
                                // Each group adds a header with its title, even when the group has
                                // no sections.
                                items.add(HeaderItem(group.title))
                                items.addAll(
                                    group.sections.map { item ->
                                        val isProfile = item.feedType == "profile"
                                        ActionItemModel(
                                            item.title,
                                            item.description,
                                            item.service,
                                            item.image,
                                            null,
                                            if (isProfile) R.drawable.arrow_forward else R.drawable.ic_overflow_h,
                                            isProfile,
                                            {
                                                // A row with a null remoteid does nothing when
                                                // tapped.
                                                item.remoteid?.let {
                                                    SectionNavigator.forSectionId(
                                                        it,
                                                        item.title,
                                                        item.description,
                                                        item.service,
                                                        item.image?.smallURL
                                                    ).start(activity, "fast_section_switcher")
                                                }
                                            })
                                    }
                                )
                            }

                            items
                        }
                ).doOnNext { items ->
                    adapter.items = items
                    adapter.notifyDataSetChanged()
                }.subscribe(ObserverAdapter())
            }
            this.section.isMagazine() -> {
                // magazine
                when {
                    // The owner sees their own account avatar and name. Anyone else sees the
                    // profile link's image and the magazine's authorDisplayName.
                    this.section.isOwnedBy(user) -> {
                        // my magazine
                        headerView.updateAvatarFromUrl(
                            SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                            account?.profileImageUrl,
                            TextFormat.format(
                                activity.getString(R.string.tabbed_cgv_me_header),
                                account?.name
                            )
                        )
                    }
                    else -> {
                        val profileSection = this.section.meta.profileSectionLink
                        headerView.updateAvatar(
                            SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                            profileSection?.image,
                            TextFormat.format(
                                activity.getString(R.string.tabbed_cgv_me_header),
                                this.section.authorDisplayName
                            )
                        )
                    }
                }
                // The plain description is shown at once when there is no social activity id.
                // Otherwise it waits for the commentary fetch so the follower count can be put in
                // front of it.
                val description = this.section.sectionInfo.description
                val socialActivityId = this.section.serverItem?.socialActivityId
                if (socialActivityId != null) {
                    // The description is posted to the header view so it is set on that view's UI
                    // thread, whatever thread runs the callback.
                    manager.fetchCommentary(listOf(socialActivityId)) { result ->
                        val followerString = result.profileMetrics
                            ?.firstOrNull { it.type == "follower" }
                            ?.let { SectionUtils.formatMetric(activity, it) }
                        // With a follower string F and description D, the text is F + spacer + D.
                        // A null or blank D gives F alone, and no follower metric gives D as it
                        // is, which may be null.
                        val descriptionString = when {
                            followerString == null -> description
                            description == null || description.isBlank() -> followerString
                            else -> followerString + activity.getString(R.string.metric_item_description_spacer) + description
                        }
                        headerView.post { headerView.setDescription(descriptionString) }
                    }
                } else {
                    headerView.setDescription(description)
                }
                // Contributors are fetched and mapped on the IO scheduler. The mapped rows are
                // then chained into the sidebar groups before anything reaches the adapter.
                val contributorsObservable = manager.flap.getMagazineContributors(this.section.remoteId)
                UiUtils.observeOnMain(
                    UiUtils.observeOnIo(UiUtils.subscribeOnIo(contributorsObservable))
                        .map { response ->
                            val items = ArrayList<ListItemBase>()
                            // Ownership is checked here, inside the mapping, and again below to
                            // decide whether the invite row appears.
                            val isMyMagazine = this.section.isOwnedBy(manager.user)
                            // The contributors header is added only when there are contributors.
                            // For the owner it carries a second label and an action that opens
                            // contributor management.
                            if (response.contributors.isNotEmpty()) {
                                items.add(
                                    if (isMyMagazine) {
                                        HeaderItem(
                                            activity.getString(R.string.cgv_header_contributors),
                                            activity.getString(R.string.cgv_owner)
                                        ) {
                                            ContributorsNavigator.openManageContributors(
                                                activity,
                                                this.section.remoteId,
                                                "fast_section_switcher"
                                            )
                                        }
                                    } else {
                                        HeaderItem(activity.getString(R.string.cgv_header_contributors))
                                    }
                                )
                            }
                            val magazineTarget = this.section.meta.magazineTarget
                            // The invite row shows for the owner. It also shows for a contributor
                            // when the magazine lets contributors invite others; without a
                            // magazineTarget, only the owner qualifies. It can appear without a
                            // contributors header above it.
                            if (isMyMagazine ||
                                (magazineTarget != null &&
                                        manager.user.isMagazineContributor(magazineTarget) &&
                                        this.section.meta.magazineContributorsCanInviteOthers)
                            ) {
                                items.add(
                                    SectionActionItem(
                                        activity.getString(R.string.add_contributors_title),
                                        activity.getString(R.string.cgv_invite_subtitle),
                                        R.drawable.pencil
                                    ) {
                                        BoardActivityHelper.inviteContributors(
                                            activity,
                                            this.section,
                                            null,
                                            "fast_section_switcher"
                                        )
                                    }
                                )
                            }

                            // Each contributor becomes an arrow row. The description falls back to
                            // the username, and the avatar URL comes from the author image and the
                            // service.
                            items.addAll(
                                response.contributors.map { commentary: Commentary ->
                                    ActionItemModel(
                                        commentary.authorDisplayName,
                                        commentary.authorDescription ?: commentary.authorUsername,
                                        null,
                                        Image(smallURL = SectionUtils.getAuthorImageUrl(commentary.authorImage, commentary.service)),
                                        null,
                                        R.drawable.arrow_forward,
                                        true,
                                        {
                                            // The contributor of type "owner" links to the
                                            // magazine's profile link. Others link to their first
                                            // section link. With no link, tapping does nothing.
                                            val profileSectionLink =
                                                if (commentary.type == "owner")
                                                    this.section.meta.profileSectionLink
                                                else
                                                    commentary.sectionLinks.firstOrNull()
                                            if (profileSectionLink != null) {
                                                SectionNavigator.forFeedLink(profileSectionLink)
                                                    .start(activity, "fast_section_switcher")
                                            }
                                        }
                                    )
                                }
                            )
                            // These rows are held until the sidebar groups arrive and are appended
                            // to the same list. Contributor and sidebar rows therefore reach the
                            // adapter together.
                            items
                        }.flatMap { items ->
                            // Append the sidebar group items
                            UiUtils.observeOnIo(this.section.sidebarGroups)
                                .map { list ->
                                    addSidebarItems(items, list)
                                    items
                                }
                        }
                ).doOnNext { items ->
                    adapter.items = items
                    adapter.notifyDataSetChanged()
                }.subscribe(ObserverAdapter())
            }
            // Topics hide the avatar, and the description is just the follower metric, or an empty
            // string when there is none.
            this.section.isTopic() -> {
                // topic
                headerView.updateAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)

                UiUtils.observeOnMain(
                    this.section.getMetric("follower")
                        .map { metricOptional ->
                            val metric = metricOptional.value
                            val followerString = metric?.let { SectionUtils.formatMetric(activity, metric) }
                            followerString ?: ""
                        }
                ).doOnNext { desc -> headerView.setDescription(desc) }
                    .subscribe(ObserverAdapter())
                // A non-null targetSection also means this.section is that target. The author list
                // is shown only when both are given; otherwise a topic's list stays empty.
                if (targetSection != null && authors != null) {
                    // Every author row uses the horizontal overflow icon and has no image object,
                    // only an image URL. Tapping hands the chosen link to onSectionSelected, when
                    // one is set, and then closes the sheet.
                    val actionItems = authors.map { link ->
                        ActionItemModel(
                            link.title,
                            null,
                            link.service,
                            null,
                            link.imageUrl,
                            R.drawable.ic_overflow_h,
                            false,
                            {
                                onSectionSelected?.invoke(link)
                                dialog.dismiss()
                            }
                        )
                    }
                    adapter.items = actionItems
                    adapter.notifyDataSetChanged()
                }
            }
            // Service pages show a large avatar above the title from the profile link. A null link
            // gives a null image.
            this.section.isServicePage() -> {
                // service page
                val profileSection = this.section.meta.profileSectionLink
                headerView.updateAvatar(
                    SectionContentGuideHeaderView.AvatarDisplayType.LARGE_TOP,
                    profileSection?.image
                )
                UiUtils.observeOnMain(
                    this.section.getMetric("follower")
                        .map { metricOptional ->
                            val metric = metricOptional.value
                            // With a follower string F and profile description D, the text is F +
                            // spacer + D. A blank or missing D gives F alone, and no metric gives
                            // D, or an empty string when there is no profile link.
                            val followerString =
                                if (metric != null) SectionUtils.formatMetric(activity, metric) else null
                            val description = profileSection?.description ?: ""
                            when {
                                followerString == null -> description
                                description.isBlank() -> followerString
                                else -> followerString + activity.getString(R.string.metric_item_description_spacer) + description
                            }
                        }
                ).doOnNext { desc -> headerView.setDescription(desc) }
                    .subscribe(ObserverAdapter())
                // A service page lists only its sidebar groups.
                UiUtils.observeOnMain(
                    UiUtils.observeOnIo(this.section.sidebarGroups)
                        .map { list ->
                            val items = ArrayList<ListItemBase>()
                            addSidebarItems(items, list)
                            items
                        }
                ).doOnNext { items ->
                    adapter.items = items
                    adapter.notifyDataSetChanged()
                }.subscribe(ObserverAdapter())
            }
            else -> {
                // one box
                val profileSection: FeedSectionLink? = this.section.meta.profileSectionLink
                // With a profile link, the avatar and the formatted header use its image and
                // title; without one, the avatar is hidden.
                if (profileSection != null) {
                    headerView.updateAvatar(
                        SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                        profileSection.image,
                        TextFormat.format(
                            activity.getString(R.string.tabbed_cgv_me_header),
                            profileSection.title
                        )
                    )
                } else {
                    headerView.updateAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
                }
                // The description comes straight from sectionInfo and may be null. The rows come
                // from the sidebar groups, as for service pages.
                headerView.setDescription(this.section.sectionInfo.description)
                UiUtils.observeOnMain(
                    UiUtils.observeOnIo(this.section.sidebarGroups)
                        .map { list ->
                            val items = ArrayList<ListItemBase>()
                            addSidebarItems(items, list)
                            items
                        }
                ).doOnNext { items ->
                    adapter.items = items
                    adapter.notifyDataSetChanged()
                }.subscribe(ObserverAdapter())
            }
        }
    }

    /**
     * Method to add sidebar sections to the supplied list
     */
    private fun addSidebarItems(items: MutableList<ListItemBase>, list: List<SidebarGroup>) {
        // Adds to the caller's list in place. A group with no usable links is skipped entirely,
        // header included. For a magazine not owned by the user, a group with usageType
        // "magazines" gets the formatted "others' magazines" title; every other group keeps its
        // own title.
        for (grp in list) {
            // Drops null entries and links without a remoteid, so every row added below has an id
            // to navigate to.
            val validSectionLinks = grp.items.filter { it?.remoteid != null }
            if (validSectionLinks.isNotEmpty()) {
                val title = if (section.isMagazine() && !section.isOwnedBy(FlipboardManager.instance.user) && grp.usageType == "magazines") {
                    TextFormat.format(
                        activity.getString(R.string.magazine_details_others_magazines_header),
                        grp.title
                    )
                } else {
                    grp.title
                }
                items.add(HeaderItem(title))
                items.addAll(
                    validSectionLinks.map { item ->
                        ActionItemModel(
                            item.title,
                            item.description,
                            null,
                            item.image,
                            null,
                            R.drawable.ic_overflow_h,
                            false,
                            {
                                item.remoteid?.let {
                                    SectionNavigator.forSectionId(
                                        it,
                                        item.title,
                                        item.description,
                                        item.service,
                                        item.image?.smallURL
                                    ).start(activity, "fast_section_switcher")
                                }
                            }
                        )
                    }
                )
            }
        }
    }

    /**
     * Sets the backward animations and switches to the list at index 0 first, so the slide runs
     * from the visible picker. Then it removes every child above index 0, starting from the last.
     */
    private fun removeExtraViews() {
        viewFlipper.setInAnimation(activity, R.anim.slide_in_prev)
        viewFlipper.setOutAnimation(activity, R.anim.slide_out_prev)
        viewFlipper.displayedChild = 0
        while (viewFlipper.childCount > 1) {
            viewFlipper.removeViewAt(viewFlipper.childCount - 1)
        }
    }

    /**
     * Adds the view at the end and moves the display forward one step. The new view is the one
     * shown only when the flipper was already showing its last child, which is the case for the
     * list and for a picker pushed on top of it.
     */
    private fun showView(view: View, isForward: Boolean = false) {
        viewFlipper.addView(view)
        viewFlipper.setInAnimation(activity, R.anim.slide_in_next)
        viewFlipper.setOutAnimation(activity, R.anim.slide_out_next)

        viewFlipper.displayedChild = viewFlipper.displayedChild + 1
        if (isForward) {
            // expand the bottom sheet
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Sets the flipper as the dialog's content and shows the dialog. A usage event for the section
     * is logged on every call.
     */
    fun show() {
        dialog.setContentView(viewFlipper)
        dialog.setDismissWithAnimation(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        SectionUsage.createEvent(
            UsageEvent.EventCategory.section,
            UsageEvent.EventAction.tap_fast_section_switcher,
            section
        ).submit()
    }

    companion object {
        /**
         * A static helper with no switcher state; results reach the switcher only through
         * listener. A non-cancelable loading dialog blocks input while the board edit runs.
         * isUserAddition picks add or remove on the board given by section.boardId, with cacheTag
         * passed along.
         */
        private fun changeSources(
            activity: FlipboardActivity,
            isUserAddition: Boolean,
            sourceReplacementID: String,
            section: Section,
            cacheTag: Int,
            fromNav: String,
            listener: (BoardsResponse) -> Unit
        ) {
            activity.loadingDialog
                .setMessage(R.string.loading_dialog_please_wait_message)
                .setCancelable(false)
                .show()
            // Both calls take the same three arguments; only the server operation differs.
            val observable = if (isUserAddition)
                (FlipboardManager.instance.flap
                    .addSectionToBoard(section.boardId, sourceReplacementID, cacheTag))
            else
                (FlipboardManager.instance.flap
                    .removeSectionFromBoard(section.boardId, sourceReplacementID, cacheTag))
            // The request runs on the IO scheduler and its result is delivered on the main thread.
            // On success, the listener rebuilds the list before the edit is logged with 1 and the
            // success message is shown.
            UiUtils.observeOnMain(UiUtils.subscribeOnIo(observable)).doOnNext { sectionManageSourcesResponse ->
                listener(sectionManageSourcesResponse)
                BoardActivityHelper.logSourceEdit(
                    section,
                    UsageEvent.EventDataType.edit_sources,
                    UsageEvent.MethodEventData.overflow_menu,
                    fromNav,
                    1
                )
                activity.feedbackHint
                    .showMessage(activity.getString(R.string.edit_sources_complete_message))
            }.doOnError {
                // On failure the edit is logged with 0, an error message is shown, and the
                // listener is not called, so the list stays as it was.
                BoardActivityHelper.logSourceEdit(
                    section,
                    UsageEvent.EventDataType.edit_sources,
                    UsageEvent.MethodEventData.overflow_menu,
                    fromNav,
                    0
                )
                activity.feedbackHint
                    .showError(activity.getString(R.string.edit_sources_failure_message))
            }.doFinally {
                // doFinally closes the loading dialog after both success and failure.
                hideProgress(activity)
            }.subscribe(ObserverAdapter())
        }

        private fun hideProgress(activity: FlipboardActivity) {
            activity.dismissLoadingDialog()
        }
    }
}
