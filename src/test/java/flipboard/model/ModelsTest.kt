/*
 * Checks how the feed model reads a streamed page of JSON objects and what each parsed item turns
 * into. page() parses eight top-level objects written back to back into FeedItem instances, two
 * more sitting inside the group. The first test reads derived properties, observer notification
 * and a serializer round trip. The second maps each item through toValidItem() and checks the
 * resulting class and its fields.
 */
package flipboard.model

import feeditems.AdItem
import feeditems.ArticleItem
import feeditems.SectionLinkItem
import feeditems.StoryItem
import flipboard.gui.section.RefreshViewCallback
import flipboard.testing.AppTest
import json.JsonSerializer
import json.fromJsonStreaming
import json.toIterable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest : AppTest() {
    /** A feed page as the streaming calls send it: items written one after another. */
    private fun page() = fromJsonStreaming("""
        {"id":"g","type":"group","groupType":"roundup","flintAd":{"click_tracking_urls":["https://ad.example/ct"]},"items":[
          {"id":"a","type":"post","sourceURL":"https://www.news.example/a","socialActivityId":"oid-a","sectionLinks":[
            {"type":"topic","remoteid":"t1","title":"Tech"},{"type":"author","feedType":"profile","remoteid":"u1","title":"Ann"}]},
          {"id":"b","type":"image","image":{"smallURL":"s.png","largeURL":"l.png"}}]}
        {"id":"c","type":"activity","refersTo":{"id":"v","type":"video","h264URL":"v.mp4"},"referredByItems":[{"id":"f","type":"status"}]}
        {"id":"s","type":"status","text":"RT @ann: hi"}
        {"id":"l","type":"section","sectionLinks":[{"type":"detail","feedType":"topic","remoteid":"sci","title":"Science"}]}
        {"id":"x","type":"section","sectionLinks":[{"type":"detail","title":"No id"}]}
        {"id":"ad","type":"nativeAd","sourceURL":"https://shop.example","flintAd":{"click_url":"https://ad.example/go","click_value":"cv"},
         "refersTo":{"id":"p","type":"post","sourceURL":"https://shop.example/p"}}
        {"id":"al","type":"album"}
        {"type":"post","sourceURL":"https://news.example/no-id"}
    """.byteInputStream(), FeedItem::class.java).toIterable().toList()

    @Test
    fun feedPageParsesIntoLinkedItemsOfTheirKinds() {
        // The list holds, in order, g, c, s, l, x, ad, al and the post without an id, so the first
        // three destructure to the group, the activity and the status, while a and b stay inside
        // group.items.
        val items = page()
        val (group, activity, status) = items
        val (article, image) = group.items
        assertEquals(8, items.size)
        assertTrue(group.items.all { it.parentGroup === group })
        // The group has no image of its own, so it is expected to expose its child's image object
        // itself, and bestUrl is expected to pick the large URL over the small one.
        assertSame(image.availableImage, group.availableImage)
        assertEquals("l.png", image.availableImage.bestUrl)
        assertEquals("news.example", article.sourceDomain)
        // Of the two section links, the author-typed one gives authorSectionLink and the
        // topic-typed one gives topicName.
        assertEquals("Ann" to "Tech", article.authorSectionLink.title to article.topicName)
        // items[5] is the native ad, which is expected not to allow link sharing.
        assertTrue(article.canShareLink && !items[5].canShareLink)
        assertSame(activity.refersTo, activity.inlineH264VideoItem)
        assertEquals("f", activity.flipAttributionItem.id)
        assertTrue(status.isRetweetText)

        var refreshed = 0
        // The item JSON carries no commentary, so the like count starts at 0, and setting isLiked
        // is expected to raise it to 1 and to notify the observer exactly once.
        article.addObserver(object : RefreshViewCallback { override fun refreshDataInView() { refreshed++ } })
        article.isLiked = true
        assertEquals(1 to 1, article.commentary.likeCount(false) to refreshed)

        // The copy's child points back to the copy, not to the original group, so parent links are
        // rebuilt when the copy is read rather than carried over.
        val copy = JsonSerializer.fromJson(JsonSerializer.toJson(group), FeedItem::class.java)!!
        assertSame(copy, copy.items[1].parentGroup)
    }

    @Test
    fun itemsMapOntoWhatOpeningThemDoes() {
        val items = page()
        val (article, image) = items[0].items
        // Nine entries: the two group children, the activity's video, then the top-level items
        // from the status on, which is the order of the expected names below.
        val all = listOf(article, image, items[1].refersTo) + items.drop(2)
        // The section x, whose link has no remoteid, becomes a StubItem rather than a
        // SectionLinkItem, and the post with no id maps to null.
        assertEquals(
            listOf("ArticleItem", "StoryItem", "VideoItem", "FeedActionItem", "SectionLinkItem", "StubItem", "AdItem", "AlbumItem", null),
            all.map { it.toValidItem()?.javaClass?.simpleName })
        val articleItem = article.toValidItem() as ArticleItem
        // The url comes from sourceURL, and sectionLink is expected to be the author link (u1),
        // not the topic link (t1).
        assertEquals("https://www.news.example/a" to "u1", articleItem.url to articleItem.sectionLink?.remoteId)
        // The image item has no tracking data of its own, so its click tracking is expected to
        // come from the parent group's flintAd, using the first of its click_tracking_urls.
        assertEquals("https://ad.example/ct", (image.toValidItem() as StoryItem).clickTracking?.url)
        assertEquals("sci", (items[3].toValidItem() as SectionLinkItem).validSectionLink.remoteId)
        val adItem = items[5].toValidItem() as AdItem
        // The click URL and click value come from the ad's flintAd, while the inner item comes
        // from refersTo, so its url is the referred post's URL and not the ad's own sourceURL.
        assertEquals(listOf("https://ad.example/go", "cv", "https://shop.example/p"),
            listOf(adItem.clickUrl, adItem.clickValue, (adItem.innerItem as ArticleItem).url))
    }
}
