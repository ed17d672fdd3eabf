/*
 * Opens the friend list of the signed-in user. createIntent stores the list type's enum name and
 * an optional service id as extras. onCreate passes them, with the current user's uid, as
 * arguments of a FindFriendsFragment added over the content view.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import flipboard.gui.section.FindFriendsFragment
import flipboard.service.ApiClient
import flipboard.service.FlipboardManager

/** Finds people for the signed-in user to follow: hosts [FindFriendsFragment] with the list the intent names. */
class FindFriendsActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on first creation. After a recreation the fragment manager restores the
        // fragment it already holds, so adding another here would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = FindFriendsFragment()
            fragment.arguments = bundleOf(
                "uid" to FlipboardManager.instance.user.uid,
                "listType" to intent.getStringExtra(EXTRA_LIST_TYPE),
                "serviceId" to intent.getStringExtra(EXTRA_SERVICE_ID),
            )
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }

    companion object {
        private const val EXTRA_LIST_TYPE = "extra_list_type"
        private const val EXTRA_SERVICE_ID = "extra_service_id"

        fun createIntent(context: Context, listType: ApiClient.ListType, serviceId: String?): Intent =
            Intent(context, FindFriendsActivity::class.java)
                .putExtra(EXTRA_LIST_TYPE, listType.name)
                .putExtra(EXTRA_SERVICE_ID, serviceId)
    }
}
