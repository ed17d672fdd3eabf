/*
 * Converts parsed server models into the data layer's validated types, dropping anything that
 * lacks an id. Section links, commentary and feed items each get an extension that returns null
 * when the id is missing. Commentary and items reuse the section-link conversion for their nested
 * links, silently skipping invalid ones. An item that is an ad becomes an AdItem wrapping its
 * converted promoted item. Every other item goes through toContentItem, which picks one subtype by
 * testing item kinds in a fixed order.
 */
package flipboard.model

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import feeditems.AdItem
import feeditems.AlbumItem
import feeditems.ArticleItem
import feeditems.ContentItem
import feeditems.FeedActionItem
import feeditems.SectionLinkItem
import feeditems.StoryItem
import feeditems.StubItem
import feeditems.VideoItem
import com.flipboard.data.models.Commentary as ValidCommentary

/** Stands for an invite the server refused; the invite page shows its failure. */
val invalidInvite = Invite()

/** Null when the link has no remote id to open. */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    // An empty remote id is rejected just like a null one.
    val id = remoteid?.takeIf { it.isNotEmpty() } ?: return null
    // The display name falls back to the title when the link has no author display name.
    return ValidSectionLink(id, feedType, title, service, authorDisplayName ?: title, description, image?.bestUrl?.let { ValidImage(it) }, boardId)
}

/** Null when the commentary has no id. */
fun Commentary.toValidCommentary(): ValidCommentary? {
    val commentaryId = id ?: return null
    return ValidCommentary(
        commentaryId, type, text, authorDisplayName, authorUsername, authorImage?.bestUrl, userid, service, dateCreated,
        sectionLinks?.mapNotNull { it.toValidSectionLink() },
    )
}

/** Null for an item without id. An ad opens as an AdItem around the item it promotes. */
fun FeedItem.toValidItem(): ContentItem<FeedItem>? {
    val itemId = id ?: return null
    val ad = flintAd
    if (isNativeAd || ad != null) {
        // Converts the promoted item recursively; if there is none or it has no id, the ad item
        // itself is converted as plain content with the same id.
        val innerItem = refersTo?.toValidItem() ?: toContentItem(itemId)
        // The click URL falls back to the item's own source URL when the ad has none or there is
        // no ad.
        return AdItem(
            this, itemId, sourceURL.orEmpty(), sourceAMPURL, authorSectionLink?.toValidSectionLink(),
            ad, ad?.click_value, ad?.click_tracking_urls, ad?.click_url ?: sourceURL, innerItem,
        )
    }
    return toContentItem(itemId)
}

private fun FeedItem.toContentItem(itemId: String): ContentItem<FeedItem> {
    val url = sourceURL.orEmpty()
    val authorLink = authorSectionLink?.toValidSectionLink()
    // Takes the first link that converts, so links with an empty or missing remote id are skipped.
    val targetSection = if (isSection) sectionLinks?.firstNotNullOfOrNull { it.toValidSectionLink() } else null
    // Order decides the type: a section with a usable link wins before the album, status and video
    // tests. A post with an empty source URL fails its test and falls to the stub or story
    // branches.
    return when {
        targetSection != null -> SectionLinkItem(this, itemId, url, sourceAMPURL, targetSection)
        isAlbum -> AlbumItem(this, itemId, url, sourceAMPURL, authorLink)
        isStatus -> FeedActionItem(this, itemId, url, sourceAMPURL, authorLink)
        isVideo -> VideoItem(this, itemId, url, sourceAMPURL, authorLink)
        isPost && url.isNotEmpty() -> ArticleItem(this, itemId, url, sourceAMPURL, authorLink)
        type == null || isSection || isSectionCover || isGroup || isType("pagebox") ->
            StubItem(this, itemId, url, sourceAMPURL, authorLink)
        else -> StoryItem(
            this, itemId, url, sourceAMPURL, authorLink,
            parentGroup?.flintAd?.click_tracking_urls?.firstOrNull()?.let { StoryItem.ClickTracking(it) },
        )
    }
}
