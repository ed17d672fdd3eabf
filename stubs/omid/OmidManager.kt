// Stand-in for the open-measurement (OMID) SDK wrapper: ads' verification scripts can't be run here,
// so no measurement session is ever created; the session calls only log.
package omid

import android.content.Context
import android.util.Log
import android.view.View
import flipboard.model.Ad

class OmidManager private constructor() {

    fun startSession() {
        Log.d(TAG, "session started")
    }

    fun fireLoadedEvent() {
        Log.d(TAG, "loaded event")
    }

    fun finishSession() {
        Log.d(TAG, "session finished")
    }

    companion object {
        private const val TAG = "OmidManager"

        /** No SDK, so no session for [view]: always null. */
        fun create(view: View, context: Context, verificationScripts: List<Ad.VerificationScript>): OmidManager? {
            Log.d(TAG, "open measurement unavailable: ${verificationScripts.size} scripts not run")
            return null
        }
    }
}
