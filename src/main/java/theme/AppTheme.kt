/*
 * Supplies a Compose MaterialTheme with its primary colour from a colour resource, plus shared
 * text styles.
 */
package theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import typography.fontSizeSp

/** The app's Material theme for Compose screens: the app's primary colour over light colours. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colors = lightColors(primary = colorResource(R.color.primary_color)), content = content)
}

object AppTextStyles {
    object Header {
        val title = TextStyle(fontSize = fontSizeSp(18), fontWeight = FontWeight.Bold)
    }

    object Menu {
        /**
         * This is composable because MaterialTheme.typography can only be read inside a
         * composition, under the nearest theme.
         */
        @Composable
        fun itemTextStyle(): TextStyle = MaterialTheme.typography.body1
    }
}
