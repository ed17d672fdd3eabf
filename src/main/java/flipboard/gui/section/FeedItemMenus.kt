package flipboard.gui.section

import android.view.View
import com.flipboard.data.models.ValidSectionLink
import extensions.UiUtils
import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.RemoteConfig
import flipboard.service.Section
import flipboard.service.SectionService
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref
import observers.EmptyObserver
import resources.Colors
import resources.FlipCardComponents
import resources.Strings
import ui.ActionItemViewHolder
import ui.ActionListPresenter
import ui.HtmlUtils
import ui.WebLinks

object FeedItemMenus {

    /**
     * Each reporter is a click handler for one menu row. The clicked holder is ignored; all state
     * comes from the constructor.
     */
    class NsfwReporter(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val trackingId: String, private val filter: UsageEvent.Filter) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) { // nsfw
            showFeedbackButtonsFor(activity, item, section, trackingId, "nsfw", "nsfw", filter = filter)
        }
    }

    class ObjectionableReporter(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val trackingId: String, private val filter: UsageEvent.Filter) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) { // objectionable
            showFeedbackButtonsFor(activity, item, section, trackingId, "objectionable", "objectionable", filter = filter)
        }
    }

    class OffensiveReporter(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val trackingId: String, private val filter: UsageEvent.Filter) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) { // offensive
            showFeedbackButtonsFor(activity, item, section, trackingId, "offensive", "offensive", filter = filter)
        }
    }

    class IntrusiveAdsReporter(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val trackingId: String, private val filter: UsageEvent.Filter) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) { // intrusiveads
            // Unlike the reporters above, the first reason string and the second differ here, and
            // false is passed for the flag that the others leave at its default.
            showFeedbackButtonsFor(activity, item, section, trackingId, "intrusiveads", "intrusive_ad", false, filter)
        }
    }

    class CopyrightReporter(private val item: FeedItem, private val section: Section, private val trackingId: String, private val filter: UsageEvent.Filter, private val activity: FlipboardActivity) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) { // infringe_copyright
            // The report is logged before the web page opens, so it is recorded even if the user
            // backs out of the form.
            logReportEventFor(item, section, true, "infringe_copyright", trackingId, filter)

            val context = activity
            WebLinks.open(context, context.getString(Strings.reportCopyrightTitle), RemoteConfig.instance().copyrightUrl, trackingId)
        }
    }

    class TrademarkReporter(private val item: FeedItem, private val section: Section, private val trackingId: String, private val filter: UsageEvent.Filter, private val activity: FlipboardActivity) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) { // infringe_ip
            logReportEventFor(item, section, true, "infringe_ip", trackingId, filter)

            val context = activity
            WebLinks.open(context, context.getString(Strings.reportTrademarkTitle), RemoteConfig.instance().trademarkUrl, trackingId)
        }
    }

    class PaywallReporter(private val item: FeedItem, private val section: Section, private val trackingId: String, private val filter: UsageEvent.Filter) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) { // paywall
            val manager = FlipboardManager.instance
            // Prefers the item's own flag target and falls back to the current section only when
            // that is null.
            val call = manager.apiClient.reporter.report(item.socialActivityId, item.sectionIdToReportWhenFlagged
                    ?: section.sectionId, item.sourceURL, "paywall")
            // Errors and results of the report call are discarded, so nothing below waits for or
            // depends on it.
            UiUtils.applySchedulers(call).c(EmptyObserver())

            logShowLess(item, section, true, "paywall", null, trackingId, filter)
            // This is posted at once, even while the report request is still in flight or if it
            // later fails.
            manager.sectionService.muteEvents.post(SectionService.SourceMuteEvent(SectionService.SourceMuteEventType.REPORT_PAYWALL, item))
        }
    }

    class SectionReporter(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val trackingId: String, private val filter: UsageEvent.Filter) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) {
            showOverflowDialogFor(activity, item, section, trackingId, filter)
        }
    }

    class PinToggleCallback(private val item: FeedItem, private val section: Section, private val activity: FlipboardActivity) : SectionService.PinCallback {
        override fun onFailure() {
            // item.pinned is untouched on failure, so the menu still shows the old state.
            activity.toaster().showError(activity.getString(Strings.pinItemFailed))
        }

        override fun onSuccess() {
            // The flag flips only after the server confirms. The new value decides whether to add
            // or remove the pin.
            item.pinned = !item.pinned
            if (item.pinned) {
                section.addPinnedItem(item.id)
            } else {
                section.removePinnedItem()
            }

            activity.toaster().showMessage(activity.getString(if (item.pinned) Strings.itemPinned else Strings.itemUnpinned))
        }
    }

    /**
     * version and boardId are shared refs, so the opener of the menu reads back what this callback
     * writes.
     */
    class BoardsCallback<T>(
        private val presenter: ActionListPresenter,
        private val version: Ref.IntRef,
        private val boardId: Ref.ObjectRef<String?>,
        private val links: List<FeedSectionLink>,
        private val link: FeedSectionLink,
        private val activity: FlipboardActivity,
        private val sections: Set<Section>,
        private val selectedLinks: MutableSet<FeedSectionLink>
    ) : mk.e_2<T> {
        fun onBoardsLoaded(boardsResponse: BoardsResponse) {
            // Loading is cleared even when no board matches and no rows get added.
            presenter.setLoading(false)
            // Boards lacking a boardId or remoteid are dropped before matching on the link's
            // remoteid. The first match wins.
            val section = boardsResponse.results
                    .filter { !it.boardId.isNullOrEmpty() && it.remoteid.isNotEmpty() }
                    .firstOrNull { it.remoteid == link.remoteid }
            if (section != null) {
                version.element = section.version
                boardId.element = section.boardId
                // Links already among the board's subsections get a selectable topic row. All
                // others fall back to the generic section rows.
                links.forEach { link1 ->
                    val exists = section.subsections.any { it.remoteid == link1.remoteid }
                    if (exists) {
                        presenter.addRow(
                            createTopicRow(
                                activity,
                                presenter,
                                HtmlUtils.fromHtml(link1.title),
                                Strings.topicRowLabel,
                                Strings.topicRowSecondaryLabel,
                                onSelectedChanged = {
                                    if (it) selectedLinks.add(link1) else selectedLinks.remove(link1)
                                })
                        )
                    } else {
                        addSectionRowsFor(activity, presenter, sections, link1)
                    }
                }
            }
        }

        override fun accept(obj: T) {
            // The cast throws ClassCastException unless the response is a BoardsResponse.
            onBoardsLoaded(obj as BoardsResponse)
        }
    }

    class SectionVersionCallback<T>(
        private val presenter: ActionListPresenter,
        private val boardId: Ref.ObjectRef<String?>,
        private val section: Section,
        private val version: Ref.IntRef,
        private val links: List<FeedSectionLink>,
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val selectedLinks: Set<FeedSectionLink>,
        private val otherLinks: Set<FeedSectionLink>,
        private val sections: Set<Section>,
        private val flagA: Ref.BooleanRef,
        private val flagB: Ref.BooleanRef
    ) : mk.e_2<T> {
        fun onVersionLoaded(response: BoardsResponse) {
            presenter.setLoading(false)
            // Only the first result counts. An empty list yields version 0 here.
            val sectionVersion = response.results.firstOrNull()
            // boardId comes from the section, not the response, so the last flag below is false
            // whenever the section has no board.
            boardId.element = section.boardId
            version.element = sectionVersion?.version ?: 0
            // With the 0 default, version is -1 only when the response itself reports -1.
            addTopicAndMuteOptions(links, activity, presenter, item, selectedLinks, otherLinks, sections, flagA, flagB, version.element != -1 && boardId.element != null)
        }

        override fun accept(obj: T) {
            onVersionLoaded(obj as BoardsResponse)
        }
    }

    private class FlagPairSetter(
        private val first: Ref.BooleanRef,
        private val second: Ref.BooleanRef
    ) : (Boolean, Boolean) -> Unit {
        override fun invoke(firstValue: Boolean, secondValue: Boolean) {
            first.element = firstValue
            second.element = secondValue
        }
    }

    private class FlagPairSetterAlt(
        private val first: Ref.BooleanRef,
        private val second: Ref.BooleanRef
    ) : (Boolean, Boolean) -> Unit {
        override fun invoke(firstValue: Boolean, secondValue: Boolean) {
            first.element = firstValue
            second.element = secondValue
        }
    }

    private class ActionItemToggle(
        private val activity: FlipboardActivity,
        private val selectedItems: MutableSet<TopicLink>,
        private val topicLink: TopicLink
    ) : (ActionItemViewHolder) -> Unit {
        override fun invoke(actionItemViewHolder: ActionItemViewHolder) {
            with(actionItemViewHolder) {
                // The flipped state is read back so the colour, check mark and set all follow the
                // same value.
                selectView.isSelected = !selectView.isSelected
                val isSelected = selectView.isSelected
                titleView.setTextColor(if (isSelected)
                    UiUtils.colorFromAttr(activity, FlipCardComponents.selectedTextColor)
                else UiUtils.colorFromResource(activity, Colors.unselectedTextColor))

                // INVISIBLE keeps the check's layout space, so the title does not shift when
                // toggled.
                checkView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
                if (isSelected) {
                    selectedItems.add(topicLink)
                } else {
                    selectedItems.remove(topicLink)
                }
            }
        }
    }

    private class SectionLinkHandler(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val trackingId: String?,
        private val topicLinks: List<TopicLink>
    ) : (ActionItemViewHolder) -> Unit {
        override fun invoke(it: ActionItemViewHolder) {
            showTopicPickerFor(activity, item, section, trackingId, topicLinks)
        }
    }

    private class SectionLinkOpener(
        private val activity: FlipboardActivity,
        private val trackingId: String
    ) : (ValidSectionLink) -> Unit {
        override fun invoke(it: ValidSectionLink) {
            SectionLinkNavigator.fromLink(it).navigate(activity, trackingId)
        }
    }

    private class UnmuteSourceAction(
        private val service: SectionService,
        private val event: SectionService.SourceMuteEvent
    ) : () -> Unit {
        override fun invoke() {
            // The source is unmuted before UNMUTED_SOURCE is posted, so listeners react after the
            // unmute call has been issued.
            service.unmuteSources(listOf(event.item.sourceDomain)) // re-enable source
            service.muteEvents.post(SectionService.SourceMuteEvent(SectionService.SourceMuteEventType.UNMUTED_SOURCE, event.item))
        }
    }
}
