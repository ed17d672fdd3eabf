/*
 * A section pairs a replaceable TocSection identity with server meta, loaded items and extra
 * request parameters. Its predicates read feedType, boardId or meta to decide what the section
 * allows. Ownership compares the meta's profile link user id with a user, usually the current one
 * from FlipboardManager.instance. Equality is by remote id alone. fromSectionLink reuses a section
 * the user already holds before creating one.
 */
package flipboard.service

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.Ad
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/** A value that may be absent, for streams that can't carry null. */
class Optional<T>(val value: T?)

/**
 * A feed the app can show: its identity (the TOC entry), what the server said about it ([meta]) and the items
 * loaded so far. [fetchNew] and [fetchMore] fill it and report on [itemEventBus].
 */
class Section(var tocSection: TocSection) {
    /** A section from a search result, a drawer entry or a configuration card. */
    constructor(item: SearchResultItem) :
        this(TocSection(item.remoteid, item.feedType, item.title, item.service, item.image?.bestUrl, item.description).apply { boardId = item.boardId })

    /**
     * Builds a section of the flipboard service with no feed type or image, pre-filled with items.
     * Sidebar groups replace the empty default only when non-null.
     */
    constructor(remoteId: String, subtitle: String?, title: String, items: List<FeedItem>, sidebarGroups: List<SidebarGroup>?) :
        this(TocSection(remoteId, null, title, "flipboard", null, subtitle)) {
        this.items.addAll(items)
        sidebarGroups?.let { sidebarGroupList = it }
    }

    sealed class SectionEvent(val section: Section) {
        class Changed(section: Section) : SectionEvent(section)
    }

    /**
     * isMore tells listeners whether the fetch appends a page (true) or replaces the items
     * (false); FetchEnded adds whether it succeeded.
     */
    sealed class SectionItemEvent(val section: Section, val isMore: Boolean) {
        class FetchTriggered(section: Section, isMore: Boolean) : SectionItemEvent(section, isMore)
        class FetchEnded(section: Section, isMore: Boolean, val success: Boolean) : SectionItemEvent(section, isMore)
    }

    class Info(var image: Image? = null, var description: String? = null)

    /**
     * These getters read tocSection on each access, so they follow a replaced tocSection. title
     * and sectionInfo are copied from it only once, at construction.
     */
    val remoteId: String get() = tocSection.remoteid
    val boardId: String? get() = tocSection.boardId
    val service: String? get() = tocSection.service
    val feedType: String? get() = tocSection.feedType
    var title: String? = tocSection.title
    var meta = SectionMeta()
    var sectionInfo = Info(tocSection.imageURL?.let { Image(smallURL = it) }, tocSection.description)
    val sectionImage: Image? get() = tocSection.imageURL?.let { Image(smallURL = it) }
    val authorDisplayName: String? get() = meta.authorDisplayName
    val magazineId: String? get() = meta.magazineTarget
    val partnerId: String? get() = meta.partnerId
    val isPrivate: Boolean get() = meta.isPrivate
    val isShared: Boolean get() = meta.shared
    /**
     * For example, magazine for a magazine feed, and section when feedType is null.
     */
    val usageContext: String get() = feedType ?: "section"
    var contributors: List<Commentary>? = null

    /**
     * items holds the loaded feed in display order; findItem also searches addedItems, after
     * items.
     */
    val items: MutableList<FeedItem> = ArrayList()
    val addedItems: MutableList<FeedItem> = ArrayList()
    val firstItem: FeedItem? get() = items.firstOrNull()
    var serverItem: FeedItem? = null
    var pageKey: String? = null
    var isEOF = false
    /**
     * Set and cleared by load in SectionFetcher; fetchNew and fetchMore return early while it is
     * true unless forced.
     */
    var isFetching = false
    var pinnedItemId: String? = null
    var adMetricValues: Ad.MetricValues? = null
    var sidebarGroupList: List<SidebarGroup> = emptyList()
    val itemEventBus = EventBus<SectionItemEvent>()
    /**
     * Extra parameters sent with fetchNew's request. putParam removes a key when given null, so a
     * referring id is never sent as null.
     */
    internal val requestParams = HashMap<String, Any>()

    /**
     * Each subscription reads sidebarGroupList at that moment, so subscribing after a fetch gives
     * the newer list.
     */
    val sidebarGroups: Observable<List<SidebarGroup>> get() = Observable.fromCallable { sidebarGroupList }

    /**
     * Wrapped in Optional because fromCallable may not emit null. Missing metrics, or no metric of
     * this type, emits Optional(null).
     */
    fun getMetric(type: String): Observable<Optional<Metric>> =
        Observable.fromCallable { Optional(meta.metrics?.firstOrNull { it.type == type }) }

    /**
     * Any '<' counts, so "A <b>B</b>" gives true and a null title gives false.
     */
    fun hasHtmlTitle() = title?.contains('<') == true

    fun isTopic() = feedType == "topic"
    fun isMagazine() = feedType == "magazine"
    fun isGroup() = feedType == "community"
    fun isProfile() = feedType == "profile"
    fun isServicePage() = feedType == "service"
    fun isSystemFeed() = feedType == "system"
    fun isBoard() = boardId != null
    /**
     * A board needs a boardId, and a user board also needs feedType board. A curated board is
     * judged by feedType alone.
     */
    fun isUserBoard() = isBoard() && feedType == "board"
    fun isCuratedBoard() = feedType == "curated"
    fun isVenetia() = isMagazine() && meta.venetia
    fun hasMagazineHeader() = isMagazine() && meta.magazineHeader
    fun hasCoverPage() = meta.coverPage
    /**
     * Ownership compares user ids against meta.profileSectionLink, so this is false until a meta
     * carrying that link has loaded.
     */
    fun isOwnProfile() = isProfile() && isOwnedBy(FlipboardManager.instance.user)
    /**
     * Editable means a magazine that the current user owns or appears in as a contributor.
     */
    fun isEditable() = isEditableBy(FlipboardManager.instance.user)
    fun isEditableMagazine() = isMagazine() && isEditable()
    /**
     * Any section the current user owns, except a system feed.
     */
    fun isRemovable() = !isSystemFeed() && isOwnedBy(FlipboardManager.instance.user)
    val isFollowed: Boolean get() = FlipboardManager.instance.user.isFollowing(this)

    fun supportsPersonalization() = isTopic() || isBoard()
    fun isPersonalizationDisabled() = meta.personalizationDisabled
    fun canEdit() = supportsPersonalization() && !isPersonalizationDisabled()
    fun isRefreshDisabled() = meta.refreshDisabled
    fun isShareable() = !isPrivate && !isSystemFeed()
    fun hidesSectionMenu() = meta.hideSectionMenu
    fun hidesSocialActions() = meta.hideSocialActions
    fun isInviteEnabled() = meta.inviteEnabled
    fun profileAuthor() = if (isProfile()) meta.profileSectionLink else null
    /**
     * Stored per section under layout_density_ plus the remote id; normal when never set.
     */
    fun layoutDensity(): String =
        FlipboardManager.instance.sharedPreferences.getString("layout_density_$remoteId", null) ?: "normal"

    fun setLayoutDensity(density: String) {
        FlipboardManager.instance.sharedPreferences.edit().putString("layout_density_$remoteId", density).apply()
    }

    fun isOwnedBy(user: User) = isOwnedBy(user.uid)
    fun isOwnedBy(userId: String?) = userId != null && meta.profileSectionLink?.userID == userId
    /**
     * contributors is null until a meta sets it, which counts as having none.
     */
    fun isContributor(user: User) = isOwnedBy(user) || contributors.orEmpty().any { it.userid == user.uid }
    fun isEditableBy(user: User) = isMagazine() && isContributor(user)
    fun canFlipInto(user: User) = isEditableBy(user)
    /**
     * Anonymous users, system feeds and the user's own section can't be followed.
     */
    fun canFollow(user: User) = !user.isAnonymous() && !isSystemFeed() && !isOwnedBy(user)

    /**
     * Builds a new combined list on each call and returns the first match; a null id matches only
     * an item whose id is null.
     */
    fun findItem(id: String?): FeedItem? = (items + addedItems).firstOrNull { it.id == id }

    fun addItems(newItems: List<FeedItem>) {
        items.addAll(newItems)
    }

    /** Moves the pinned item to the top of the section. */
    fun addPinnedItem(id: String?) {
        pinnedItemId = id
        // If the id isn't loaded, only pinnedItemId is stored and the order stays. For example,
        // items A,B,P with id P become P,A,B.
        items.firstOrNull { it.id == id }?.let {
            items.remove(it)
            items.add(0, it)
        }
    }

    fun removePinnedItem() {
        pinnedItemId = null
    }

    fun isItemHidden(item: FeedItem) = FlipboardManager.instance.user.isHidden(item)
    fun isItemMuted(item: FeedItem) = FlipboardManager.instance.user.isExcluded(item, false)
    fun shouldHideItem(item: FeedItem) = isItemHidden(item) || isItemMuted(item)

    /**
     * On success, the first contributor equal to this one is dropped before notifySuccess. Nothing
     * switches threads, so both callbacks run on the io thread.
     */
    fun removeContributor(target: String, contributor: Commentary, observer: Flap.TypedResultObserver<Map<String, Any?>>) {
        FlipboardManager.instance.flap.removeContributor(target, contributor.userid)
            .subscribeOn(Schedulers.io())
            .subscribe({ result ->
                contributors = contributors?.minus(contributor)
                observer.notifySuccess(result)
            }, { observer.notifyFailure(it.message) })
    }

    fun setExtraParams(params: Map<String, Any>?) {
        // putAll overwrites keys already present; a null map leaves the parameters unchanged.
        params?.let { requestParams.putAll(it) }
    }

    fun setReferringAdId(id: String?) = putParam("referringAdId", id)
    fun setReferringAdTrackingId(id: String?) = putParam("referringAdTrackingId", id)
    fun setReferringSectionId(id: String?) = putParam("referringSectionId", id)

    fun setReferringAdMetrics(metrics: Ad.MetricValues?) {
        adMetricValues = metrics
    }

    private fun putParam(key: String, value: String?) {
        if (value != null) requestParams[key] = value else requestParams.remove(key)
    }

    /**
     * Because equality and hash use remoteId alone, two sections with the same remote id count as
     * one in sets and maps, whatever their items or meta.
     */
    override fun equals(other: Any?) = other is Section && other.remoteId == remoteId
    override fun hashCode() = remoteId.hashCode()

    companion object {
        @JvmField
        val eventBus = EventBus<SectionEvent>()

        // Returns the user's section with this remote id if findSection has one. Otherwise it
        // builds one from the link, with its boardId, and adds it to the user before returning it.
        @JvmStatic
        fun fromSectionLink(link: ValidSectionLink) =
            FlipboardManager.instance.user.findSection(link.remoteId)
                ?: Section(TocSection(link.remoteId, link.feedType, link.title, link.service, link.imageUrl?.url, link.description).apply { boardId = link.boardId })
                    .also { FlipboardManager.instance.user.addSection(it) }
    }
}

/** Activity items ("liked X") carry the content they are about; the page shows that content. */
object ActivityItemConverter {
    /**
     * Null when the item refers to nothing.
     */
    @JvmStatic
    fun toContentItem(item: FeedItem): FeedItem? = item.refersTo
}
