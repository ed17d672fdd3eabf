package flipboard.gui

import android.content.res.Resources
import androidx.annotation.IntegerRes

/**
 * Reads the integer resource on first use.
 */
fun Resources.lazyInteger(@IntegerRes id: Int): Lazy<Int> = lazy { getInteger(id) }
