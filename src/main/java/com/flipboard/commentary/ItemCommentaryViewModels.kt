/*
 * Loads one item's commentary from the server and exposes only the entries of one type as a list
 * flow, along with an error state the sheet can show and then clear. Each call to load fetches on
 * the io threads and handles the result on the main thread. On success it replaces the list with
 * the matching, validated entries. A server refusal or a failed stream sets the error state
 * instead. The two subclasses only fix the type, and every pending request is disposed when the
 * model is cleared.
 */
package com.flipboard.commentary

import androidx.lifecycle.ViewModel
import app.commentary.CommentItem
import com.flipboard.data.models.Commentary
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.toValidCommentary
import flipboard.service.FlipboardManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The server's refusal as an error whose message the sheet can show. */
internal fun FlipboardBaseResponse.failure(): Throwable = Exception(displaymessage ?: errorMessage)

/** The item's commentary of one [type] ("like", "share"), as the likes and flips tabs list it. */
abstract class ItemCommentaryViewModel(private val type: String) : ViewModel() {
    private val list = MutableStateFlow<List<Commentary>>(emptyList())
    val items: Flow<List<Commentary>> = list
    private val error = MutableStateFlow<CommentaryErrorState>(CommentaryErrorState.None)
    val errorState: StateFlow<CommentaryErrorState> = error
    private val disposables = CompositeDisposable()

    fun load(commentItem: CommentItem) {
        // Without a social activity id nothing is requested, and the list and error state keep
        // their current values.
        val oid = commentItem.item.socialActivityId ?: return
        disposables.add(
            FlipboardManager.instance.flap.getCommentary(listOf(oid), false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (result.isSuccess) {
                        // Only the first result's commentary is used. Entries of another type, and
                        // entries that toValidCommentary maps to null, are dropped. For example, 3
                        // likes and 2 shares leave 3 entries in a likes model if all three are
                        // valid.
                        list.value = result.items?.firstOrNull()?.commentary.orEmpty()
                            .filter { it.type == type }
                            .mapNotNull { it.toValidCommentary() }
                    } else {
                        // A refusal leaves the last loaded list in place and only raises the
                        // error.
                        error.value = CommentaryErrorState.Error(result.failure())
                    }
                }, { error.value = CommentaryErrorState.Error(it) })
        )
    }

    // Resets only the error; the loaded list is untouched.
    fun clearError() {
        error.value = CommentaryErrorState.None
    }

    override fun onCleared() {
        // Disposing the pending subscriptions stops a late response from writing into a model that
        // is gone.
        disposables.clear()
    }
}

class LikesCommentaryViewModel : ItemCommentaryViewModel("like")

class FlipsCommentaryViewModel : ItemCommentaryViewModel("share")
