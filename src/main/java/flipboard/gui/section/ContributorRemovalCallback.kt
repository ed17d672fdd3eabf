/*
 * Handles the reply to a contributor-removal request made by removeSelfFromContributors. On
 * success it refreshes the user's magazines, then either refetches the magazine section if the
 * magazine is still visible or finishes the activity on the main thread. On failure it shows a
 * generic error toast. Both the finish and the toast happen only while the activity is active.
 */
package flipboard.gui.section

import app.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.ToastHelper
import flipboard.model.Magazine
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.fetchNew

class ContributorRemovalCallback(
    val magazine: Magazine,
    val magazineSection: Section,
    val currentActivity: FlipboardActivity
) : Flap.TypedResultObserver<Map<String, Any?>> {

    override fun notifySuccess(result: Map<String, Any?>) {
        FlipboardManager.instance.user.refreshMagazines()
        if (magazine.isMagazineVisible) {
            // Refresh the magazine TOC.
            fetchNew(magazineSection, false, false)
        } else {
            if (currentActivity.isActive) {
                FlipboardManager.instance.postOnMainThread { currentActivity.finish() }
            }
        }
    }

    override fun notifyFailure(errorMessage: String?) {
        if (currentActivity.isActive) {
            ToastHelper.showError(currentActivity, currentActivity.getString(R.string.action_failure_warning))
        }
    }
}
