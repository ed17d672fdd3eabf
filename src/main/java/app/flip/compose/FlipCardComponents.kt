/*
 * Compose cards and prompts for the create-flip content screen, each filled from a state object or
 * plain strings plus a tap callback. Every public composable hands its content to the private
 * FlipCard, which supplies the full-width tappable card and its padded column, so padding and tap
 * behaviour are changed in one place. Cards with an attribution line build it through
 * SecondaryLine, which drops blank parts before joining the rest.
 */
package app.flip.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import model.ContentItem.ArticleCardState
import model.ContentItem.CaptionCardState
import model.ContentItem.TitleCardState
import resources.R

/** The cards and prompts of the create-flip content screen. */
object FlipCardComponents {

    /** A caption with the flip's name and attribution; a disabled card is dimmed and takes no taps. */
    @Composable
    fun CaptionCard(state: CaptionCardState, onClick: () -> Unit) {
        // A disabled caption card is drawn at half opacity and passes enabled = false down to the
        // clickable, so onClick is never called for it; both effects read the same isEnabled flag.
        FlipCard(onClick, Modifier.alpha(if (state.isEnabled) 1f else 0.5f), state.isEnabled) {
            Text(state.text, style = MaterialTheme.typography.body1)
            // Parts are shown in this order, and SecondaryLine skips any blank one, so an empty
            // tag leaves no stray separator.
            SecondaryLine(listOf(state.attribution, state.flipName, state.tag, state.timeStamp))
        }
    }

    /**
     * A link card with a heading, a description and an author/publisher line; unlike CaptionCard
     * it is always tappable.
     */
    @Composable
    fun TitleCard(state: TitleCardState, onClick: () -> Unit) {
        FlipCard(onClick) {
            Text(state.text, style = MaterialTheme.typography.h6)
            Text(state.description, style = MaterialTheme.typography.body2)
            SecondaryLine(listOf(state.author, state.publisherName))
        }
    }

    @Composable
    fun ArticleCard(state: ArticleCardState, onClick: () -> Unit) {
        FlipCard(onClick) {
            Text(state.title, style = MaterialTheme.typography.subtitle1)
            SecondaryLine(listOf(state.attribution, state.flipName, state.tag, state.timeStamp))
        }
    }

    /** A prompt that asks to flip: [flip] is its title and [flipAction] says what a tap does. */
    @Composable
    fun ActionPrompt(flip: String, flipAction: String, onClick: () -> Unit) {
        FlipCard(onClick) {
            Text(flip, style = MaterialTheme.typography.button)
            Text(flipAction, style = MaterialTheme.typography.body2)
        }
    }

    /**
     * The name is coloured as a link and the attribution above it is a plain caption, but the tap
     * belongs to the whole card, not just the name.
     */
    @Composable
    fun LinkPrompt(attribution: String, name: String, onClick: () -> Unit) {
        FlipCard(onClick) {
            Text(attribution, style = MaterialTheme.typography.caption)
            Text(name, style = MaterialTheme.typography.body1, color = colorResource(R.color.comment_link_text))
        }
    }

    @Composable
    private fun FlipCard(
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        content: @Composable () -> Unit,
    ) {
        // The caller's modifier, such as CaptionCard's alpha, is applied first; fillMaxWidth comes
        // before clickable, so taps register across the whole card width.
        Card(modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick)) {
            Column(Modifier.padding(16.dp)) { content() }
        }
    }

    /** The non-blank parts, joined with a dot. */
    @Composable
    private fun SecondaryLine(parts: List<String>) {
        // Example: parts "Ann", "", "Tech" and "2h" give "Ann · Tech · 2h". Parts made only of
        // spaces count as blank, and if every part is blank an empty caption line is still laid
        // out.
        Text(
            parts.filter { it.isNotBlank() }.joinToString(" · "),
            style = MaterialTheme.typography.caption,
            color = colorResource(R.color.comment_secondary_text),
        )
    }
}
