/*
 * Models the create-flip content screen's cards as a sealed set of immutable states, so a `when`
 * over ContentItem can cover caption, title and article cards without an else branch.
 */
package model

/**
 * The cards of the create-flip content screen. Click fields name the action a tap starts.
 */
sealed interface ContentItem {
    val id: String
    /**
     * Every card type shares this with id. Data class equality includes it, so changing it makes
     * two otherwise equal cards compare unequal.
     */
    val transitionKey: Long

    data class CaptionCardState(
        override val id: String,
        val text: String,
        val isEnabled: Boolean,
        val flipName: String,
        val attribution: String,
        val onImageClick: String,
        val tag: String,
        val timeStamp: String,
        override val transitionKey: Long,
    ) : ContentItem

    data class TitleCardState(
        override val id: String,
        val text: String,
        val description: String,
        val author: String,
        val publisherName: String,
        val publisherImage: String,
        val onPublisherClick: String,
        override val transitionKey: Long,
    ) : ContentItem

    data class ArticleCardState(
        override val id: String,
        val imageUrl: String,
        val title: String,
        val flipName: String,
        val attribution: String,
        val tag: String,
        val timeStamp: String,
        val onImageClick: String,
        override val transitionKey: Long,
    ) : ContentItem
}
