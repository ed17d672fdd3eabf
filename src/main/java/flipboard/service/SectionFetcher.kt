/*
 * Loads a section's feed from the server. fetchNew replaces the items with the first page, and
 * fetchMore appends the page after pageKey. Both go through load, which marks the section as
 * fetching, posts FetchTriggered and parses the JSON body into a FeedPage on an io thread. It
 * applies the page on the main thread and then posts FetchEnded with the outcome.
 */
package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.Invite
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import helpers.logNonFatal
import invites.InviteManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

private const val PAGE_SIZE = 20

/** One page of a section's feed as the updateFeed calls answer it. */
private class FeedPage(
    val items: List<FeedItem>? = null,
    val pageKey: String? = null,
    val eof: Boolean = false,
    val title: String? = null,
    val meta: SectionMeta? = null,
    val sectionInfo: Section.Info? = null,
    val sidebarGroups: List<SidebarGroup>? = null,
    val serverItem: FeedItem? = null,
    val invite: Invite? = null,
    val section: TocSection? = null,
)

/**
 * Loads the newest items of [section] in place of the ones it holds. A fetch already running is left alone
 * unless [force] is set.
 */
fun fetchNew(section: Section, force: Boolean, wasAutoRefresh: Boolean) {
    if (section.isFetching && !force) return
    /**
     * Sends the section's requestParams with an empty request body.
     */
    val request = FlipboardManager.instance.flap.updateFeedWithCover(
        section.remoteId, wasAutoRefresh, PAGE_SIZE, section.remoteId, false, section.requestParams,
        ByteArray(0).toRequestBody()
    )
    load(section, false, request)
}

/** Loads the page after the last one loaded; nothing happens at the end of the feed unless [force] is set. */
fun fetchMore(section: Section, force: Boolean) {
    // A forced call runs even at the end of the feed, asking with whatever pageKey the last page
    // left, possibly null.
    if ((section.isFetching || section.isEOF) && !force) return
    load(section, true, FlipboardManager.instance.flap.getFeedPage(section.remoteId, PAGE_SIZE, section.pageKey, false))
}

private fun load(section: Section, isMore: Boolean, request: Observable<ResponseBody>) {
    // Set before the request starts so that a second unforced call returns early; both outcome
    // branches clear it.
    section.isFetching = true
    section.itemEventBus.post(Section.SectionItemEvent.FetchTriggered(section, isMore))
    request
        .map { body -> body.charStream().use { FlipboardManager.instance.gson.fromJson(it, FeedPage::class.java) } }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ page ->
            if (!isMore) section.items.clear()
            // Each new item is tagged with this section's remote id. A page with no items adds
            // nothing but still updates pageKey.
            section.items.addAll(page.items.orEmpty().onEach { it.setSectionID(section.remoteId) })
            section.pageKey = page.pageKey
            // A missing pageKey ends the feed even when eof is false; for example, a page with eof
            // false and no pageKey sets isEOF to true.
            section.isEOF = page.eof || page.pageKey == null
            // Each optional field replaces the section's value only when present, so a partial
            // page keeps the earlier title, meta and sidebar.
            page.section?.let { section.tocSection = it }
            page.title?.let { section.title = it }
            page.meta?.let {
                section.meta = it
                // Contributors follow meta, so a new meta without contributors resets them to
                // null.
                section.contributors = it.contributors
            }
            page.sectionInfo?.let { section.sectionInfo = it }
            page.sidebarGroups?.let { section.sidebarGroupList = it }
            page.serverItem?.let { section.serverItem = it }
            page.invite?.let { InviteManager.instance.putInvite(section.remoteId, it) }
            section.isFetching = false
            section.itemEventBus.post(Section.SectionItemEvent.FetchEnded(section, isMore, true))
            // Changed is posted only after a refresh that left the section with no items.
            if (!isMore && section.items.isEmpty()) Section.eventBus.post(Section.SectionEvent.Changed(section))
        }, { error ->
            logNonFatal(error, "fetch ${section.remoteId}")
            // On failure the items, pageKey and isEOF stay as they were.
            section.isFetching = false
            section.itemEventBus.post(Section.SectionItemEvent.FetchEnded(section, isMore, false))
        })
}
