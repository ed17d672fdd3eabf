/*
 * Turns a whole number into scaled-pixel text units; for example, 18 becomes 18.sp.
 */
package typography

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

fun fontSizeSp(size: Int): TextUnit = size.sp
