/*
 * Each public call builds a SocialService request and hands it to deliver, which subscribes to it
 * and routes the parsed map to onUserListLoaded or an error text to onUserListError.
 */
package flipboard.service

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/** People lists for finding friends; results arrive as plain maps, on a background thread. */
class ApiClient(private val flap: SocialService) {
    interface ResultObserver<T> {
        fun onUserListLoaded(result: T)
        fun onUserListError(message: String)
    }

    enum class ListType { SUGGESTED_FOLLOWERS, SUGGESTED_FOLLOWERS_FROM_EMAIL }

    @JvmSuppressWildcards
    fun findFriendsByEmail(userId: String?, emails: List<String>, serviceId: String?, observer: ResultObserver<Map<String, Any>>) =
        deliver(flap.findFriendsByEmail(emails, serviceId), observer)

    /**
     * listType.name is sent as the list name, e.g. SUGGESTED_FOLLOWERS; when isFlipboard is true,
     * flipboard is sent in place of serviceId.
     */
    @JvmSuppressWildcards
    fun getUserList(
        userId: String?, pageKey: String?, listType: ListType, isFlipboard: Boolean, serviceId: String?,
        observer: ResultObserver<Map<String, Any>>
    ) = deliver(flap.getSuggestedUsers(userId, listType.name, if (isFlipboard) "flipboard" else serviceId, pageKey), observer)

    private fun deliver(request: Observable<Map<String, Any>>, observer: ResultObserver<Map<String, Any>>) {
        // An error without a message passes its toString, so the error text is never null.
        request.subscribeOn(Schedulers.io())
            .subscribe({ observer.onUserListLoaded(it) }, { observer.onUserListError(it.message ?: it.toString()) })
    }
}
