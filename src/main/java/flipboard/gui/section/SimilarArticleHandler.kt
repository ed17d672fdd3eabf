/*
 * After a delay set in remote config, loads the stories related to a feed item's linked section
 * and inserts one of them into the section. Fetching runs on the IO scheduler, and the first story
 * the user has not excluded and that is not already among the section's items or added items is
 * chosen. On the main thread, its source domain is added to the ad unit's key-values, then it is
 * handed to the insert handler and recorded. Only one request is pending at a time: a new call or
 * cancelPending(true) disposes it, and doFinally clears the reference.
 */
package flipboard.gui.section

import ads.AdUtils
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.LogChannel
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import json.fromJsonStreaming
import json.toIterable
import rx.ObserverAdapter
import flipboard.service.RemoteConfig
import toolbox.Sentinel
import toolbox.hasItems
import toolbox.withIoScheduler
import toolbox.withMainScheduler
import java.util.concurrent.TimeUnit

class SimilarArticleHandler(
        private val section: Section,
        private val articleInsertHandler: (FeedItem) -> Unit
) {
    private var pendingRequest: Disposable? = null
    /**
     * Holds the inserted similar articles. The check uses the item passed in, so an article
     * inserted here does not trigger another insertion; only clearInserted empties it.
     */
    private val insertedItems = HashSet<FeedItem>()
    private val logger = LogChannel.create(SimilarArticleHandler::class.java.simpleName)

    fun clearInserted() = insertedItems.clear()

    /**
     * False does nothing. Disposing runs doFinally, which clears pendingRequest.
     */
    fun cancelPending(cancelPending: Boolean) {
        if (cancelPending) {
            logger.log("Canceling similar article insertion")
            pendingRequest?.dispose()
        }
    }

    /**
     * Loads the stories related to the item's section link and inserts the first one
     * that is neither excluded for the user nor a duplicate of the section's items.
     */
    fun tryInsertSimilarArticle(feedItem: FeedItem) {
        val feedSectionLink = feedItem.moreStoriesUserSectionLink
        val remoteId = feedSectionLink?.remoteid

        // Items without a linked section remote id are skipped.
        if (remoteId.isNullOrEmpty()) {
            logger.log("No provided section links to retrieve similar stories.")
            return
        }

        val insertionDelay: Long = RemoteConfig.instance().similarArticleDelaySeconds
        // A negative delay turns insertion off; zero inserts with no wait.
        if (insertionDelay < 0 || isAlreadyInserted(feedItem)) {
            return
        }

        // Any earlier request is dropped, so only the latest item's stories get inserted.
        pendingRequest?.dispose()
        // Items that don't qualify are mapped to the sentinel and filtered out again.
        pendingRequest = (remoteId.scheduleRelatedStories(insertionDelay)
                .map { filterAndCreateStoryFrom(it) }
                .filter { it != Sentinel.value() } as Observable<FeedItem>)
                .withMainScheduler()
                .doOnNext { sourceItem ->
                    val actualAdHints = section.meta.getAdHints()
                    val sourceDomain = sourceItem.getSourceDomain()
                    if (sourceDomain != null && actualAdHints != null) {
                        val adUnit = AdUtils.findAdUnit(actualAdHints)
                        val adKvs = adUnit?.getKvs()

                        if (adKvs != null) {
                            // A missing or non-list value starts from an empty list.
                            val sourceDomains = (adKvs["source_domains"] as? List<Any?>) ?: mutableListOf()
                            // Appends only if absent: with ["a.com"], adding "b.com" gives
                            // ["a.com", "b.com"], while adding "a.com" again leaves the list
                            // unchanged.
                            val newSourceDomains = if (sourceDomain !in sourceDomains) sourceDomains + sourceDomain else sourceDomains
                            // The ad unit gets a modified copy through setKvs; the map read from
                            // it is left unchanged.
                            val modifiedKvs = adKvs.toMutableMap()
                            modifiedKvs["source_domains"] = newSourceDomains
                            adUnit?.setKvs(modifiedKvs)
                        }
                    }

                    logger.log("Attempting to insert similar feed item: ${sourceItem.title}")
                    // Recorded after the handler runs, so later duplicate checks in this handler
                    // see the item through section.addedItems.
                    articleInsertHandler(sourceItem)
                    insertedItems.add(sourceItem)
                    section.addedItems.add(sourceItem)
                }
                .doFinally { pendingRequest = null }
                .subscribeWith(ObserverAdapter<FeedItem>())
    }

    private fun isAlreadyInserted(item: FeedItem): Boolean = insertedItems.contains(item)

    /**
     * Returns the sentinel instead of null when no story qualifies, since an RxJava map step
     * cannot emit null.
     */
    private fun filterAndCreateStoryFrom(stories: List<FeedItem>): Any {
        return stories
                .filter { !FlipboardManager.instance.user.isExcluded(it, true) && !it.isDuplicate() }
                .firstOrNull()
                ?: Sentinel.value()
    }

    /**
     * Emits the remote id after the delay, then switches to the related-stories request.
     */
    private fun String.scheduleRelatedStories(delaySeconds: Long): Observable<List<FeedItem>> =
            Observable.just(this)
                    .delay(delaySeconds, TimeUnit.SECONDS)
                    .flatMap { loadRelatedStories(it) }

    /**
     * AMP items are matched by their AMP URL and others by source URL, against both the section's
     * items and those added earlier.
     */
    private fun FeedItem.isDuplicate(): Boolean {
        return if (this.isAMP()) {
            section.items.any { it.getSourceAMPURL() == this.getSourceAMPURL() }
                    || section.addedItems.any { it.getSourceAMPURL() == this.getSourceAMPURL() }
        } else {
            section.items.any { it.getSourceURL() == this.getSourceURL() }
                    || section.addedItems.any { it.getSourceURL() == this.getSourceURL() }
        }
    }

    /**
     * Loads the stories related to the [remoteId]
     */
    private fun loadRelatedStories(remoteId: String): Observable<List<FeedItem>> =
            FlipboardManager.instance.flap
                    .getRelatedStories(remoteId)
                    .withIoScheduler()
                    .flatMap { body -> Observable.fromIterable(fromJsonStreaming(body.byteStream(), FeedItem::class.java).toIterable()) }
                    .filter { feedItem -> feedItem.isGroup() && feedItem.getItems().hasItems() }
                    .map { item -> item.getItems() ?: emptyList() }
}
