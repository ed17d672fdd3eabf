package com.flipboard.commentary

import com.flipboard.data.models.Commentary
import mention.Mention

/** Error state of the commentary calls: [None], or the [Error] the sheet shows once in a toast. */
sealed class CommentaryErrorState {
    object None : CommentaryErrorState()
    data class Error(val error: Throwable) : CommentaryErrorState()
}

/** State of the comment input bar. */
sealed class CommentReplyState {
    object Idle : CommentReplyState()
    object Posting : CommentReplyState()
    /** The user has no account yet: a tap on the bar asks to log in. */
    object LoginRequired : CommentReplyState()
}

/** What a tap in the input bar or on a comment asks for. */
sealed class CommentaryAction {
    /** Posts the input text, naming [mentions]. */
    data class Post(val mentions: List<Mention>) : CommentaryAction()
    data class Reply(val comment: Commentary) : CommentaryAction()
    data class Delete(val comment: Commentary) : CommentaryAction()
    data class Report(val comment: Commentary) : CommentaryAction()
    data class BlockUser(val comment: Commentary) : CommentaryAction()
}

/** The comment a new comment answers; [displayText] names its author. */
class ReplyTarget(val comment: Commentary, val displayText: String?)
