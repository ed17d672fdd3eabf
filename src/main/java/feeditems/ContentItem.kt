package feeditems

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.Ad

/**
 * A feed item sorted by what opening it does. url is its address ("" when it has none), preferredUrl the faster
 * (AMP) address when there is one, sectionLink the section of its author.
 */
sealed class ContentItem<T>(
    val feedItem: T,
    val id: String,
    val url: String,
    val preferredUrl: String?,
    val sectionLink: ValidSectionLink?,
)

/** Items whose opening is reported to the item tracker. */
interface TrackedItem

/** A web article. */
class ArticleItem<T>(feedItem: T, id: String, url: String, preferredUrl: String?, sectionLink: ValidSectionLink?) :
    ContentItem<T>(feedItem, id, url, preferredUrl, sectionLink), TrackedItem

class VideoItem<T>(feedItem: T, id: String, url: String, preferredUrl: String?, sectionLink: ValidSectionLink?) :
    ContentItem<T>(feedItem, id, url, preferredUrl, sectionLink), TrackedItem

class AlbumItem<T>(feedItem: T, id: String, url: String, preferredUrl: String?, sectionLink: ValidSectionLink?) :
    ContentItem<T>(feedItem, id, url, preferredUrl, sectionLink)

/** An item shown in the app's own detail view; clickTracking is reported when a sponsor placed it. */
class StoryItem<T>(
    feedItem: T, id: String, url: String, preferredUrl: String?, sectionLink: ValidSectionLink?,
    val clickTracking: ClickTracking?,
) : ContentItem<T>(feedItem, id, url, preferredUrl, sectionLink), TrackedItem {
    class ClickTracking(val url: String)
}

/** A post whose opening is an action on the item itself (its details and commentary). */
class FeedActionItem<T>(feedItem: T, id: String, url: String, preferredUrl: String?, sectionLink: ValidSectionLink?) :
    ContentItem<T>(feedItem, id, url, preferredUrl, sectionLink)

/** An item that opens a section. */
class SectionLinkItem<T>(feedItem: T, id: String, url: String, preferredUrl: String?, val validSectionLink: ValidSectionLink) :
    ContentItem<T>(feedItem, id, url, preferredUrl, validSectionLink)

/** An item that opens nothing. */
class StubItem<T>(feedItem: T, id: String, url: String, preferredUrl: String?, sectionLink: ValidSectionLink?) :
    ContentItem<T>(feedItem, id, url, preferredUrl, sectionLink)

/** An ad: its click is reported, then it opens clickUrl (deeplink ads) or its inner item. */
class AdItem<T>(
    feedItem: T, id: String, url: String, preferredUrl: String?, sectionLink: ValidSectionLink?,
    val ad: Ad?,
    val clickValue: String?,
    val clickTrackingUrls: List<String>?,
    val clickUrl: String?,
    val innerItem: ContentItem<T>,
) : ContentItem<T>(feedItem, id, url, preferredUrl, sectionLink)
