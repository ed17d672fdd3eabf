/*
 * Builds the overflow menu for a feed item and the dialogs it opens: report reasons, show-less and
 * less-like-this choices, mute rows, pin, share, bookmark, edit and remove. Each menu entry is an
 * ActionDialogBuilder item. Its click handler is either a lambda or one of the small
 * function-object classes declared here, which capture the item, section, nav_from string and
 * optional filter and forward to the object's helpers. Choices made in a dialog are held in local
 * sets and Ref holders shared by the row callbacks, the network callbacks and the confirm
 * listener, which reads them only when the user confirms. Most paths submit a show_less or report
 * usage event with success 1 or 0, and confirmed actions post a User.FeedItemActionEvent on
 * user.itemActions, which observeItemActions lets a screen subscribe to.
 */
package flipboard.gui.section

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import com.flipboard.data.models.ValidSectionLink
import core.R
import events.UsageEventFactory
import extensions.ClipboardHelper
import extensions.UiUtils
import extensions.getColorCompat
import extensions.getDrawableCompat
import extensions.getThemeColor
import extensions.handleErrors
import extensions.ioSafe
import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.RemoteConfig
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import flipboard.util.FeedActionHelper
import flipboard.util.FeedItemUtils
import kotlin.jvm.internal.Ref
import resources.Colors
import resources.Attrs
import resources.Strings
import rx.ObserverAdapter as EmptyObserver
import ui.ActionItemViewHolder
import ui.WebLinks
import utils.ActionDialogBuilder
import util.HtmlUtils
import util.ViewUtils.bindToLifecycle
import util.linkify
import util.stripHtml
import utils.canCopyPost
import utils.editableItemId

object FeedItemMenus {

    /**
     * Report row handler that shows the like/dislike feedback buttons, using "nsfw" both as the
     * empty-comment choice and as the usage type; canFollow keeps its default of true.
     */
    class NsfwReporter(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val trackingId: String, private val filter: UsageEvent.Filter?) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) { // nsfw
            showFeedbackButtonsFor(activity, item, section, trackingId, "nsfw", "nsfw", filter = filter)
        }
    }

    /**
     * Same as NsfwReporter but with "objectionable" as both the empty-comment choice and the usage
     * type.
     */
    class ObjectionableReporter(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val trackingId: String, private val filter: UsageEvent.Filter?) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) { // objectionable
            showFeedbackButtonsFor(activity, item, section, trackingId, "objectionable", "objectionable", filter = filter)
        }
    }

    /**
     * Same as NsfwReporter but with "offensive" as both the empty-comment choice and the usage
     * type.
     */
    class OffensiveReporter(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val trackingId: String, private val filter: UsageEvent.Filter?) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) { // offensive
            showFeedbackButtonsFor(activity, item, section, trackingId, "offensive", "offensive", filter = filter)
        }
    }

    /**
     * Unlike the other feedback reporters, this one passes canFollow = false and takes a non-null
     * filter; its usage type "intrusive_ad" differs from its empty-comment choice "intrusiveads".
     */
    class IntrusiveAdsReporter(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val trackingId: String, private val filter: UsageEvent.Filter) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) { // intrusiveads
            showFeedbackButtonsFor(activity, item, section, trackingId, "intrusiveads", "intrusive_ad", false, filter)
        }
    }

    class CopyrightReporter(private val item: FeedItem, private val section: Section, private val trackingId: String, private val filter: UsageEvent.Filter?, private val activity: FlipboardActivity) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) { // infringe_copyright
            // Logged with success 1 and target_id "infringe_copyright" before the web form opens,
            // so the event is recorded whether or not the user completes the form.
            logReportEventFor(item, section, true, "infringe_copyright", trackingId, filter)

            val context = activity
            // The title comes from string resources and the URL from RemoteConfig; trackingId is
            // passed through to the web screen unchanged.
            WebLinks.open(context, context.getString(Strings.reportCopyrightTitle), RemoteConfig.instance().copyrightUrl, trackingId)
        }
    }

    class TrademarkReporter(private val item: FeedItem, private val section: Section, private val trackingId: String, private val filter: UsageEvent.Filter?, private val activity: FlipboardActivity) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) { // infringe_ip
            logReportEventFor(item, section, true, "infringe_ip", trackingId, filter)

            val context = activity
            WebLinks.open(context, context.getString(Strings.reportTrademarkTitle), RemoteConfig.instance().trademarkUrl, trackingId)
        }
    }

    /**
     * Flags the item as paywalled through the flap service, logs it as a show_less action and
     * notifies item-action observers.
     */
    class PaywallReporter(private val item: FeedItem, private val section: Section, private val trackingId: String, private val filter: UsageEvent.Filter?) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) { // paywall
            val manager = FlipboardManager.instance
            // The report targets item.sectionIdToReportWhenFlagged when it is set and falls back
            // to the current section's remoteId otherwise.
            val call = manager.flap.flagItemByUrl(item.socialActivityId, item.sectionIdToReportWhenFlagged
                    ?: section.remoteId, item.sourceURL, "paywall")
            // The response is discarded by the empty observer, and the steps below run without
            // waiting for the request to finish.
            UiUtils.subscribeOnIoObserveOnMain(call).subscribe(EmptyObserver())

            // Logs a show_less event with success 1 and method "paywall"; no target_id is set
            // because params is null.
            logShowLess(item, section, true, "paywall", null, trackingId, filter)
            manager.user.itemActions.post(User.FeedItemActionEvent(User.ActionReason.REPORT_PAYWALL, item))
        }
    }

    class SectionReporter(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val trackingId: String, private val filter: UsageEvent.Filter?) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) {
            showOverflowDialogFor(activity, item, section, trackingId, filter)
        }
    }

    /**
     * Mutes the item's author straight from the report menu, with no confirmation step.
     */
    class MuteDialogCallback(private val item: FeedItem, private val section: Section, private val trackingId: String, private val filter: UsageEvent.Filter?) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) {
            muteAuthorFromMenu(item, section, trackingId, filter)
        }
    }

    /**
     * Pin callback used by the pin entry of showOverflowMenu; local state changes only after the
     * server call succeeds, and a failure shows an error while leaving item.pinned untouched.
     */
    class PinToggleCallback(private val item: FeedItem, private val section: Section, private val activity: FlipboardActivity) : User.PinCallback {
        override fun onFailure() {
            activity.feedbackHint.showError(activity.getString(Strings.pinItemFailed))
        }

        override fun onSuccess() {
            // Flipping works because the menu calls pinItem only when the item is unpinned and
            // unpinItem only when it is pinned, so a successful call always means the opposite
            // state.
            item.pinned = !item.pinned
            if (item.pinned) {
                section.addPinnedItem(item.id)
            } else {
                // removePinnedItem is called without an item id, whereas addPinnedItem receives
                // one.
                section.removePinnedItem()
            }

            // The message is chosen from the new value of pinned, so it reflects the state after
            // the flip.
            activity.feedbackHint.showMessage(activity.getString(if (item.pinned) Strings.itemPinned else Strings.itemUnpinned))
        }
    }

    /**
     * Consumer attached with doOnNext to the getBoards request in buildLessLikeThisOptions. It
     * finds the board matching the reason's board link, writes that board's version and id into
     * the Ref holders later read by the confirm listener, and adds one row per topic link. The
     * generic T is cast to BoardsResponse in accept.
     */
    class BoardsCallback<T>(
        private val presenter: ActionDialogBuilder,
        private val version: Ref.IntRef,
        private val boardId: Ref.ObjectRef<String>,
        private val links: List<FeedSectionLink>,
        private val link: FeedSectionLink,
        private val activity: FlipboardActivity,
        private val sections: MutableSet<Section>,
        private val selectedLinks: MutableSet<FeedSectionLink>
    ) : Consumer<T> {
        fun onBoardsLoaded(boardsResponse: BoardsResponse) {
            presenter.setLoading(false)
            // Boards with a null or empty boardId or an empty remoteid are skipped, and the first
            // remaining board whose remoteid equals the board link's wins; if none matches, the
            // refs keep their prior values (version -1) and no rows are added here.
            val section = boardsResponse.results
                    .filter { !it.boardId.isNullOrEmpty() && it.remoteid.isNotEmpty() }
                    .firstOrNull { it.remoteid == link.remoteid }
            if (section != null) {
                version.element = section.version
                boardId.element = section.boardId
                // A link that is already a subsection of the board gets a row whose selection adds
                // it to selectedLinks, which the confirm step removes from the board; any other
                // link goes to addSectionRowsFor, which offers an unfollow row only if the user
                // has that section.
                links.forEach { link1 ->
                    val exists = section.subsections.any { it.remoteid == link1.remoteid }
                    if (exists) {
                        presenter.addView(
                            createTopicRow(
                                activity,
                                presenter,
                                HtmlUtils.toSpanned(link1.title),
                                Strings.topicRowLabel,
                                Strings.topicRowSecondaryLabel,
                                followToggled = {
                                    if (it) selectedLinks.add(link1) else selectedLinks.remove(link1)
                                })
                        )
                    } else {
                        addSectionRowsFor(activity, presenter, sections, link1)
                    }
                }
            }
        }

        /**
         * T must be a BoardsResponse at runtime; any other type throws ClassCastException here.
         */
        override fun accept(obj: T) {
            onBoardsLoaded(obj as BoardsResponse)
        }
    }

    /**
     * Consumer attached with doOnNext to getBoardsByIds(section.boardId) in
     * buildLessLikeThisOptions. It records the board version and the section's own boardId, then
     * builds every topic, related-topic and mute row itself, because that path's doFinally only
     * turns the spinner off.
     */
    class SectionVersionCallback<T>(
        private val presenter: ActionDialogBuilder,
        private val boardId: Ref.ObjectRef<String>,
        private val section: Section,
        private val version: Ref.IntRef,
        private val links: List<FeedSectionLink>,
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val selectedLinks: MutableSet<FeedSectionLink>,
        private val topicsToMute: MutableSet<FeedSectionLink>,
        private val followedSections: MutableSet<Section>,
        private val isMuteDomain: Ref.BooleanRef,
        private val isMuteAuthor: Ref.BooleanRef
    ) : Consumer<T> {
        fun onVersionLoaded(response: BoardsResponse) {
            presenter.setLoading(false)
            // Only the first result is read; further boards in the response are ignored.
            val sectionVersion = response.results.firstOrNull()
            boardId.element = section.boardId
            // An empty result list yields version 0, not -1. For example, with no results and a
            // non-null section.boardId, the detail buttons are still enabled and the confirm step
            // may send a board update with version 0.
            version.element = sectionVersion?.version ?: 0
            // The last argument is showDetails: the per-topic mute buttons are shown only when a
            // version was recorded (not -1) and a board id is known.
            addTopicAndMuteOptions(links, activity, presenter, item, selectedLinks, topicsToMute, followedSections, isMuteDomain, isMuteAuthor, version.element != -1 && boardId.element != null)
        }

        override fun accept(obj: T) {
            onVersionLoaded(obj as BoardsResponse)
        }
    }

    /**
     * Writes a (domain, author) pair into two Ref holders, matching the callback shape used by
     * addMuteOption.
     */
    private class FlagPairSetter(
        private val first: Ref.BooleanRef,
        private val second: Ref.BooleanRef
    ) : (Boolean, Boolean) -> Unit {
        override fun invoke(firstValue: Boolean, secondValue: Boolean) {
            first.element = firstValue
            second.element = secondValue
        }
    }

    /**
     * Identical in behaviour to FlagPairSetter.
     */
    private class FlagPairSetterAlt(
        private val first: Ref.BooleanRef,
        private val second: Ref.BooleanRef
    ) : (Boolean, Boolean) -> Unit {
        override fun invoke(firstValue: Boolean, secondValue: Boolean) {
            first.element = firstValue
            second.element = secondValue
        }
    }

    /**
     * Toggles an action row's selected look and mirrors that state into selectedItems. The view's
     * isSelected flag is the source of truth, so the set and the row stay in step only while
     * nothing else changes selectView.
     */
    private class ActionItemToggle(
        private val activity: FlipboardActivity,
        private val selectedItems: MutableSet<TopicLink>,
        private val topicLink: TopicLink
    ) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) {
            with(actionItemViewHolder) {
                selectView.isSelected = !selectView.isSelected
                val isSelected = selectView.isSelected
                // Selected text uses a theme attribute colour, while unselected text uses a fixed
                // colour resource.
                titleView.setTextColor(if (isSelected)
                    UiUtils.getThemeColor(activity, Attrs.selectedTextColor)
                else UiUtils.getColorCompat(activity, Colors.unselectedTextColor))

                // INVISIBLE rather than GONE keeps the check mark's space reserved, so the row's
                // layout does not shift when it is toggled.
                checkView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
                if (isSelected) {
                    selectedItems.add(topicLink)
                } else {
                    selectedItems.remove(topicLink)
                }
            }
        }
    }

    /**
     * Report entry handler that opens the off-topic picker with the item's related topics.
     */
    private class SectionLinkHandler(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val trackingId: String,
        private val topicLinks: List<TopicLink>
    ) : (ActionItemViewHolder) -> Unit {
        override fun invoke(it: ActionItemViewHolder) {
            showTopicPickerFor(activity, item, section, trackingId, topicLinks)
        }
    }

    /**
     * Click handler for the section names that linkify turns into links inside the reason text;
     * the tracking id becomes the new screen's nav_from.
     */
    private class SectionLinkOpener(
        private val activity: FlipboardActivity,
        private val trackingId: String
    ) : (ValidSectionLink) -> Unit {
        override fun invoke(it: ValidSectionLink) {
            SectionNavigator.forLink(it).start(activity, trackingId)
        }
    }

    /**
     * Undo action for a muted source: it unmutes only the item's sourceDomain and posts
     * UNMUTED_SOURCE so observers can restore the item.
     */
    class UnmuteSourceAction(
        private val service: User,
        private val event: User.FeedItemActionEvent
    ) : () -> Unit {
        override fun invoke() {
            // service.unmuteSources receives a one-element list containing just this item's source
            // domain.
            service.unmuteSources(listOf(event.item.sourceDomain)) // re-enable source
            service.itemActions.post(User.FeedItemActionEvent(User.ActionReason.UNMUTED_SOURCE, event.item))
        }
    }

    /**
     * A plain class rather than a data class, so equality is by identity: the selection sets that
     * hold TopicLinks tell entries apart by instance, not by remoteId.
     */
    class TopicLink(val remoteId: String, val title: String)

    /**
     * The button's activated flag is the mute state. Activated means muted and the label reads
     * "unmute", and the callback receives the new activated value.
     */
    private fun toggleMuteButton(muteButton: TextView, activity: FlipboardActivity, onMuteToggled: ((Boolean) -> Unit)?, v: View?) {
        muteButton.isActivated = !muteButton.isActivated
        muteButton.text = activity.getString(if (muteButton.isActivated) R.string.unmute else R.string.mute)
        onMuteToggled?.invoke(muteButton.isActivated)
    }

    /**
     * Returns null for system feeds and for ads (flintAd set), when neither the item nor the
     * section metadata has a reason, or when the reason has no text. The item's reason takes
     * precedence over the section's.
     */
    fun buildReasonText(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String): CharSequence? {
        var text: CharSequence? = null
        val suppressedReason = section.isSystemFeed() || item.flintAd != null
        if (!suppressedReason) {
            val note = item.reason ?: section.meta.reason
            if (note != null) {
                val rawReason = note.text
                if (rawReason != null) {
                    val linksData = note.getSectionLinks()
                    // Links that do not convert to a valid section link are dropped; if the reason
                    // has no section links, null is passed to linkify.
                    val links = linksData?.mapNotNull { it.toValidSectionLink() }
                    // Link clicks are routed through SectionLinkOpener with navFrom as the
                    // tracking id.
                    text = linkify(rawReason, links, activity.getThemeColor(R.attr.primaryTextColor), null, true, SectionLinkOpener(activity, navFrom))
                }
            }
        }
        return text
    }

    /**
     * Mutes the item's author and, if the user follows that author's section, unfollows it as
     * well. If no author link can be built from the item, nothing happens and no event is logged.
     */
    private fun muteAuthor(item: FeedItem, section: Section, navFrom: String, filter: UsageEvent.Filter? = null) {
        // A link is built from the item's own fields when it has a service and either a username
        // or a user id; otherwise the item's author section link is used.
        val existingLink = if (item.service != null && (item.authorUsername != null || item.userid != null)) {
            FeedSectionLink().apply {
                userID = item.userid
                username = item.authorUsername
                title = item.authorDisplayName
                service = item.service
            }
        } else {
            item.getAuthorSectionLink()
        }
        existingLink?.let { author ->
            FlipboardManager.instance.user.muteAuthor(author)
            // The follow check needs a userID, so a link carrying only a username mutes the author
            // without unfollowing anything.
            author.userID?.let { userId ->
                FlipboardManager.instance.user.findSection(userId)
                    ?.takeIf { it.isFollowed }
                    ?.let { followedAuthorSection ->
                        FlipboardManager.instance.user.unfollowSection(followedAuthorSection, true, navFrom, null, null)
                    }
            }
            // Logged only when an author link existed, with method mute_profile and success 1.
            logShowLess(item, section, true, UsageEvent.MethodEventData.mute_profile.name, null, navFrom, filter)
        }
    }

    /**
     * Wires the like and dislike buttons of the shared feedback UI; both log a report event with
     * target_id = usageType and differ only in success 1 or 0.
     */
    private fun showFeedbackButtons(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String, usageEmptyCommentChoice: String, usageType: String, canFollow: Boolean = true, filter: UsageEvent.Filter? = null) {
        val onPositiveFeedbackClick = View.OnClickListener { view -> onLikeClicked(item, section, usageType, navFrom, filter, view) }
        val onNegativeFeedbackClick = View.OnClickListener { view -> onDislikeClicked(item, section, usageType, navFrom, filter, view) }
        FeedActionHelper.Feedback.showFeedbackButtons(activity, section, item, usageEmptyCommentChoice, canFollow, onPositiveFeedbackClick, onNegativeFeedbackClick)
    }

    private fun onLikeClicked(item: FeedItem, section: Section, usageType: String, navFrom: String, filter: UsageEvent.Filter?, v: View?) {
        logReportEvent(item, section, true, usageType, navFrom, filter)
    }

    private fun onDislikeClicked(item: FeedItem, section: Section, usageType: String, navFrom: String, filter: UsageEvent.Filter?, v: View?) {
        logReportEvent(item, section, false, usageType, navFrom, filter)
    }

    /**
     * Submits an item show_less event. success is 1 or 0 from enabled. target_id is set only for
     * non-empty params: submitOffTopic with nothing selected passes "" from joinToString, so that
     * event has no target_id.
     */
    fun logShowLess(feedItem: FeedItem, section: Section, enabled: Boolean, method: String, params: String?, navFrom: String?, filter: UsageEvent.Filter? = null) {
        val event = UsageEventFactory.create(EventCategory.item, EventAction.show_less, section, feedItem, null)
        event.set(CommonEventData.success, if (enabled) 1 else 0)
        event.set(CommonEventData.method, method)
        event.set(CommonEventData.nav_from, navFrom)
        if (!params.isNullOrEmpty()) {
            event.set(CommonEventData.target_id, params)
        }
        filter?.let { event.set(CommonEventData.filter, it) }
        event.submit()
    }

    /**
     * Unlike logShowLess, this sets target_id even when params is null and records no method; the
     * dismiss handlers call it with null and success 0.
     */
    private fun logReportEvent(item: FeedItem, section: Section, enabled: Boolean, params: String?, navFrom: String?, filter: UsageEvent.Filter?) {
        val event = UsageEventFactory.create(EventCategory.item, EventAction.report, section, item, null)
        event.set(CommonEventData.success, if (enabled) 1 else 0)
        event.set(CommonEventData.nav_from, navFrom)
        event.set(CommonEventData.target_id, params)
        filter?.let { event.set(CommonEventData.filter, it) }
        event.submit()
    }

    private fun showOverflowDialog(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String, filter: UsageEvent.Filter?) {
        val builder = ActionDialogBuilder.create(activity)
        builder.addItem(R.string.report_copyright, onClick = CopyrightReporter(item, section, navFrom, filter, activity))
        builder.addItem(R.string.report_trademark, onClick = TrademarkReporter(item, section, navFrom, filter, activity))
        // Dismissal logs a report event with success 0 and no target_id.
        builder.setOnDismissListener { dialog -> onOverflowDialogDismissed(item, section, navFrom, filter, dialog) }
        builder.show()
    }

    private fun onOverflowDialogDismissed(item: FeedItem, section: Section, navFrom: String, filter: UsageEvent.Filter?, dialog: DialogInterface?) {
        logReportEvent(item, section, false, null, navFrom, filter)
    }

    /**
     * Logs tap_show_less at once, then builds the show-less dialog. If less-like-this is enabled
     * and the section is editable, buildLessLikeThisOptions supplies the rows and the confirm
     * listener; otherwise only a mute row is added.
     */
    fun logTapShowLess(activity: FlipboardActivity, feedItem: FeedItem, section: Section, reasonText: CharSequence?, navFrom: String, filter: UsageEvent.Filter? = null) {
        val event = UsageEventFactory.create(EventCategory.item, EventAction.tap_show_less, section, feedItem, null)
        event.set(CommonEventData.nav_from, navFrom)
        filter?.let { event.set(CommonEventData.filter, it) }
        event.submit()
        val builder = ActionDialogBuilder.create(activity)
        // The header is shown only when reason text exists, which is null for system feeds and
        // ads.
        reasonText?.let { text -> builder.setHeader(text) }
        if (FlipboardManager.instance.lessLikeThisEnabled() && section.canEdit()) {
            buildLessLikeThisOptions(builder, activity, feedItem, section, navFrom)
        } else {
            // Ref holders let the mute row's callback and the confirm listener, two separate
            // lambdas, share mutable flags.
            val isMuteAuthor = Ref.BooleanRef()
            val isMuteDomain = Ref.BooleanRef()
            // showDetails false gives a toggle row, so toggling it off writes false back and the
            // last toggle wins.
            addMuteOption(activity, builder, feedItem, false) { domain, author ->
                isMuteDomain.element = domain
                isMuteAuthor.element = author
            }
            builder.setOnConfirmListener { v -> onShowLessConfirmed(isMuteDomain, feedItem, section, navFrom, isMuteAuthor, builder, v) }
        }
        // Dismissal always logs show_less with success 0 and method "show_less", whichever branch
        // built the dialog.
        builder.setOnDismissListener { dialog -> onShowLessDismissed(feedItem, section, navFrom, dialog) }
        builder.show()
    }

    /**
     * Acts on the mute flags only at confirm time. addMuteOption offers either a domain row or an
     * author row, never both, so at most one flag is true.
     */
    private fun onShowLessConfirmed(isMuteDomain: Ref.BooleanRef, item: FeedItem, section: Section, navFrom: String, isMuteAuthor: Ref.BooleanRef, builder: ActionDialogBuilder, v: View?) {
        // The domain path logs mute_domain, mutes sourceDomain and posts MUTED_ITEM; no filter is
        // attached to this event.
        if (isMuteDomain.element) {
            logShowLess(item, section, true, "mute_domain", null, navFrom)
            FlipboardManager.instance.user.muteDomain(item.sourceDomain)
            FlipboardManager.instance.user.itemActions.post(User.FeedItemActionEvent(User.ActionReason.MUTED_ITEM, item))
        }
        if (isMuteAuthor.element) {
            // muteAuthor logs its own mute_profile event.
            muteAuthor(item, section, navFrom)
        }
        builder.dismiss()
    }

    private fun onShowLessDismissed(item: FeedItem, section: Section, navFrom: String, dialog: DialogInterface?) {
        logShowLess(item, section, false, "show_less", null, navFrom)
    }

    /**
     * Off-topic picker: its text items keep the dialog open on click (dismissOnClick = false), so
     * several topics can be toggled before confirming.
     */
    private fun showTopicPicker(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String, topics: List<TopicLink>) {
        val selectedTopics = mutableSetOf<TopicLink>()
        val builder = ActionDialogBuilder.create(activity)
        builder.setTitle(R.string.off_topic_title)
        for (topic in topics) {
            // The topic title is inserted into a format string and the result is parsed as HTML.
            val topicName = HtmlUtils.toSpanned(activity.resources.getString(R.string.off_topic_format, topic.title))
            builder.addTextItem(topicName, dismissOnClick = false) {
                // Each tap toggles membership of this TopicLink instance in selectedTopics.
                if (selectedTopics.contains(topic)) {
                    selectedTopics.remove(topic)
                } else {
                    selectedTopics.add(topic)
                }
            }
        }
        builder.setOnConfirmListener { v -> submitOffTopic(selectedTopics, item, section, navFrom, builder, v) }
        builder.show()
    }

    /**
     * Reports each selected topic as off-topic and logs the choice. success is 1 only when
     * something was selected, and target_id is the comma-joined titles; for example, topics "A"
     * and "B" give "A,B".
     */
    private fun submitOffTopic(selectedTopics: Set<TopicLink>, item: FeedItem, section: Section, navFrom: String, dialog: ActionDialogBuilder, v: View?) {
        val topicStrings = selectedTopics.map { it.title }.joinToString(",")
        logShowLess(item, section, selectedTopics.isNotEmpty(), "off_topic", topicStrings, navFrom)
        for (topic in selectedTopics) {
            // Group sections use reason "reportGroupPost", all others "offtopic"; each request is
            // flagged against the topic's remoteId, not the section's.
            val reason = if (section.isGroup()) "reportGroupPost" else "offtopic"
            val postReport = FlipboardManager.instance.flap.flagItemByUrl(item.socialActivityId, topic.remoteId, item.sourceURL, reason)
            postReport.ioSafe().subscribe(EmptyObserver())
        }
        // OFF_TOPIC is posted only when at least one topic was selected; the dialog is dismissed
        // either way.
        if (selectedTopics.isNotEmpty()) {
            FlipboardManager.instance.user.itemActions.post(User.FeedItemActionEvent(User.ActionReason.OFF_TOPIC, item))
        }
        dialog.dismiss()
    }

    /**
     * Entry point for the item overflow menu. It logs tap_item_overflow and adds entries in the
     * order written here, each guarded by its own condition, then shows the dialog.
     */
    @JvmStatic
    fun showOverflowMenu(activity: FlipboardActivity, anchor: View, item: FeedItem, section: Section, rootView: View?, snackBarView: View?, position: Int, commentsBadgeVisible: Boolean, displayShare: Boolean, displayStar: Boolean, saveAsPost: Boolean, feedItemCanBeSavedAsPost: Boolean, filter: UsageEvent.Filter?) {
        // activity.viewModels is a lazy delegate, so the activity-scoped view model is looked up
        // only when a click handler first uses it.
        val viewModel by activity.viewModels<FeedActionsViewModel>()
        UsageEventFactory.create(EventCategory.item, EventAction.tap_item_overflow, section, item, null).submit()
        val builder = ActionDialogBuilder.create(activity)
        // The same reason text becomes this menu's header and is passed to logTapShowLess, so the
        // show-less dialog repeats it.
        val reasonText = buildReasonText(activity, item, section, "layout_overflow")
        reasonText?.let { text -> builder.setHeader(text) }

        // Non-null only when the item comes from the "mastodon" service and the user is logged in
        // to it; a null here hides the whole block below.
        val mastodonDisplayName = FlipboardManager.instance.getConfigService("mastodon")?.displayName()?.takeIf { item.isFromMastodon && FlipboardManager.instance.user.isLoggedIn("mastodon") }
        if (mastodonDisplayName != null) {
            // Bookmark and follow act on flipAttributionItem when it is set, while the action
            // entry below still wraps item itself.
            val sourceItem = item.flipAttributionItem ?: item
            builder.addItem(R.string.mastodon_action, icon = R.drawable.ic_mastodon_action, badge = AttributionBadgeView.BadgeType.TOOT) {
                viewModel.performMastodonAction(SectionNavArgs(activity, section, "layout_overflow", filter = filter), FeedItemWrapper(item))
            }
            // The direction is fixed when the menu is built. The label and icon come from this
            // value, and isBookmarked changes only when the request emits, through doOnNext.
            val addBookmark = !sourceItem.isBookmarked
            builder.addTextItem(
                activity.getString(when (addBookmark) {
                    true -> R.string.add_bookmark_format
                    else -> R.string.remove_bookmark_format
                }, mastodonDisplayName),
                icon = activity.getDrawableCompat(when (addBookmark) {
                    true -> R.drawable.ic_bookmark
                    else -> R.drawable.ic_bookmark_filled
                }),
                badge = AttributionBadgeView.BadgeType.TOOT,
            ) {
                if (addBookmark) {
                    FlipboardManager.instance.let {
                        it.flap
                            .addBookmark(sourceItem.socialActivityId, it.user.uid)
                            .doOnNext { sourceItem.isBookmarked = true }
                    }.ioSafe().subscribe(EmptyObserver())
                } else {
                    FlipboardManager.instance.let {
                        it.flap
                            .removeBookmark(sourceItem.socialActivityId, it.user.uid)
                            .doOnNext { sourceItem.isBookmarked = false }
                    }.ioSafe().subscribe(EmptyObserver())
                }
            }
            // The follow entry appears only when the original item has an author section link; the
            // follow uses that link's userID.
            sourceItem.findOriginal().authorSectionLink?.let { authorSectionLink ->
                builder.addTextItem(
                    activity.getString(R.string.follow_author_format, authorSectionLink.authorDisplayName, mastodonDisplayName),
                    icon = activity.getDrawableCompat(R.drawable.ic_follow),
                    badge = AttributionBadgeView.BadgeType.TOOT,
                ) {
                    FlipboardManager.instance.flap
                        .followUser(listOf(authorSectionLink.userID), "mastodon", null)
                        .ioSafe()
                        .subscribe(EmptyObserver())
                }
            }
        }

        // Anonymous users never get the like entry.
        val canLike = !FlipboardManager.instance.user.isAnonymous()
        if (commentsBadgeVisible && item.isLikeable && canLike) {
            val liked = item.isLiked
            // The label and icon come from isLiked at build time; the view model performs the
            // toggle.
            builder.addItem(
                if (liked) R.string.unlike else R.string.like,
                icon = if (liked) R.drawable.ic_like_filled else R.drawable.ic_like,
                iconTint = if (liked) android.R.color.transparent else 0,
            ) {
                viewModel.toggleLike(SectionNavArgs(activity, section, "layout_overflow", filter = filter), ItemViewHolder.FeedItemViewHolder(item, anchor))
            }
        }
        // Show-less and mute entries are never offered for ads. Otherwise they need either
        // less-like-this on an editable section or an item that can be muted.
        if (item.flintAd == null && ((FlipboardManager.instance.lessLikeThisEnabled() && section.canEdit()) || item.getCanMute())) {
            builder.addItem(R.string.show_less, icon = R.drawable.ic_show_less) {
                logTapShowLess(activity, item, section, reasonText, "layout_overflow", filter)
            }
            // With showDetails = true, the mute entry is a plain text item that calls back at once
            // with (true, false) or (false, true), so muting happens immediately with nav_from
            // "layout_overflow_root" instead of waiting for a confirm.
            addMuteOption(activity, builder, item, true) { domain, author ->
                if (domain) {
                    logShowLess(item, section, true, "mute_domain", null, "layout_overflow_root", filter)
                    FlipboardManager.instance.user.muteDomain(item.sourceDomain)
                    FlipboardManager.instance.user.itemActions.post(User.FeedItemActionEvent(User.ActionReason.MUTED_ITEM, item))
                }
                if (author) {
                    muteAuthor(item, section, "layout_overflow_root", filter)
                }
            }
        }
        // Pinning needs the remote config flag and an editable Venetia section.
        if (RemoteConfig.instance().enableVenetiaMagazineAdvancement && section.isVenetia() && section.isEditableBy(FlipboardManager.instance.user)) {
            builder.addItem(
                if (item.pinned) R.string.unpin else R.string.pin,
                icon = if (item.pinned) R.drawable.ic_unpin else R.drawable.ic_pin,
            ) {
                // PinToggleCallback flips item.pinned after success, which relies on this branch
                // calling pinItem only for unpinned items.
                val viewHolder = PinToggleCallback(item, section, activity)
                if (!item.pinned) {
                    FlipboardManager.instance.user.pinItem(section.meta.getMagazineTarget(), item.id, viewHolder)
                } else {
                    FlipboardManager.instance.user.unpinItem(section.meta.getMagazineTarget(), viewHolder)
                }
            }
        }
        // Share is the only entry here that dismisses the menu explicitly after acting.
        if (displayShare && item.canShareUrl()) {
            builder.addItem(R.string.share, icon = R.drawable.ic_share) {
                viewModel.share(SectionNavArgs(activity, section, "layout_overflow", filter = filter), ItemTarget.FeedItemTarget(item, rootView, sharedView = snackBarView, position = position))
                builder.dismiss()
            }
        }
        if (displayStar && item.canShareUrl()) {
            builder.addItem(R.string.star, icon = R.drawable.ic_star) {
                // feedItemCanBeSavedAsPost travels in the nav args to the star action.
                viewModel.star(SectionNavArgs(activity, section, "layout_overflow", feedItemCanBeSavedAsPost, filter), ListEntry.FeedItemEntry(item))
            }
        }
        builder.addItem(R.string.view_on_web, icon = R.drawable.ic_view_on_web) {
            FeedActionHelper.viewOnWeb(activity, item)
            // The tap_view_on_web event carries item.service as its service argument, unlike the
            // other events in this file, which pass null.
            val event = UsageEventFactory.create(EventCategory.item, EventAction.tap_view_on_web, section, item, item.service)
            event.set(CommonEventData.nav_from, "layout_overflow")
            filter?.let { event.set(CommonEventData.filter, it) }
            event.submit()
        }
        builder.addItem(R.string.copy_link, icon = R.drawable.ic_copy_link) {
            // Copies the item's sourceURL and confirms with a feedback hint.
            ClipboardHelper.copyToClipboard(activity, item.sourceURL)
            activity.feedbackHint.showMessage(activity.getString(R.string.link_copied))
        }
        if (canCopyPost(item)) {
            builder.addItem(R.string.copy_post, icon = R.drawable.ic_copy_post) {
                FeedItemUtils.copyPost(activity, item, section)
            }
        }
        // Report is always offered and opens the report dialog with nav_from "layout_overflow".
        builder.addItem(R.string.report, icon = R.drawable.ic_report) {
            onReportButtonClick(activity, item, section, "layout_overflow", filter)
        }
        val isEditable = section.isEditableBy(FlipboardManager.instance.user)
        val isAuthor = item.isAuthor(FlipboardManager.instance.user)
        val editId = editableItemId(section, item)
        // Editing is offered to section editors or to the item's author, but only when
        // editableItemId resolves an id.
        if ((isEditable || isAuthor) && editId != null) {
            builder.addItem(
                if (section.isGroup()) R.string.edit_group_post else R.string.edit_post,
                icon = R.drawable.ic_edit,
            ) {
                FeedActionHelper.editItem(activity, item, section)
            }
            // Removal needs edit rights on the section; the item's author alone cannot remove it,
            // and status items are never removable here.
            if (isEditable && !item.isStatus) {
                builder.addItem(R.string.remove_post, icon = R.drawable.ic_remove) {
                    FeedActionHelper.deleteItem(item, section, UsageEvent.MethodEventData.overflow_menu, "layout_overflow")
                }
            }
        }
        builder.show()
    }

    /**
     * Logs tap_report, then builds the report dialog. Off-topic appears only with related topics
     * and mute only for non-paywalled items; paywall, section, offensive, nsfw and objectionable
     * are always listed. Dismissal logs a report with success 0.
     */
    fun onReportButtonClick(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String, filter: UsageEvent.Filter? = null) {
        val event = UsageEventFactory.create(EventCategory.item, EventAction.tap_report, section, feedItem, null)
        event.set(CommonEventData.nav_from, navFrom)
        filter?.let { event.set(CommonEventData.filter, it) }
        event.submit()
        val builder = ActionDialogBuilder.create(activity)
        val isSystemFeedOrAd = section.isSystemFeed() || feedItem.flintAd != null
        // System feeds and ads get no title.
        if (!isSystemFeedOrAd) {
            builder.setTitle(R.string.report_title)
        }
        // Related topics are copied into TopicLink instances; each call makes new instances, so
        // selections do not carry over between dialogs.
        val topics = feedItem.relatedTopics.mapTo(mutableListOf()) { TopicLink(it.remoteid, it.title) }

        if (topics.isNotEmpty()) {
            builder.addItem(R.string.report_off_topic, onClick = SectionLinkHandler(activity, feedItem, section, navFrom, topics))
        }
        if (!feedItem.getPaywall()) {
            builder.addItem(R.string.report_mute, onClick = MuteDialogCallback(feedItem, section, navFrom, filter))
        }
        builder.addItem(R.string.report_paywall, onClick = PaywallReporter(feedItem, section, navFrom, filter))
        builder.addItem(R.string.report_section, onClick = SectionReporter(activity, feedItem, section, navFrom, filter))
        builder.addItem(R.string.report_offensive, onClick = OffensiveReporter(activity, feedItem, section, navFrom, filter))
        builder.addItem(R.string.report_nsfw, onClick = NsfwReporter(activity, feedItem, section, navFrom, filter))
        builder.addItem(R.string.report_objectionable, onClick = ObjectionableReporter(activity, feedItem, section, navFrom, filter))
        builder.setOnDismissListener { dialog -> onReportDismissed(feedItem, section, navFrom, filter, dialog) }
        builder.show()
    }

    private fun onReportDismissed(feedItem: FeedItem, section: Section, navFrom: String, filter: UsageEvent.Filter?, dialog: DialogInterface?) {
        logReportEvent(feedItem, section, false, null, navFrom, filter)
    }

    /**
     * Adds an unfollow row only when the link's remoteid matches a section in the user's local
     * list. Selecting the row adds that Section to sectionsToUnfollow, and deselecting removes it.
     */
    private fun addSectionRows(activity: FlipboardActivity, builder: ActionDialogBuilder, sectionsToUnfollow: MutableSet<Section>, sectionLink: FeedSectionLink) {
        val localSections = FlipboardManager.instance.user.sections
        val section = localSections.firstOrNull { it.remoteId == sectionLink.remoteid }
        if (section != null) {
            // The title comes from the link, not the section, and is stripped of HTML only when
            // the local section reports an HTML title.
            val sectionTitle: CharSequence = if (section.hasHtmlTitle()) sectionLink.title.stripHtml() else sectionLink.title
            val topicRow = createTopicRow(activity, builder, sectionTitle, R.string.unfollow_section, R.string.undo_unfollow_section, followToggled = { selected ->
                if (selected) {
                    sectionsToUnfollow.add(section)
                } else {
                    sectionsToUnfollow.remove(section)
                }
            })
            builder.addView(topicRow)
        }
    }

    /**
     * Adds one mute row: a domain row if the item can be muted, otherwise an author row if an
     * author name can be resolved, otherwise nothing. showDetails picks an immediate text item
     * over a toggle row.
     */
    private fun addMuteOption(activity: FlipboardActivity, builder: ActionDialogBuilder, feedItem: FeedItem, showDetails: Boolean, onMuteSelected: (Boolean, Boolean) -> Unit) {
        var showOption = true
        if (feedItem.getCanMute()) {
            val display = HtmlUtils.toSpanned(activity.getString(R.string.mute_domain_format, feedItem.sourceDomain))
            if (showDetails) {
                builder.addTextItem(display, icon = activity.getDrawableCompat(R.drawable.ic_mute)) {
                    // The pair passed is always (domain, author); the domain branch never sets the
                    // author flag.
                    onMuteSelected(true, false)
                }
            } else {
                val topicRow = createTopicRow(activity, builder, display, R.string.mute, R.string.unmute, followToggled = { selected -> onMuteSelected(selected, false) })
                builder.addView(topicRow)
            }
        } else {
            val authorSectionLink = feedItem.getAuthorSectionLink()
            // The item's own display name is used only under muteAuthor's conditions for building
            // a link from item fields (service plus username or user id) and a non-null display
            // name. Otherwise the author section link must meet the same tests.
            val authorName = if (feedItem.authorDisplayName != null && feedItem.service != null && (feedItem.authorUsername != null || feedItem.userid != null)) {
                feedItem.authorDisplayName
            } else {
                if (authorSectionLink != null && authorSectionLink.authorDisplayName != null && authorSectionLink.service != null && (authorSectionLink.authorUsername != null || authorSectionLink.userID != null)) {
                    authorSectionLink.authorDisplayName
                } else {
                    // Only this branch clears showOption, which leaves the dialog with no mute row
                    // at all.
                    showOption = false
                    null
                }
            }
            if (showOption) {
                // The author row reuses the domain format string and, unlike the domain row, is
                // not parsed as HTML.
                val display = activity.getString(R.string.mute_domain_format, authorName)
                if (showDetails) {
                    builder.addTextItem(display, icon = activity.getDrawableCompat(R.drawable.ic_mute)) {
                        onMuteSelected(false, true)
                    }
                } else {
                    val topicRow = createTopicRow(activity, builder, display, R.string.mute, R.string.unmute, followToggled = { selected -> onMuteSelected(false, selected) })
                    builder.addView(topicRow)
                }
            }
        }
    }

    /**
     * Adds a row for each related topic whose remoteid is not already in existingTopics. For
     * example, related [A, B] with existing [B] gives one row, for A. Selecting a row adds the
     * topic to selectedTopics (a negative preference on confirm), and the mute button adds it to
     * topicsToMute (removed from the board on confirm).
     */
    private fun addRelatedTopicOptions(activity: FlipboardActivity, builder: ActionDialogBuilder, feedItem: FeedItem, selectedTopics: MutableSet<FeedSectionLink>, topicsToMute: MutableSet<FeedSectionLink>, existingTopics: List<FeedSectionLink>, showDetails: Boolean) {
        val allowedTopics = feedItem.relatedTopics.filter { relatedTopic -> existingTopics.none { it.remoteid == relatedTopic.remoteid } }
        for (sectionLink in allowedTopics) {
            val title = sectionLink.title.stripHtml()
            val topicRow = createTopicRow(
                activity,
                builder,
                title,
                R.string.less_about_topic,
                R.string.undo_less_about_topic,
                showDetails,
                { selected ->
                    if (selected) {
                        selectedTopics.add(sectionLink)
                    } else {
                        selectedTopics.remove(sectionLink)
                    }
                },
                { muted ->
                    if (muted) {
                        topicsToMute.add(sectionLink)
                    } else {
                        topicsToMute.remove(sectionLink)
                    }
                },
            )
            builder.addView(topicRow)
        }
    }

    /**
     * Public static forwarder to populateLessLikeThis.
     */
    @JvmStatic
    fun addLessLikeThisOptions(builder: ActionDialogBuilder, activity: FlipboardActivity, feedItem: FeedItem, selectedTopics: MutableSet<FeedSectionLink>, topicsToMute: MutableSet<FeedSectionLink>, displayedSectionLinks: List<FeedSectionLink>, boardVersion: Ref.IntRef, matchedBoardId: Ref.ObjectRef<String>, isMuteDomain: Ref.BooleanRef, isMuteAuthor: Ref.BooleanRef) {
        populateLessLikeThis(builder, activity, feedItem, selectedTopics, topicsToMute, displayedSectionLinks, boardVersion, matchedBoardId, isMuteDomain, isMuteAuthor)
    }

    /**
     * Public static forwarder to addTopicOptions.
     */
    @JvmStatic
    fun addTopicAndMuteOptions(candidateFollows: List<FeedSectionLink>, activity: FlipboardActivity, builder: ActionDialogBuilder, feedItem: FeedItem, selectedTopics: MutableSet<FeedSectionLink>, topicsToMute: MutableSet<FeedSectionLink>, followedSections: MutableSet<Section>, isMuteDomain: Ref.BooleanRef, isMuteAuthor: Ref.BooleanRef, showDetails: Boolean) {
        addTopicOptions(candidateFollows, activity, builder, feedItem, selectedTopics, topicsToMute, followedSections, isMuteDomain, isMuteAuthor, showDetails)
    }

    /**
     * Public static forwarder to muteAuthor.
     */
    @JvmStatic
    fun muteAuthorFromMenu(item: FeedItem, section: Section, navFrom: String, filter: UsageEvent.Filter?) {
        muteAuthor(item, section, navFrom, filter)
    }

    /**
     * Public static forwarder to showFeedbackButtons; unlike the private method, filter has no
     * default value here.
     */
    @JvmStatic
    fun showFeedbackButtonsFor(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String, usageEmptyCommentChoice: String, usageType: String, canFollow: Boolean = true, filter: UsageEvent.Filter?) {
        showFeedbackButtons(activity, item, section, navFrom, usageEmptyCommentChoice, usageType, canFollow, filter)
    }

    /**
     * Public static forwarder to logReportEvent.
     */
    @JvmStatic
    fun logReportEventFor(item: FeedItem, section: Section, enabled: Boolean, params: String?, navFrom: String?, filter: UsageEvent.Filter?) {
        logReportEvent(item, section, enabled, params, navFrom, filter)
    }

    /**
     * Public static forwarder to showOverflowDialog.
     */
    @JvmStatic
    fun showOverflowDialogFor(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String, filter: UsageEvent.Filter?) {
        showOverflowDialog(activity, item, section, navFrom, filter)
    }

    /**
     * Public static forwarder to showTopicPicker.
     */
    @JvmStatic
    fun showTopicPickerFor(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String, topics: List<TopicLink>) {
        showTopicPicker(activity, item, section, navFrom, topics)
    }

    /**
     * Public static forwarder to addSectionRows.
     */
    @JvmStatic
    fun addSectionRowsFor(activity: FlipboardActivity, builder: ActionDialogBuilder, sectionsToUnfollow: MutableSet<Section>, sectionLink: FeedSectionLink) {
        addSectionRows(activity, builder, sectionsToUnfollow, sectionLink)
    }

    /**
     * Fills the less-like-this dialog by one of three paths and sets its confirm listener. (1) If
     * the reason has a board link and a topic link, all boards are loaded and BoardsCallback adds
     * rows. (2) If boards are enabled, this section's board version is loaded and
     * SectionVersionCallback adds rows. (3) Otherwise the rows are built synchronously.
     */
    private fun buildLessLikeThisOptions(builder: ActionDialogBuilder, activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String) {
        val selectedSubsections = mutableSetOf<FeedSectionLink>()
        val topicsToMute = mutableSetOf<FeedSectionLink>()
        val followedSections = mutableSetOf<Section>()
        val selectedTopics = mutableSetOf<FeedSectionLink>()
        val isMuteAuthor = Ref.BooleanRef()
        val isMuteDomain = Ref.BooleanRef()
        // -1 until a board version has been loaded
        val boardVersion = Ref.IntRef().apply { element = -1 }
        val sectionLinks = feedItem.reason?.getSectionLinks()
        // hasTopic needs a link of feedType "topic", while topics keeps every link that is not a
        // board, so other feed types become candidates too.
        val hasTopic = sectionLinks?.any { it.feedType == "topic" } == true
        val boardLink = sectionLinks?.firstOrNull { it.feedType == "board" }
        val topics = sectionLinks?.filter { it.feedType != "board" } ?: emptyList()
        val matchedBoardId = Ref.ObjectRef<String>()
        if (boardLink != null && hasTopic) {
            builder.setLoading(true)
            // doFinally runs on completion, error or disposal, so the related-topic and mute rows
            // are added even when no board response arrives; in that case the version stays -1 and
            // the detail buttons stay hidden.
            FlipboardManager.instance.flap.getBoards().ioSafe().handleErrors()
                .doOnNext(BoardsCallback(builder, boardVersion, matchedBoardId, topics, boardLink, activity, followedSections, selectedSubsections))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { populateLessLikeThis(builder, activity, feedItem, selectedTopics, topicsToMute, topics, boardVersion, matchedBoardId, isMuteDomain, isMuteAuthor) }
                .subscribe(EmptyObserver())
        } else if (FlipboardManager.instance.boardsEnabled()) {
            // In this path every row comes from SectionVersionCallback, and doFinally only stops
            // the spinner, so without a response the dialog shows no rows.
            builder.setLoading(true)
            FlipboardManager.instance.flap.getBoardsByIds(section.boardId).ioSafe().handleErrors()
                .doOnNext(SectionVersionCallback(builder, matchedBoardId, section, boardVersion, topics, activity, feedItem, selectedTopics, topicsToMute, followedSections, isMuteDomain, isMuteAuthor))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { stopLoading(builder) }
                .subscribe(EmptyObserver())
        } else {
            // No network here, and showDetails false keeps the per-topic mute buttons hidden.
            addTopicOptions(topics, activity, builder, feedItem, selectedTopics, topicsToMute, followedSections, isMuteDomain, isMuteAuthor, false)
        }
        // The listener captures the sets and refs themselves, so it sees whatever the async
        // callbacks and the row toggles wrote before the user confirmed; selectedSubsections is
        // filled only by BoardsCallback.
        builder.setOnConfirmListener { v -> submitLessLikeThisChoices(matchedBoardId, boardVersion, selectedSubsections, topicsToMute, followedSections, selectedTopics, feedItem, section, navFrom, isMuteDomain, isMuteAuthor, builder, v) }
    }

    /**
     * Adds unfollow rows for the candidate links, then related-topic rows that exclude those
     * candidates, then one mute row whose choice is written into the two flags.
     */
    private fun addTopicOptions(candidateFollows: List<FeedSectionLink>, activity: FlipboardActivity, builder: ActionDialogBuilder, feedItem: FeedItem, selectedTopics: MutableSet<FeedSectionLink>, topicsToMute: MutableSet<FeedSectionLink>, followedSections: MutableSet<Section>, isMuteDomain: Ref.BooleanRef, isMuteAuthor: Ref.BooleanRef, showDetails: Boolean) {
        for (link in candidateFollows) {
            addSectionRows(activity, builder, followedSections, link)
        }
        addRelatedTopicOptions(activity, builder, feedItem, selectedTopics, topicsToMute, candidateFollows, showDetails)
        addMuteOption(activity, builder, feedItem, false) { domain, author ->
            isMuteDomain.element = domain
            isMuteAuthor.element = author
        }
    }

    /**
     * Turns the spinner off, then adds related-topic and mute rows. The mute buttons show only if
     * a board was matched: a version left at -1 or a missing board id hides them.
     */
    private fun populateLessLikeThis(builder: ActionDialogBuilder, activity: FlipboardActivity, feedItem: FeedItem, selectedTopics: MutableSet<FeedSectionLink>, topicsToMute: MutableSet<FeedSectionLink>, displayedSectionLinks: List<FeedSectionLink>, boardVersion: Ref.IntRef, matchedBoardId: Ref.ObjectRef<String>, isMuteDomain: Ref.BooleanRef, isMuteAuthor: Ref.BooleanRef) {
        builder.setLoading(false)
        addRelatedTopicOptions(activity, builder, feedItem, selectedTopics, topicsToMute, displayedSectionLinks, boardVersion.element != -1 && matchedBoardId.element != null)
        addMuteOption(activity, builder, feedItem, false) { domain, author ->
            isMuteDomain.element = domain
            isMuteAuthor.element = author
        }
    }

    private fun stopLoading(builder: ActionDialogBuilder) {
        builder.setLoading(false)
    }

    /**
     * Applies every less-like-this choice in order: board removal, unfollows, topic negative
     * preferences, the show_less log, the domain mute, the author mute, then a URL negative
     * preference and a DISINTEREST event. The last two are sent even when nothing was selected.
     */
    private fun submitLessLikeThisChoices(matchedBoardId: Ref.ObjectRef<String>, boardVersion: Ref.IntRef, selectedSubsections: Set<FeedSectionLink>, topicsToMute: Set<FeedSectionLink>, followedSections: Set<Section>, selectedTopics: Set<FeedSectionLink>, item: FeedItem, section: Section, navFrom: String, isMuteDomain: Ref.BooleanRef, isMuteAuthor: Ref.BooleanRef, dialog: ActionDialogBuilder, v: View?) {
        val boardId: String? = matchedBoardId.element
        // Board edits need both a loaded version and a board id, and a request is sent only when
        // there is something to remove.
        if (boardVersion.element != -1 && boardId != null) {
            val subsectionsToRemove = selectedSubsections.map { it.remoteid }
            val topicsToRemove = topicsToMute.map { it.remoteid }
            if (subsectionsToRemove.isNotEmpty() || topicsToRemove.isNotEmpty()) {
                // The version recorded when the board loaded is sent with the update.
                FlipboardManager.instance.flap.updateBoardRemoveSection(boardId, subsectionsToRemove, topicsToRemove, boardVersion.element).ioSafe().subscribe(EmptyObserver())
            }
        }
        followedSections.forEach { followedSection ->
            FlipboardManager.instance.user.unfollowSection(followedSection, true, navFrom, followedSection.adMetricValues?.unfollow, null)
        }
        for (sectionLink in selectedTopics) {
            // One negative-preference request per selected topic, scoped to this section and
            // stamped with the current time in milliseconds.
            FlipboardManager.instance.flap.setNegativePreference("topic", sectionLink.remoteid, section.remoteId, System.currentTimeMillis(), false).ioSafe().subscribe(EmptyObserver())
        }
        val selectedTopicStrings = selectedTopics.joinToString(",") { it.title }
        // success is 1 only when topics were selected; target_id is their comma-joined titles and
        // is omitted when the string is empty.
        logShowLess(item, section, selectedTopics.isNotEmpty(), "not_interesting", selectedTopicStrings, navFrom)
        if (isMuteDomain.element) {
            logShowLess(item, section, true, "mute_domain", null, navFrom)
            FlipboardManager.instance.user.muteDomain(item.sourceDomain)
            FlipboardManager.instance.user.itemActions.post(User.FeedItemActionEvent(User.ActionReason.MUTED_ITEM, item))
        }
        if (isMuteAuthor.element) {
            muteAuthor(item, section, navFrom)
        }
        FlipboardManager.instance.let {
            val interestItem = it.flap.setNegativePreference("url", item.sourceURL, section.remoteId, System.currentTimeMillis(), false)
            // This request is only subscribed on the IO scheduler instead of going through ioSafe
            // like the others.
            interestItem.subscribeOn(Schedulers.io()).subscribe(EmptyObserver())
            it.user.itemActions.post(User.FeedItemActionEvent(User.ActionReason.DISINTEREST, item))
        }
        dialog.dismiss()
    }

    /**
     * Inflates a topic row with a select button and an optional mute button. The mute button
     * appears only when boards are enabled and showDetails is true, and a null muteToggled makes
     * its taps change only the button. Selection state lives in the row root's isSelected.
     */
    private fun createTopicRow(activity: FlipboardActivity, builder: ActionDialogBuilder, title: CharSequence, followLabel: Int, muteLabel: Int, showDetails: Boolean = false, followToggled: (Boolean) -> Unit, muteToggled: ((Boolean) -> Unit)? = null): View {
        val popup = builder.inflate(R.layout.disinterest_topic_row)
        val titleTextView = popup.findViewById<TextView>(R.id.topic_name)
        titleTextView.text = title
        val button = popup.findViewById<TextView>(R.id.disinterest_topic_mute)
        if (FlipboardManager.instance.boardsEnabled() && showDetails) {
            button.setOnClickListener { toggleMuteButton(button, activity, muteToggled, it) }
            button.visibility = View.VISIBLE
        } else {
            button.visibility = View.GONE
        }
        val button2 = popup.findViewById<TextView>(R.id.topic_select)
        button2.setText(followLabel)
        // The select button starts with followLabel; onTopicSelectClicked swaps it for muteLabel
        // while the row is selected.
        button2.setOnClickListener { v -> onTopicSelectClicked(popup, titleTextView, activity, button2, followLabel, muteLabel, followToggled, v) }
        return popup
    }

    /**
     * Flips the row's selected flag, then updates the colour and label and reports the new state.
     * For example, the first tap sets it to true, shows unselectTopicRes and calls
     * followToggled(true), which adds to the caller's set; a second tap reverts all of this and
     * removes the entry.
     */
    private fun onTopicSelectClicked(viewHolder: View, titleTextView: TextView, activity: FlipboardActivity, followButton: TextView, selectTopicRes: Int, unselectTopicRes: Int, followToggled: (Boolean) -> Unit, v: View?) {
        viewHolder.isSelected = !viewHolder.isSelected
        titleTextView.setTextColor(if (viewHolder.isSelected) activity.getColorCompat(R.color.selected_topic_text) else activity.getThemeColor(R.attr.primaryTextColor))
        followButton.text = activity.resources.getString(if (viewHolder.isSelected) unselectTopicRes else selectTopicRes)
        followToggled.invoke(viewHolder.isSelected)
    }

    /**
     * Subscribes ItemActionConsumer to user.itemActions, bound to the activity's lifecycle, so the
     * MUTED_ITEM, OFF_TOPIC, DISINTEREST and REPORT_PAYWALL events posted in this file reach the
     * content view. The returned Disposable lets the caller stop earlier.
     */
    fun observeItemActions(activity: FlipboardActivity, contentView: View): Disposable {
        val user = FlipboardManager.instance.user
        return bindToLifecycle(user.itemActions.events(), activity).subscribe(ItemActionConsumer<Any>(contentView, activity, user))
    }
}
