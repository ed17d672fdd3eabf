package core

import com.flipboard.data.models.Commentary

/**
 * What the commentary sheet shows in its comments tab. [myCommentId] is the id of the comment this
 * user posted last from the sheet, and [hasMoreComments] says the item holds more comments than
 * [comments].
 */
data class CommentThreadState(
    val likesSharesVisible: Boolean,
    val myCommentId: String?,
    val comments: List<Commentary>,
    val hasMoreComments: Boolean,
)

fun emptyCommentThread(): CommentThreadState = CommentThreadState(
    likesSharesVisible = false,
    myCommentId = null,
    comments = emptyList(),
    hasMoreComments = false,
)

/** The tab the commentary sheet opens on. */
enum class DisplayType { COMMENTS, LIKES, FLIPS }
