/*
 * Fetches a magazine's contributors on an IO thread and shows them on the main thread as an
 * AlertDialog list. The read-only list ignores taps. The manage list hides the current user and,
 * on a tap, asks for confirmation and then removes that contributor on the server. After a
 * successful removal the manage list is opened again, which fetches again and so shows the
 * server's updated list. A failed fetch or a failed removal shows the same error hint in the
 * activity.
 */
package utils

import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.SimpleDialog
import flipboard.model.Commentary
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import usage.UsageEvents

/** Lists of a magazine's contributors: the owner's, where a tap offers to remove one, and a plain one to read. */
object ContributorsNavigator {
    @JvmStatic
    fun openManageContributors(activity: FlipboardActivity, remoteId: String, navFrom: String) {
        val user = FlipboardManager.instance.user
        // The removal target comes first from the followed section's meta, then from the user's
        // own magazine with that id. If neither has one, tapping a contributor does nothing.
        val target = user.findSection(remoteId)?.meta?.magazineTarget ?: user.getMagazine(remoteId)?.magazineTarget
        // Filtering out the user's own uid keeps the owner from being offered for removal.
        showList(activity, remoteId, R.string.manage_contributors, { it.userid != user.uid }) { contributor ->
            if (target != null) confirmRemoval(activity, remoteId, target, contributor, navFrom)
        }
    }

    @JvmStatic
    fun showContributors(activity: FlipboardActivity, remoteId: String) = showList(activity, remoteId, R.string.menu_contributors, { true }, null)

    /**
     * The response is filtered by shown before display, and taps index that same filtered list, so
     * each name matches its pick. When onPick is null, a tap only closes the list.
     */
    private fun showList(activity: FlipboardActivity, remoteId: String, title: Int, shown: (Commentary) -> Boolean, onPick: ((Commentary) -> Unit)?) {
        FlipboardManager.instance.flap.getMagazineContributors(remoteId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val rows = response.contributors.orEmpty().filter(shown)
                // A null contributor list becomes empty through orEmpty, so the dialog still opens
                // with only its title and OK.
                AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setItems(rows.map { it.authorDisplayName ?: it.authorUsername }.toTypedArray()) { _, which -> onPick?.invoke(rows[which]) }
                    .setPositiveButton(R.string.ok, null)
                    .show()
            }, { showFailure(activity) })
    }

    /**
     * The name falls back to the username when there is no display name, here and in the list rows
     * alike.
     */
    private fun confirmRemoval(activity: FlipboardActivity, remoteId: String, target: String, contributor: Commentary, navFrom: String) {
        val name = contributor.authorDisplayName ?: contributor.authorUsername
        SimpleDialog.create(activity, null, activity.getString(R.string.remove_contributor_format, name))
            .setPositiveButton(R.string.remove) {
                FlipboardManager.instance.flap.removeContributor(target, contributor.userid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The usage event is sent only after the server confirms the removal, and
                        // it is tagged with the magazine target.
                        UsageEvents.create(navFrom, "remove_contributor")
                            .set(UsageEvent.CommonEventData.magazine_id, target)
                            .submit()
                        // The tapped list has already closed, so opening it again with a fresh
                        // fetch is how the removal becomes visible.
                        openManageContributors(activity, remoteId, navFrom)
                    }, { showFailure(activity) })
            }
            .setNegativeButton(R.string.cancel)
            .show()
    }

    private fun showFailure(activity: FlipboardActivity) {
        activity.feedbackHint.showError(activity.getString(R.string.action_failure_warning))
    }
}
