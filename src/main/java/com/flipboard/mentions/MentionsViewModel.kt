/*
 * Tracks whom a comment being written mentions and what to suggest for the "@" at its end. Each
 * text change does three things: it prunes mentions the text no longer names, pulls out the
 * trailing query, and on the first query starts a single followers request whose result is cached
 * in people. suggest filters those people against the query and the current mentions, and it runs
 * both after each change and when the followers arrive. Picking a suggestion adds it once and
 * clears the query and suggestions. Results are observed on the main thread, so the state is
 * changed there.
 */
package com.flipboard.mentions

import androidx.lifecycle.ViewModel
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import mention.Mention

/**
 * The people a comment mentions, and suggestions for the "@" being typed, taken from the user's
 * followers (loaded once, on the first "@").
 */
class MentionsViewModel : ViewModel() {
    private val suggestionList = MutableStateFlow<List<Mention>>(emptyList())
    val suggestions: Flow<List<Mention>> = suggestionList
    private val mentionList = MutableStateFlow<List<Mention>>(emptyList())
    val mentions: Flow<List<Mention>> = mentionList

    /**
     * Stays null until a followers request succeeds. Because errors are ignored, a failed load
     * leaves it null, and the next "@" asks again.
     */
    private var people: List<Mention>? = null
    /**
     * Prevents a second request while one is in flight; doFinally clears it after success or
     * failure.
     */
    private var loading = false
    private var query: String? = null
    private val disposables = CompositeDisposable()

    /**
     * [text] is the whole comment: mentions whose "@name" it no longer holds are dropped, and the
     * word after a trailing "@" is looked up.
     */
    fun onQueryChanged(text: String) {
        // The check is a substring match. A mention of "Ann" survives in text holding "@Anna", and
        // it is dropped once the "@" or any letter of the name is deleted.
        mentionList.value = mentionList.value.filter { text.contains("@" + it.authorDisplayName) }
        // Matches "@" followed by non-space, non-@ characters at the very end. "hi @jo" gives
        // "jo", "hi @" gives "" (which matches every person), and "hi @jo " gives null, which
        // empties the suggestions.
        query = Regex("@([^@\\s]*)$").find(text)?.groupValues?.get(1)
        if (query != null && people == null) {
            loadPeople()
        }
        suggest()
    }

    fun onMentionSelected(mention: Mention) {
        // Mentions are deduplicated by display name, so two people sharing one name count as one.
        if (mentionList.value.none { it.authorDisplayName == mention.authorDisplayName }) {
            mentionList.value = mentionList.value + mention
        }
        query = null
        suggestionList.value = emptyList()
    }

    private fun suggest() {
        val typed = query
        suggestionList.value = if (typed == null) {
            emptyList()
        } else {
            // This is empty until people are loaded. People already mentioned are left out, and
            // the rest match when the query appears in their display name or username, ignoring
            // case.
            people.orEmpty().filter { person ->
                mentionList.value.none { it.authorDisplayName == person.authorDisplayName } &&
                    (person.authorDisplayName.contains(typed, ignoreCase = true) ||
                        person.username?.contains(typed, ignoreCase = true) == true)
            }
        }
    }

    private fun loadPeople() {
        if (loading) return
        loading = true
        val manager = FlipboardManager.instance
        // Followers of the signed-in user are fetched once; the error callback does nothing.
        disposables.add(
            manager.flap.getFollowers(manager.user.uid, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { loading = false }
                .subscribe({ result ->
                    people = result.items.orEmpty().mapNotNull { link ->
                        val name = link.authorDisplayName ?: link.title ?: return@mapNotNull null
                        Mention(name, link.userID, link.username ?: link.authorUsername, link.image?.smallURL, link.toValidSectionLink())
                    }
                    // Reruns the filter so a query typed while the request was running gets its
                    // suggestions.
                    suggest()
                }, {})
        )
    }

    override fun onCleared() {
        disposables.clear()
    }
}
