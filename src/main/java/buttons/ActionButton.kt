/*
 * A full-width outlined Compose button whose background, text and border colours come from a
 * ButtonStyle of colour resource ids; ButtonStyles holds the secondary preset that callers pass
 * in.
 */
package buttons

import androidx.annotation.ColorRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import designsystem.R

/**
 * Holds resource ids rather than colours; colorResource turns them into colours each time
 * ActionButton composes, so they follow the current resources.
 */
class ButtonStyle(@ColorRes val background: Int, @ColorRes val content: Int, @ColorRes val border: Int)

object ButtonStyles {
    val secondary = ButtonStyle(R.color.button_secondary_background, R.color.button_secondary_text, R.color.button_secondary_border)
}

/** A full-width button with a text label, coloured by [style]. */
@Composable
fun ActionButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, style: ButtonStyle) {
    // The caller's modifier is applied before fillMaxWidth, the border is a 1 dp stroke in the
    // style's border colour, and onClick is passed straight through.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        border = BorderStroke(1.dp, colorResource(style.border)),
        colors = ButtonDefaults.outlinedButtonColors(
            backgroundColor = colorResource(style.background),
            contentColor = colorResource(style.content),
        ),
    ) {
        Text(text)
    }
}
