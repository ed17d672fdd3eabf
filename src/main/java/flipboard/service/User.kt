/*
 * Keeps the user's followed sections, muted authors and domains, hidden item ids and magazines in
 * memory, and mirrors the follows and mutes to the server. sync and loggedIn fetch the account and
 * the stored state through flap, and applyState replaces the in-memory lists with what came back.
 * Follow, unfollow and mute calls change the lists locally first, then saveState uploads them with
 * the last known revision and stores the revision the server returns. Actions posted on
 * itemActions are turned by init into hidden ids and messages on eventBus, and follow changes are
 * announced on UserEvents.eventBus.
 */
package flipboard.service

import flipboard.app.R
import flipboard.model.Account
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.UserInfo
import flipboard.model.UserState
import flipboard.toolbox.usage.UsageEvent
import helpers.logNonFatal
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import usage.UsageEvents
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

/**
 * The signed-in person (uid "0" until the server names the device's account): followed sections (the TOC), muted
 * authors and sources, hidden items, magazines, and the buses that tell the screens about item actions.
 * Follows and mutes are kept in the user state the server stores (getUserState / putUserState).
 */
class User(@JvmField var uid: String) {
    /**
     * Posted on eventBus so screens can react: one item added, one item hidden with a string
     * resource for its feedback text, or many items hidden after a mute.
     */
    sealed class Message
    class ItemAddedMessage(val item: FeedItem) : Message()
    class ItemHiddenMessage(val item: FeedItem, val messageRes: Int) : Message()
    class ItemsHiddenMessage(val messageRes: Int) : Message()

    /**
     * init hides the item for every reason except UNMUTED_SOURCE and MUTED_ITEM.
     */
    enum class ActionReason { DISINTEREST, REPORT_PAYWALL, OFF_TOPIC, MUTED_ITEM, FLAGGED_ITEM, UNMUTED_SOURCE }

    class FeedItemActionEvent(val reason: ActionReason, val item: FeedItem)

    interface PinCallback {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * eventBus carries Messages out to screens, while itemActions is an input that only the
     * subscription in init consumes.
     */
    val eventBus = EventBus<Message>()
    val itemActions = EventBus<FeedItemActionEvent>()

    var name: String? = null
    private var accounts: List<Account> = emptyList()
    val sections: MutableList<Section> = ArrayList()
    /**
     * Sections created or added by id whether followed or not; findSection looks here only after
     * the followed list.
     */
    private val knownSections = HashMap<String, Section>()
    private val mutedAuthors = ArrayList<FeedSectionLink>()
    /**
     * The set's add returns false on a duplicate, which muteDomain uses to skip posting and
     * saving; insertion order is kept in the saved JSON.
     */
    private val mutedDomains = LinkedHashSet<String>()
    private val hiddenItemIds = HashSet<String>()
    /**
     * Revision of the stored state last heard from the server, sent back with every read and
     * write; it stays 0 until the first state arrives.
     */
    private var revision = 0
    var magazines: List<Magazine> = emptyList()
    var contributorMagazines: List<Magazine> = emptyList()

    init {
        // Example: a DISINTEREST event for item "a1" adds "a1" to hiddenItemIds and posts an
        // ItemHiddenMessage; an item without an id is not recorded, but the message is still
        // posted.
        itemActions.events().subscribe { event ->
            if (event.reason != ActionReason.UNMUTED_SOURCE && event.reason != ActionReason.MUTED_ITEM) {
                event.item.id?.let { hiddenItemIds.add(it) }
                eventBus.post(ItemHiddenMessage(event.item, R.string.item_hidden_feedback))
            }
        }
    }

    /**
     * Anonymous means no account has the service "flipboard"; read-only and hiding the like button
     * use the same test.
     */
    fun isAnonymous() = getAccount("flipboard") == null
    fun isReadOnly() = isAnonymous()
    fun shouldHideLikeButton() = isAnonymous()
    fun getAccount(service: String?): Account? = accounts.firstOrNull { it.service == service }
    fun isLoggedIn(service: String?) = getAccount(service) != null

    fun findSection(remoteId: String?): Section? =
        sections.firstOrNull { it.remoteId == remoteId } ?: knownSections[remoteId]

    /** The known section with this id, or a new one made from the given details and remembered. */
    fun findOrCreateSection(
        remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, follow: Boolean,
        description: String? = null
    ): Section {
        // A new section is remembered in knownSections but followed only when follow is true, and
        // following it also saves the state.
        val section = findSection(remoteId)
            ?: Section(TocSection(remoteId, feedType, title, service, imageUrl, description)).also { addSection(it) }
        if (follow && !isFollowing(section)) followSection(section, true, "section", null, null)
        return section
    }

    fun addSection(section: Section) {
        knownSections[section.remoteId] = section
    }

    fun isFollowing(section: Section) = sections.any { it.remoteId == section.remoteId }

    fun followSection(section: Section, sync: Boolean, navFrom: String, adMetric: String?, filter: UsageEvent.Filter?) {
        // Following is keyed by remoteId, so a second follow of the same id sends no usage event
        // and no save.
        if (isFollowing(section)) return
        sections.add(section)
        changedFollowing(section, sync, navFrom, adMetric, filter, "follow")
    }

    fun unfollowSection(section: Section, sync: Boolean, navFrom: String, adMetric: String?, filter: UsageEvent.Filter?) {
        // removeAll returns false when nothing matched, so unfollowing a section that isn't
        // followed does nothing.
        if (!sections.removeAll { it.remoteId == section.remoteId }) return
        changedFollowing(section, sync, navFrom, adMetric, filter, "unfollow")
    }

    /**
     * Records the usage event, submits the ad metric when one is given, announces the change, and
     * uploads the state only when sync is true.
     */
    private fun changedFollowing(section: Section, sync: Boolean, navFrom: String, adMetric: String?, filter: UsageEvent.Filter?, action: String) {
        UsageEvents.create(navFrom, action)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.filter, filter)
            .submit()
        adMetric?.let { FlipboardUsage.submitMetric(it, null, false, false) }
        UserEvents.eventBus.post(FollowingChangedEvent(section))
        if (sync) saveState()
    }

    fun muteAuthor(author: FeedSectionLink) {
        // An author with the same userID and service is not added twice, but the message and the
        // save still happen.
        if (mutedAuthors.none { it.userID == author.userID && it.service == author.service }) mutedAuthors.add(author)
        eventBus.post(ItemsHiddenMessage(R.string.muted_items_feedback))
        saveState()
    }

    fun muteDomain(domain: String?) {
        // A null or already muted domain returns early, with nothing posted and nothing saved.
        if (domain == null || !mutedDomains.add(domain)) return
        eventBus.post(ItemsHiddenMessage(R.string.muted_items_feedback))
        saveState()
    }

    fun unmuteSources(domains: List<String?>) {
        // Null entries are dropped; the state is saved only when at least one domain was actually
        // removed, and no message is posted.
        if (mutedDomains.removeAll(domains.filterNotNull().toSet())) saveState()
    }

    fun isHidden(item: FeedItem) = item.id in hiddenItemIds

    /** Muted author or muted source; [includeHidden] also counts the items the user hid. */
    fun isExcluded(item: FeedItem, includeHidden: Boolean): Boolean =
        (includeHidden && isHidden(item)) ||
            item.getSourceDomain() in mutedDomains ||
            (item.userid != null && mutedAuthors.any { it.userID == item.userid && (it.service == null || it.service == item.service) })

    /**
     * A null itemId becomes the same empty id that unpinItem sends.
     */
    fun pinItem(magazineTarget: String?, itemId: String?, callback: PinCallback) = setPinned(magazineTarget, itemId ?: "", callback)

    fun unpinItem(magazineTarget: String?, callback: PinCallback) = setPinned(magazineTarget, "", callback)

    /**
     * The request runs on the io scheduler and the callback on the main thread; both a reply that
     * is not isSuccess and an error end in onFailure.
     */
    private fun setPinned(magazineTarget: String?, itemId: String, callback: PinCallback) {
        FlipboardManager.instance.flap.setMagazinePinnedItem(magazineTarget, itemId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ if (it.isSuccess) callback.onSuccess() else callback.onFailure() }, { callback.onFailure() })
    }

    /**
     * Own magazines are searched before contributor ones, and either magazineTarget or remoteid
     * may match.
     */
    fun getMagazine(target: String?): Magazine? =
        (magazines + contributorMagazines).firstOrNull { it.magazineTarget == target || it.remoteid == target }

    /**
     * Matches only on magazineTarget, unlike getMagazine.
     */
    fun isMagazineContributor(target: String?) = contributorMagazines.any { it.magazineTarget == target }

    /**
     * Two independent requests, each replacing its own list when it answers, with a null list
     * becoming empty; on failure the old list stays and the error is logged.
     */
    fun refreshMagazines() {
        val flap = FlipboardManager.instance.flap
        flap.getMagazines(uid).subscribeOn(Schedulers.io())
            .subscribe({ magazines = it.magazines.orEmpty() }, { logNonFatal(it, "magazines") })
        flap.getContributorMagazines(uid).subscribeOn(Schedulers.io())
            .subscribe({ contributorMagazines = it.magazines.orEmpty() }, { logNonFatal(it, "magazines") })
    }

    /** Takes the account a login answered with (posting a [ServiceLoginEvent] per newly signed-in service), then syncs. */
    fun loggedIn(info: UserInfo) {
        // uid changes only when the reply carries one.
        info.userid?.let { uid = it }
        name = info.name
        // Example: accounts before [x], after [x, y] gives a single ServiceLoginEvent, for y.
        val before = accounts
        accounts = info.myServices.orEmpty()
        accounts.filter { account -> before.none { it.service == account.service } }
            .forEach { UserEvents.eventBus.post(ServiceLoginEvent(it)) }
        sync()
    }

    /** Loads the account, then the stored user state (follows, mutes) and the magazines. */
    fun sync() {
        // getUserInfo is called with the current revision, then getUserState is chained on it; a
        // failure at either step is logged and nothing is applied.
        val flap = FlipboardManager.instance.flap
        flap.getUserInfo(revision)
            .flatMap { info ->
                info.userid?.let { uid = it }
                name = info.name
                accounts = info.myServices.orEmpty()
                flap.getUserState(null)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ state ->
                applyState(state)
                refreshMagazines()
            }, { logNonFatal(it, "sync") })
    }

    private fun applyState(state: UserState) {
        revision = state.revision
        // Existing Section objects are reused and given the new tocSection, so references held
        // elsewhere stay valid; unknown ids get new sections that are not added to knownSections.
        val followed = state.tocSections.orEmpty().map { toc -> findSection(toc.remoteid)?.also { it.tocSection = toc } ?: Section(toc) }
        sections.clear()
        sections.addAll(followed)
        // One event per section still followed; sections that were dropped get none.
        followed.forEach { UserEvents.eventBus.post(FollowingChangedEvent(it)) }
        mutedAuthors.clear()
        mutedAuthors.addAll(state.mutedAuthors.orEmpty())
        mutedDomains.clear()
        mutedDomains.addAll(state.mutedDomains.orEmpty())
    }

    /** Sends follows and mutes to the server as the deflated form field `data` (a JSON object). */
    private fun saveState() {
        val gson = FlipboardManager.instance.gson
        val data = gson.toJson(
            mapOf("tocSections" to sections.map { it.tocSection }, "mutedAuthors" to mutedAuthors, "mutedDomains" to mutedDomains)
        )
        val bytes = ByteArrayOutputStream()
        // The form body "data=" plus the URL-encoded JSON is deflated in zlib format; closing the
        // stream through use finishes the deflater before the bytes are read.
        DeflaterOutputStream(bytes, Deflater()).use { it.write(("data=" + URLEncoder.encode(data, "UTF-8")).toByteArray()) }
        // A uid that isn't a number is sent as 0.
        FlipboardManager.instance.flap.putUserState(
            uid.toLongOrNull() ?: 0, revision, bytes.toByteArray().toRequestBody("application/x-www-form-urlencoded".toMediaType())
        )
            .subscribeOn(Schedulers.io())
            .subscribe({ revision = it.revision }, { logNonFatal(it, "putState") })
    }
}
