package flipboard.activities

import androidx.fragment.app.Fragment

/** Base of the app's fragments. */
open class FlipboardFragment : Fragment() {
    /** The hosting screen, or null while detached or hosted elsewhere. */
    val flipboardActivity: FlipboardActivity?
        get() = activity as? FlipboardActivity
}
