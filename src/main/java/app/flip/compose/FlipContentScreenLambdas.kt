/*
 * Supplies ready-made composable lambdas that draw each card and prompt kind from
 * FlipCardComponents with fixed sample text and blank ids, so callers can pass them straight in as
 * slot content. Card lambdas build their state inline with transitionKey 0L and give an empty
 * click handler, so taps do nothing. Prompt lambdas resolve their labels from string resources, so
 * they only work when invoked inside a composition.
 */
package app.flip.compose

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import model.ContentItem.ArticleCardState
import model.ContentItem.CaptionCardState
import model.ContentItem.TitleCardState
import resources.R

/** Shared composable lambdas used by the create-flip content screen and its previews. */
internal object FlipContentScreenLambdas {

    /**
     * Declared on LazyItemScope, so it can only be called from within a lazy list item;
     * Modifier.size gives a 12 dp gap in both width and height.
     */
    val spacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.size(12.dp))
    }

    /**
     * A no-op slot for callers that require a composable but should draw nothing.
     */
    val empty: @Composable () -> Unit = {}

    /**
     * Enabled caption card with sample text and empty id, tag, time stamp and image-click fields.
     */
    val captionCard: @Composable () -> Unit = {
        FlipCardComponents.CaptionCard(
            state = CaptionCardState(
                id = "",
                text = "Caption",
                isEnabled = true,
                flipName = "Flip Name",
                attribution = "Author Name",
                onImageClick = "",
                tag = "",
                timeStamp = "",
                transitionKey = 0L
            )
        ) { }
    }

    /**
     * Same state as captionCard except isEnabled is false, so the disabled look can be shown next
     * to the enabled one.
     */
    val disabledCaptionCard: @Composable () -> Unit = {
        FlipCardComponents.CaptionCard(
            state = CaptionCardState(
                id = "",
                text = "Caption",
                isEnabled = false,
                flipName = "Flip Name",
                attribution = "Author Name",
                onImageClick = "",
                tag = "",
                timeStamp = "",
                transitionKey = 0L
            )
        ) { }
    }

    /**
     * Title card whose publisher image and publisher click fields are empty strings.
     */
    val titleCard: @Composable () -> Unit = {
        FlipCardComponents.TitleCard(
            state = TitleCardState(
                id = "",
                text = "Title",
                description = "Description",
                author = "Author",
                publisherName = "Publisher Name",
                publisherImage = "",
                onPublisherClick = "",
                transitionKey = 0L
            )
        ) { }
    }

    /**
     * Article card with an empty imageUrl, so no image source is given.
     */
    val articleCard: @Composable () -> Unit = {
        FlipCardComponents.ArticleCard(
            state = ArticleCardState(
                id = "",
                imageUrl = "",
                title = "Article Title",
                flipName = "Flip Name",
                attribution = "Item Attribution",
                tag = "",
                timeStamp = "",
                onImageClick = "",
                transitionKey = 0L
            )
        ) { }
    }

    /**
     * Action prompt using the primary title and message resources.
     */
    val button: @Composable () -> Unit = {
        FlipCardComponents.ActionPrompt(
            flip = stringResource(R.string.action_prompt_title),
            flipAction = stringResource(R.string.action_prompt_message)
        ) { }
    }

    /**
     * Link prompt using the plain link title and message resources.
     */
    val chip: @Composable () -> Unit = {
        FlipCardComponents.LinkPrompt(
            attribution = stringResource(R.string.link_prompt_title),
            name = stringResource(R.string.link_prompt_message)
        ) { }
    }

    /**
     * Same component as button, with the alternate title and message resources.
     */
    val buttonWithLabel: @Composable () -> Unit = {
        FlipCardComponents.ActionPrompt(
            flip = stringResource(R.string.action_prompt_alt_title),
            flipAction = stringResource(R.string.action_prompt_alt_message)
        ) { }
    }

    /**
     * The host name is passed as a format argument into link_prompt_host_message.
     */
    val twitterLink: @Composable () -> Unit = {
        FlipCardComponents.LinkPrompt(
            attribution = stringResource(R.string.link_prompt_title),
            name = stringResource(R.string.link_prompt_host_message, "twitter.com")
        ) { }
    }
}
