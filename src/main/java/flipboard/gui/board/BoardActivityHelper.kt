/*
 * Static helpers for board and magazine screens. Sharing runs in three steps: the server is asked
 * for a short link on an io thread, the reply is handled on the main thread, and then either the
 * system share chooser opens and a usage event is sent, or an error hint shows. The log and track
 * methods each build one usage event from their arguments and submit it at once. The open methods
 * hand a section or an id to SectionNavigator.
 */
package flipboard.gui.board

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import helpers.logNonFatal
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import usage.SectionUsage
import usage.UsageEvents

/** Opening boards and magazines, sharing their links, and the usage events of board edits. */
object BoardActivityHelper {
    /** Shares a contributor invite: the magazine's short link, made by the server for this purpose. */
    @JvmStatic
    fun inviteContributors(activity: FlipboardActivity, section: Section, magazine: Magazine?, navFrom: String) {
        // Uses the magazine's title when there is one, else the section's.
        shareLink(activity, section, "invite_contributor", navFrom, R.string.add_contributors_title, magazine?.title ?: section.title)
    }

    /** Shares the section's short link. */
    @JvmStatic
    fun shareSection(activity: FlipboardActivity, section: Section, navFrom: String) {
        shareLink(activity, section, "share", navFrom, R.string.share, section.title)
    }

    /**
     * createAction serves as the action sent with the link request, as the usage event's action
     * and as the tag on a logged failure.
     */
    private fun shareLink(activity: FlipboardActivity, section: Section, createAction: String, navFrom: String, chooserTitle: Int, title: String?) {
        FlipboardManager.instance.flap
            .shortenSection(section.remoteId, title, section.sectionImage?.bestUrl, createAction, section.tocSection.rootTopic?.remoteid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val link = response.result
                // A successful reply that carries no link also counts as a failure.
                if (response.isSuccess && link != null) {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, title)
                        .putExtra(Intent.EXTRA_TEXT, link)
                    activity.startActivity(Intent.createChooser(send, activity.getString(chooserTitle)))
                    // The event is sent once the chooser has been launched, not after the user
                    // picks a target.
                    UsageEvents.create(navFrom, createAction).set(UsageEvent.CommonEventData.section_id, section.remoteId).submit()
                } else {
                    activity.feedbackHint.showError(activity.getString(R.string.action_failure_warning))
                }
            }, {
                // Request errors are logged as non-fatal and show the same hint as a failed reply.
                logNonFatal(it, createAction)
                activity.feedbackHint.showError(activity.getString(R.string.action_failure_warning))
            })
    }

    @JvmStatic
    fun logSourceEdit(section: Section, type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData, navFrom: String, success: Int) {
        UsageEvents.create("board", "edit")
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, success)
            .submit()
    }

    @JvmStatic
    @JvmOverloads
    fun trackBoardCreate(type: String, success: Int, navFrom: String, tocSection: TocSection? = null) {
        // Without a tocSection, the section id is set to null.
        UsageEvents.create("board", "create")
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.success, success)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.section_id, tocSection?.remoteid)
            .submit()
    }

    /** Opens the user's board built on the topic [rootTopicId] (the topic itself when there is none yet). */
    @JvmStatic
    fun launchBoardScreen(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String, navFrom: String) {
        // Scans the user's sections in order; if two boards share the root topic, the first one
        // wins.
        val board = FlipboardManager.instance.user.sections.firstOrNull { it.isUserBoard() && it.tocSection.rootTopic?.remoteid == rootTopicId }
        val navigator = if (board != null) SectionNavigator.forSection(board) else SectionNavigator.forSectionId(rootTopicId)
        navigator.startFrom(activity, navFrom, magazineSection.remoteId, null)
    }

    @JvmStatic
    fun openSection(activity: FlipboardActivity, section: Section) {
        SectionNavigator.forSection(section).start(activity, "view_and_contribute")
    }

    @JvmStatic
    fun trackSectionOpened(section: Section) {
        // Only records entering the section; nothing here opens it.
        SectionUsage.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section).submit()
    }

    /** The sheet of one of the user's magazines; the magazine record names its target when the section doesn't yet. */
    @JvmStatic
    fun showMagazineMenu(activity: FlipboardActivity, section: Section, magazine: Magazine, method: UsageEvent.MethodEventData, navFrom: String) {
        // Fills in a missing target only, keeping any the section already has; the section's meta
        // is changed in place before the sheet reads it.
        if (section.meta.magazineTarget == null) {
            section.meta.magazineTarget = magazine.magazineTarget
        }
        BoardMenuSheet.show(activity, section, method, navFrom)
    }
}
