package invites

import flipboard.activities.FlipboardActivity
import flipboard.model.Invite
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.invalidInvite
import flipboard.service.FlipboardManager
import helpers.logNonFatal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Invitations to contribute to a magazine, by the magazine section's remote id, as the section feeds bring them. */
class InviteManager {
    private val invites = HashMap<String, Invite>()

    @Synchronized
    fun getInvite(remoteId: String): Invite? = invites[remoteId]

    @Synchronized
    fun putInvite(remoteId: String, invite: Invite) {
        invites[remoteId] = invite
    }

    @Synchronized
    fun removeInvite(remoteId: String) {
        invites.remove(remoteId)
    }

    /** Accepts the invite on the server; null when it can't be reached. A refused invite is replaced by [invalidInvite]. */
    suspend fun acceptInvite(activity: FlipboardActivity, target: String, token: String): FlipboardBaseResponse? {
        val status = withContext(Dispatchers.IO) {
            try {
                FlipboardManager.instance.flap.acceptInvite(target, token).blockingFirst()
            } catch (e: Exception) {
                logNonFatal(e, "accept invite")
                null
            }
        }
        if (status != null && !status.isSuccess) {
            synchronized(this) { invites.entries.filter { it.value.magazineTarget == target }.forEach { it.setValue(invalidInvite) } }
        }
        return status
    }

    companion object {
        @JvmStatic
        val instance = InviteManager()
    }
}
