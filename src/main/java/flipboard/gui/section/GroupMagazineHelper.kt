/*
 * Helper functions for group magazines: accepting contributor invites, leaving a magazine as a
 * contributor, linking a magazine to a topic board, and a one-time snackbar prompt. Invite
 * acceptance looks up the stored invite and asks for login first when the account requires it. It
 * then submits the acceptance through InviteManager and, on success, refreshes user data and shows
 * a confirmation dialog. Board linking fetches the user's boards and reuses one whose root topic
 * matches or creates one, associates the magazine, and then opens the board screen. The prompt
 * list of section ids is kept as JSON in shared preferences under KEY_PROMPTS_SEEN and shared by
 * dismissPrompt and showContributorPromptIfNeeded.
 */
package flipboard.gui.section

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.R
import core.R as CoreR
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import extensions.getStringOrNull
import extensions.observeOnMain
import extensions.subscribeOnIo
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.SimpleDialog
import flipboard.gui.board.BoardActivityHelper
import flipboard.model.Invite
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.fetchNew
import flipboard.toolbox.usage.UsageEvent
import invites.InviteManager
import io.reactivex.Observable
import json.JsonSerializer as JsonSerializationWrapper
import json.TypeDescriptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rx.ObserverAdapter as SimpleObserver
import util.AccountUtils
import util.SnackbarUtils

/**
 * onConfirm bundles the confirmation dialog with the caller's onSuccess, so onSuccess runs only
 * after acceptance succeeds.
 */
fun acceptInvite(
    activity: FlipboardActivity,
    section: Section,
    inviteId: String,
    onSuccess: () -> Unit
) {
    val onConfirm = {
        showInviteAcceptedDialog(activity, inviteId, section)
        onSuccess()
    }
    val invalidInvite = InviteManager.instance.getInvite(inviteId)
    // A null lookup ends the call silently, with no dialog or callback.
    if (invalidInvite != null) {
        // When login is needed, acceptance is deferred to the login dialog and runs only if login
        // succeeds; cancelling drops it.
        if (AccountUtils.requiresLogin()) {
            promptLoginForInvite(activity, invalidInvite) {
                acceptContributorInvite(activity, section, invalidInvite, onConfirm)
            }
        } else {
            acceptContributorInvite(activity, section, invalidInvite, onConfirm)
        }
    }
}

/**
 * Asks the server to add magazineSection to the board, sending the board's current TOC version,
 * and turns the outcome into one value: 1 for a response, 0 for any error. Because onErrorReturn
 * swallows errors before doOnNext, the usage event is submitted in both cases with success set to
 * that value.
 */
internal fun requestAssociateBoard(
    boardSection: Section,
    magazineSection: Section,
    rootTopicId: String
): Observable<Int> {
    return with(FlipboardManager.instance) {
        with(flap) {
            addMagazinesToBoard(boardSection.boardId, listOf(magazineSection.remoteId), boardSection.tocSection.version)
                .subscribeOnIo()
                .map(ReturnOneFunction())
                .onErrorReturn(ReturnZeroFunction())
                .doOnNext {
                    UsageEvent.create(
                        UsageEvent.EventAction.associate_board,
                        UsageEvent.EventCategory.magazine
                    )
                        .set(
                            UsageEvent.CommonEventData.type,
                            if (magazineSection.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag
                        )
                        .set(UsageEvent.CommonEventData.magazine_id, magazineSection.remoteId)
                        .set(
                            UsageEvent.CommonEventData.target_id,
                            rootTopicId
                        )
                        .set(UsageEvent.CommonEventData.section_id, boardSection.remoteId)
                        .set(UsageEvent.CommonEventData.success, it)
                        .submit()
                }
        }
    }
}

/**
 * Overwrites the whole stored list with the JSON of prompts; apply writes asynchronously.
 */
private fun savePromptList(prompts: List<String>) {
    val serialized = JsonSerializationWrapper.toJson(prompts)
    val edit = FlipboardManager.instance.sharedPreferences.edit()
    edit.putString(KEY_PROMPTS_SEEN, serialized).apply()
}

/**
 * Returns a fresh mutable list; a missing or blank stored value yields an empty list without
 * parsing.
 */
private fun loadPromptList(): MutableList<String> {
    val serialized = FlipboardManager.instance.sharedPreferences.getStringOrNull(KEY_PROMPTS_SEEN)
    return if (serialized.isNullOrBlank()) {
        mutableListOf()
    } else JsonSerializationWrapper.fromJson(serialized, TypeDescriptor<MutableList<String>>())
}

private fun showInviteAcceptedDialog(
    currentActivity: FlipboardActivity,
    remoteId: String,
    magazine: Section
) {
    // On the first launch, marks it complete and syncs the user before the magazine refresh below.
    if (FlipboardManager.instance.isFirstLaunch) {
        FlipboardManager.instance.completeFirstLaunch()
        FlipboardManager.instance.user.sync()
    }
    FlipboardManager.instance.user.refreshMagazines()
    // Drops the accepted invite from InviteManager and refetches the magazine section before the
    // dialog is shown.
    InviteManager.instance.removeInvite(remoteId)
    fetchNew(magazine, true, false)
    val fragment = AlertDialogFragment()
    fragment.setTitleId(CoreR.string.invite_accepted)
    fragment.setMessageId(CoreR.string.invite_accepted_message)
    fragment.setPositiveButtonId(CoreR.string.lets_go)
    fragment.show(
        currentActivity.supportFragmentManager,
        "invite_accepted_cta"
    )
}

/**
 * Removes the id from the stored list without showing anything, so showContributorPromptIfNeeded
 * will skip it later; an absent id just rewrites the list unchanged.
 */
fun dismissPrompt(remoteId: String) {
    val prompts = loadPromptList()
    prompts.remove(remoteId)
    savePromptList(prompts)
}

private fun showAcceptInviteError(
    currentActivity: FlipboardActivity,
    message: String?
) {
    // Posting to the UI thread lets this be called from any thread.
    currentActivity.runOnUiThread { showAcceptInviteErrorDialog(currentActivity, message) }
}

private fun showAcceptInviteErrorDialog(
    currentActivity: FlipboardActivity,
    message: String?
) {
    val fragment =
        AlertDialogFragment()
    fragment.setTitleId(R.string.invite_accept_title)
    // A null or empty message falls back to the generic failure string.
    if (message == null || message.isEmpty()) {
        fragment.setMessageId(R.string.invite_accept_failure)
    } else {
        fragment.setMessage(message)
    }
    fragment.setPositiveButtonId(R.string.ok)
    fragment.show(
        currentActivity.supportFragmentManager,
        "accept_invite"
    )
}

/**
 * Shows the invite's own failure message in an OK-only dialog.
 */
fun showInvalidInviteFailure(activity: FlipboardActivity, invalidInvite: Invite) {
    val fragment = AlertDialogFragment()
    fragment.setTitleId(R.string.invite_accept_title)
    fragment.setMessage(invalidInvite.inviteFailureMessage)
    fragment.setPositiveButtonId(R.string.ok)
    fragment.show(
        activity.supportFragmentManager,
        "invalid_invite_failure_display"
    )
}

/**
 * Fetches the user's boards on the IO scheduler. If one has a root topic whose remoteid equals
 * rootTopicId, the magazine is linked to it directly. Otherwise a board is created from the topic,
 * and CreateBoardFunction follows it and links the magazine. doFinally opens the board screen
 * after completion, error or disposal, so the screen opens even when linking fails.
 */
fun createOrAssociateMagazine(
    activity: FlipboardActivity,
    magazineSection: Section,
    rootTopicId: String,
    remoteId: String?
) {
    FlipboardManager.instance.flap
        .getBoards()
        .subscribeOnIo()
        .flatMap { boardsResponse ->
            // Reuse an existing board for this topic, otherwise create one first.
            val section = boardsResponse.results.firstOrNull { it.rootTopic?.remoteid == rootTopicId }
            if (section != null) {
                requestAssociateBoard(Section(section), magazineSection, rootTopicId)
            } else {
                // observeOnMain makes CreateBoardFunction's event post and tracking run on the
                // main thread; doOnError tracks a failed creation without stopping the error.
                FlipboardManager.instance.flap
                    .createBoardFromTopic(remoteId, rootTopicId, listOf(rootTopicId))
                    .map(ToFirstSectionFunction())
                    .observeOnMain()
                    .flatMap(CreateBoardFunction(magazineSection, rootTopicId))
                    .doOnError(BoardCreateErrorHandler())
            }
        }
        .doFinally { openCreateMagazine(activity, magazineSection, rootTopicId) }
        .subscribe(SimpleObserver())
}

private fun openCreateMagazine(
    currentActivity: FlipboardActivity,
    magazineSection: Section,
    rootTopicId: String
) {
    BoardActivityHelper.launchBoardScreen(currentActivity, magazineSection, rootTopicId, "magazine_create")
}

private fun promptLoginForInvite(
    currentActivity: FlipboardActivity,
    invite: Invite,
    onLoginSuccess: () -> Unit
) {
    // A missing invite title is passed as an empty string into the body text.
    val builder =
        SimpleDialog.create(
            currentActivity,
            currentActivity.getString(CoreR.string.invite_login_title),
            currentActivity.getString(
                CoreR.string.invite_login_body,
                invite.title ?: ""
            ),
            false
        )
    // The login screen closes on success, and LoginResultHandler calls onLoginSuccess only for a
    // successful result.
    builder.setPositiveButton(R.string.log_in) {
        AccountLoginActivity.launch(
            currentActivity,
            "invite",
            showSignUp = false,
            closeOnSuccess = true,
            requestCode = 10026,
            completionHandler = LoginResultHandler(onLoginSuccess)
        )
    }
    builder.setNegativeButton(R.string.cancel)
    builder.show()
}

/**
 * The usage event is submitted before the invite is checked, so it is recorded even when the
 * invite lacks a target or token.
 */
private fun acceptContributorInvite(
    currentActivity: FlipboardActivity,
    magazine: Section,
    invite: Invite,
    onConfirm: () -> Unit
) {
    UsageEvent.create(
        UsageEvent.EventAction.accept_contributor_invite,
        UsageEvent.EventCategory.general
    )
        .set(UsageEvent.CommonEventData.section_id, magazine.remoteId)
        .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
        .submit()
    // The coroutine is tied to the activity's lifecycle; a null target or token ends it without
    // any message.
    currentActivity.lifecycleScope.launch(Dispatchers.IO) {
        val target = invite.magazineTarget
        val token = invite.inviteToken
        if (target == null || token == null) {
            return@launch
        }

        withContext(Dispatchers.Main) {
            val status = InviteManager.instance.acceptInvite(currentActivity, target, token)
            // A null status counts as failure and passes a null message, which the error dialog
            // replaces with the generic text.
            if (status != null && status.isSuccess) {
                onConfirm()
            } else {
                showAcceptInviteError(currentActivity, status?.errorMessage)
            }
        }
    }
}

fun removeSelfFromContributors(activity: FlipboardActivity, section: Section) {
    var targetString = section.remoteId
    // Magazine ids are looked up with the auth/ prefix: "abc" becomes "auth/abc", while "auth/abc"
    // stays as it is.
    if (!targetString.startsWith("auth/")) {
        targetString = "auth/$targetString"
    }
    // Returns without a dialog if the user has no such magazine, it has no target, or the current
    // user is not among the section's contributors.
    val magazineApi =
        FlipboardManager.instance.user.getMagazine(targetString) ?: return
    val magazineTarget = magazineApi.magazineTarget ?: return
    val contributor =
        section.contributors?.firstOrNull { it.userid == FlipboardManager.instance.user.uid }
            ?: return
    val fragment = AlertDialogFragment()
    fragment.setTitleId(R.string.remove_self_from_group)
    fragment.setMessage(
        String.format(
            activity.getString(R.string.remove_self_from_contributors_alert_message_format),
            section.title
        )
    )
    fragment.setPositiveButtonId(R.string.remove)
    fragment.setNegativeButtonId(R.string.cancel)
    // Removal is sent only on the positive button; ContributorRemovalCallback then refreshes the
    // section or closes the screen.
    fragment.setListener(object : DialogListener() {
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            section.removeContributor(
                magazineTarget,
                contributor,
                ContributorRemovalCallback(magazineApi, section, activity)
            )
        }
    })
    fragment.showInActivity(activity, "remove_self_from_contributors")
}

/**
 * The clicked view is unused; the tap opens the magazine section and records that it was opened.
 */
private fun onPromptClick(currentActivity: FlipboardActivity, magazine: Section, view: View) {
    BoardActivityHelper.openSection(currentActivity, magazine)
    BoardActivityHelper.trackSectionOpened(magazine)
}

/**
 * The snackbar appears only when the section id is in the stored list. The id is then removed and
 * the list saved, so each id prompts at most once.
 */
fun showContributorPromptIfNeeded(
    activity: FlipboardActivity,
    section: Section
) {
    val seenPrompts = loadPromptList()
    if (!seenPrompts.contains(section.remoteId)) {
        return
    }
    SnackbarUtils.showActionSnackbar(
        activity.rootView,
        activity,
        R.string.view_and_contribute,
        R.string.add_contributor_success_description
    ) { view -> onPromptClick(activity, section, view) }
    seenPrompts.remove(section.remoteId)
    savePromptList(seenPrompts)
}

/**
 * Shared-preferences key for the JSON-encoded list of section ids.
 */
private const val KEY_PROMPTS_SEEN = "group_magazine_prompt_list"
