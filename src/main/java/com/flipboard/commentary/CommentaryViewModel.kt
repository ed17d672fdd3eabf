/*
 * Holds the state of the commentary sheet's comments tab and runs its server calls. init must be
 * called first: it sets the lateinit commentItem, whose social activity id every request needs,
 * and without that id nothing is loaded or posted. Requests run through RxJava on an io thread and
 * report back on the main thread, where they update Compose state and StateFlows; failures end up
 * in errorState. Each confirmation dialog stores its comment in selectedComment and raises a flag.
 * The matching confirm method lowers the flag, sends the request and, on success, removes comments
 * locally and adjusts the count through setCount.
 */
package com.flipboard.commentary

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import app.commentary.CommentItem
import com.flipboard.data.models.Commentary
import core.CommentThreadState
import core.DisplayType
import core.emptyCommentThread
import flipboard.activities.AccountLoginActivity
import flipboard.gui.section.SectionNavigator
import flipboard.model.MentionLink
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.toValidCommentary
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import mention.Mention
import designsystem.R

/**
 * The comments tab of the commentary sheet: the item's comments from the server, the input bar's
 * text, posting (with the hurtful-comment warning), replying, and the delete, report and block
 * confirmations.
 */
class CommentaryViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Set only by init; reading it before init throws.
     */
    lateinit var commentItem: CommentItem
        private set
    var showFullCaption = false
        private set
    private var navContext = ""
    private val displayTypeState = mutableStateOf(DisplayType.COMMENTS)
    val displayType: DisplayType get() = displayTypeState.value

    /**
     * True only during the first load started by init; loadMoreComments does not set it.
     */
    var isLoading by mutableStateOf(false)
        private set
    /**
     * Comments, hasMoreComments, likesSharesVisible and myCommentId travel together in one value,
     * always replaced through copy so the other fields are kept.
     */
    private val thread = MutableStateFlow(emptyCommentThread())
    val commentThread: Flow<CommentThreadState> = thread
    private val replyState = MutableStateFlow<CommentReplyState>(CommentReplyState.Idle)
    val commentReplyState: Flow<CommentReplyState> = replyState
    private val count = MutableStateFlow(0)
    val commentCount: StateFlow<Int> = count
    private val error = MutableStateFlow<CommentaryErrorState>(CommentaryErrorState.None)
    val errorState: StateFlow<CommentaryErrorState> = error

    /** The text of the input bar. */
    val inputState = mutableStateOf(TextFieldValue())
    /**
     * Set by a Reply action and cleared by cancelReply or a successful post; while set, post sends
     * its comment id as the parent.
     */
    var replyTarget by mutableStateOf<ReplyTarget?>(null)
        private set

    var showToxicCommentWarning by mutableStateOf(false)
        private set
    var toxicCommentMessage by mutableStateOf("")
        private set
    var showReportConfirmation by mutableStateOf(false)
        private set
    var showDeleteConfirmation by mutableStateOf(false)
        private set
    var showBlockUserConfirmation by mutableStateOf(false)
        private set

    /** The comment the open confirmation dialog is about. */
    private var selectedComment: Commentary? = null
    /** The mentions of the post the server judged hurtful, kept for "post anyway". */
    private var heldMentions: List<Mention>? = null
    /**
     * Collects every request so onCleared can dispose of them all.
     */
    private val disposables = CompositeDisposable()

    private val manager get() = FlipboardManager.instance
    /**
     * Read from commentItem on every use; null means the item takes no comments.
     */
    private val oid: String? get() = commentItem.item.socialActivityId

    fun init(commentItem: CommentItem, showFullCaption: Boolean, navContext: String, displayType: DisplayType) {
        this.commentItem = commentItem
        this.showFullCaption = showFullCaption
        this.navContext = navContext
        setDisplayType(displayType)
        // An anonymous user gets the login prompt in place of the text field.
        replyState.value = if (manager.user.isAnonymous()) CommentReplyState.LoginRequired else CommentReplyState.Idle
        // likesSharesVisible mirrors canComment, which decides whether comment rows offer Reply.
        thread.value = thread.value.copy(likesSharesVisible = commentItem.canComment)
        val oid = oid ?: return
        isLoading = true
        // isLoading is cleared in onEnd, which runs after success and failure alike.
        call(manager.flap.getCommentary(listOf(oid), false), { isLoading = false }) { result ->
            val entry = result.items?.firstOrNull()
            val comments = comments(entry?.commentary)
            // The count is the larger of the server's count and the number of comments returned,
            // so the header is never below the number of rows shown. Example: a count of 12 with 3
            // comments gives 12 and hasMoreComments true; a count of 0 with 3 comments gives 3 and
            // false.
            setCount(maxOf(entry?.commentCount() ?: 0, comments.size))
            thread.value = thread.value.copy(comments = comments, hasMoreComments = count.value > comments.size)
        }
    }

    fun setDisplayType(displayType: DisplayType) {
        displayTypeState.value = displayType
    }

    fun getNavContext(): String = navContext

    fun getSectionNavigator(): SectionNavigator.Factory = SectionNavigator.Factory

    fun clearError() {
        error.value = CommentaryErrorState.None
    }

    /** Replaces the shown comments with all of the item's comments. */
    fun loadMoreComments() {
        val oid = oid ?: return
        // The full list replaces the shown one and hasMoreComments becomes false; the count can
        // only grow here, since it keeps the larger of the old count and the new size.
        call(manager.flap.getComments(oid)) { result ->
            val comments = comments(result.items?.firstOrNull()?.commentary)
            setCount(maxOf(count.value, comments.size))
            thread.value = thread.value.copy(comments = comments, hasMoreComments = false)
        }
    }

    fun onCommentAction(action: CommentaryAction) {
        when (action) {
            is CommentaryAction.Post -> post(action.mentions, false)
            is CommentaryAction.Reply -> replyTarget = ReplyTarget(action.comment, action.comment.authorDisplayName)
            is CommentaryAction.Delete -> {
                // Each confirmation stores its comment before raising its flag; the confirm
                // methods send nothing when no comment is stored.
                selectedComment = action.comment
                showDeleteConfirmation = true
            }
            is CommentaryAction.Report -> {
                selectedComment = action.comment
                showReportConfirmation = true
            }
            is CommentaryAction.BlockUser -> {
                selectedComment = action.comment
                showBlockUserConfirmation = true
            }
        }
    }

    fun cancelReply() {
        replyTarget = null
    }

    /** Opens the login screen, or opens the input bar when the user has logged in since. */
    fun onLoginRequested() {
        // A user who has logged in since the sheet opened gets the text field back instead of a
        // second login screen.
        if (!manager.user.isAnonymous()) {
            replyState.value = CommentReplyState.Idle
            return
        }
        val context = getApplication<Application>()
        // The application context is not an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK
        // to start an activity from it.
        context.startActivity(Intent(context, AccountLoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Keeps the text in the input bar for editing. */
    fun editToxicComment() {
        // The text stays in the field; the held mentions are dropped because the next Post action
        // brings the current list.
        showToxicCommentWarning = false
        heldMentions = null
    }

    fun postToxicComment() {
        showToxicCommentWarning = false
        // force asks the server to accept the text it refused. The held mentions are read here
        // before they are cleared.
        post(heldMentions.orEmpty(), true)
        heldMentions = null
    }

    fun reportComment() {
        showReportConfirmation = false
        val comment = selectedComment ?: return
        val item = commentItem.item
        // The section reported is the item's report section when present, otherwise its own
        // section id; the comment leaves the list only after the server accepts the report.
        call(manager.flap.flagItem(oid, item.sectionIdToReportWhenFlagged ?: item.sectionID, item.sourceURL, "offensive", comment.id, comment.userid)) {
            removeComments { it.id == comment.id }
        }
    }

    fun deleteComment() {
        showDeleteConfirmation = false
        val comment = selectedComment ?: return
        call(manager.flap.removeReply(oid, comment.id)) {
            removeComments { it.id == comment.id }
        }
    }

    fun blockUser() {
        showBlockUserConfirmation = false
        val comment = selectedComment ?: return
        // Every comment by that author is removed, not just the chosen one, and the count drops by
        // the number removed.
        call(manager.flap.blockUsers(listOf(comment.userid), comment.service ?: "flipboard")) {
            removeComments { it.userid == comment.userid }
        }
    }

    fun dismissReportConfirmation() {
        showReportConfirmation = false
    }

    fun dismissDeleteConfirmation() {
        showDeleteConfirmation = false
    }

    fun dismissBlockUserConfirmation() {
        showBlockUserConfirmation = false
    }

    /**
     * Posts the input text as a comment, or as a reply to [replyTarget]. Unless [force] is set the
     * server may refuse a hurtful text, and the warning dialog then offers to edit it or post it
     * anyway.
     */
    private fun post(mentions: List<Mention>, force: Boolean) {
        val oid = oid ?: return
        // Spaces are trimmed from both ends, so text made only of spaces is not sent, and the
        // mention offsets below are counted in the trimmed text.
        val text = inputState.value.text.trim()
        if (text.isEmpty()) return
        // Only the first "@name" occurrence of each mention gives a link, and mentions not found
        // in the text are left out. Example: in "hi @Ann", Ann gives start 3 and length 4, the
        // name plus its "@".
        val links = mentions.mapNotNull { mention ->
            val start = text.indexOf("@" + mention.authorDisplayName)
            if (start < 0) null else MentionLink(mention.userid, mention.username, start, mention.authorDisplayName.length + 1)
        }
        // Posting disables the field and hides send; doFinally restores Idle after any outcome.
        replyState.value = CommentReplyState.Posting
        val request = manager.flap.postReply(oid, text, links, replyTarget?.comment?.id, force)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { replyState.value = CommentReplyState.Idle }
        disposables.add(request.subscribe({ result ->
            when {
                result.isSuccess -> {
                    inputState.value = TextFieldValue()
                    replyTarget = null
                    // The new comment's id, when the result holds it as a String, marks that
                    // comment for highlighting; the reload that follows brings it into the list.
                    thread.value = thread.value.copy(myCommentId = result.result?.get("id") as? String)
                    loadMoreComments()
                }
                // The text stays in the field and the mentions are held, so postToxicComment can
                // resend them with force.
                result.code == TOXIC_COMMENT_CODE -> {
                    heldMentions = mentions
                    // The server's message is preferred, with a local string as the fallback.
                    toxicCommentMessage = result.displaymessage ?: getApplication<Application>().getString(R.string.toxic_comment_message)
                    showToxicCommentWarning = true
                }
                else -> error.value = CommentaryErrorState.Error(result.failure())
            }
        }, { error.value = CommentaryErrorState.Error(it) }))
    }

    /**
     * Only entries of type "comment" are kept, and any that toValidCommentary cannot convert are
     * dropped.
     */
    private fun comments(commentary: List<flipboard.model.Commentary>?): List<Commentary> =
        commentary.orEmpty().filter { it.type == "comment" }.mapNotNull { it.toValidCommentary() }

    private fun removeComments(predicate: (Commentary) -> Boolean) {
        val comments = thread.value.comments
        val kept = comments.filterNot(predicate)
        // Example: a count of 12 with two rows removed gives 10; the count never drops below zero,
        // even when it had fallen out of step with the list.
        setCount(maxOf(0, count.value - (comments.size - kept.size)))
        thread.value = thread.value.copy(comments = kept)
    }

    /** The sheet's count is the item's too: its action bar shows it. */
    private fun setCount(value: Int) {
        count.value = value
        // setCommentCount changes the FeedItem that commentItem holds, so the count stays with
        // that item object.
        commentItem.item.setCommentCount(value)
    }

    /** Runs [request] off the main thread; a refusal or a failure becomes the error state. */
    private fun <T : FlipboardBaseResponse> call(request: Observable<T>, onEnd: () -> Unit = {}, onSuccess: (T) -> Unit) {
        // onEnd runs through doFinally after success, refusal or error; onSuccess runs on the main
        // thread, and only for a response whose isSuccess is true.
        disposables.add(
            request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { onEnd() }
                .subscribe({ result ->
                    if (result.isSuccess) onSuccess(result) else error.value = CommentaryErrorState.Error(result.failure())
                }, { error.value = CommentaryErrorState.Error(it) })
        )
    }

    override fun onCleared() {
        // clear disposes of pending requests, so no result reaches this view model after it has
        // been cleared.
        disposables.clear()
    }

    private companion object {
        /** The server's code for a comment it judges hurtful. */
        const val TOXIC_COMMENT_CODE = 1105
    }
}
