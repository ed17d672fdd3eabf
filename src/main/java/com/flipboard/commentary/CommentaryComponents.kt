/*
 * Compose pieces of the commentary sheet: headers for the item being discussed, rows for comments,
 * likes and flips, and the input bar with its mention handling. Nothing here changes sheet state
 * itself; taps leave as CommentaryAction values or as section-link and mention callbacks for the
 * caller to act on. Text that names people or magazines goes through LinkedText, which makes each
 * occurrence of a target's label clickable, with labels chosen by sectionLinkTargets. Avatars load
 * through the given Coil ImageLoader and show a plain circle until a bitmap arrives.
 */
package com.flipboard.commentary

import android.text.format.DateUtils
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import app.commentary.CommentItem
import app.commentary.FlipAttribution
import coil.ImageLoader
import coil.request.ImageRequest
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import designsystem.R
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import mention.Mention

/** Shown above the input bar while a new comment answers another; the cross cancels the reply. */
@Composable
fun ReplyingToBanner(displayText: String, onCancel: () -> Unit) {
    // The text takes the remaining width through weight, which keeps the close button at the end
    // of the highlighted row.
    Row(
        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.comment_highlight)).padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.replying_to_format, displayText),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.caption,
        )
        IconButton(onClick = onCancel) {
            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cancel))
        }
    }
}

/**
 * The comment text field and its send button, with the people the text mentions above it (a tap
 * opens their profile). A mention picked from the suggestions replaces the "@" word being typed, and
 * every change of the text is passed to [onQueryChanged]. Without an account the bar only offers
 * to log in.
 */
@Composable
fun CommentInputBar(
    replyState: CommentReplyState,
    inputState: MutableState<TextFieldValue>,
    mentions: List<Mention>,
    imageLoader: ImageLoader,
    onAction: (CommentaryAction) -> Unit,
    onQueryChanged: (String) -> Unit,
    onMentionSelected: (Mention) -> Unit,
    onSectionLinkClick: (ValidSectionLink) -> Unit,
    onLoginRequested: () -> Unit,
) {
    // The text lives in the caller's MutableState, so the mention effect below, the text field and
    // the view model that posts all read and write the same value.
    var input by inputState
    // Runs again whenever the mentions list changes. It takes the last mention whose "@name" is
    // not yet in the text, replaces the trailing "@" word with that name plus a space and moves
    // the caret to the end. Example: text "@Ann hi @Jo" with mentions Ann and John becomes "@Ann
    // hi @John ". If the text does not end in an "@" word the text stays the same, but the caret
    // still moves and onMentionSelected still runs.
    LaunchedEffect(mentions) {
        val picked = mentions.lastOrNull { !input.text.contains("@" + it.authorDisplayName) }
        if (picked != null) {
            val text = input.text.replace(Regex("@[^@\\s]*$"), "@${picked.authorDisplayName} ")
            input = TextFieldValue(text, TextRange(text.length))
            onMentionSelected(picked)
        }
    }
    // Also fires on the first composition, so the caller receives the starting text as a query
    // before any typing.
    LaunchedEffect(input.text) { onQueryChanged(input.text) }
    Column {
        // The row of mentioned people appears only while the list is non-empty, and it scrolls
        // sideways when the names overflow.
        if (mentions.isNotEmpty()) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                mentions.forEach { mention ->
                    Row(
                        modifier = Modifier.clickable(enabled = mention.sectionLink != null) {
                            mention.sectionLink?.let(onSectionLinkClick)
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(mention.avatarUrl, imageLoader)
                        Text(mention.authorDisplayName, modifier = Modifier.padding(start = 4.dp), style = MaterialTheme.typography.caption)
                    }
                }
            }
        }
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // LoginRequired replaces the whole field with a tappable hint, so an anonymous user
            // has no text to send.
            if (replyState == CommentReplyState.LoginRequired) {
                Text(
                    stringResource(R.string.comment_login_hint),
                    modifier = Modifier.weight(1f).clickable(onClick = onLoginRequested).padding(12.dp),
                    color = colorResource(R.color.comment_link_text),
                )
            } else {
                // The field is disabled while a post is in flight, so the text the view model
                // reads cannot change underneath it; it grows to five lines before scrolling.
                TextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    enabled = replyState != CommentReplyState.Posting,
                    placeholder = { Text(stringResource(R.string.comment_hint)) },
                    maxLines = 5,
                )
                // During Posting the spinner takes the send button's place, which also blocks a
                // second send.
                if (replyState == CommentReplyState.Posting) {
                    CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(24.dp))
                } else {
                    // Send passes the whole mentions list; the view model keeps only those whose
                    // "@name" appears in the text. Blank text, including spaces only, disables the
                    // button.
                    IconButton(onClick = { onAction(CommentaryAction.Post(mentions)) }, enabled = input.text.isNotBlank()) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.comment_send))
                    }
                }
            }
        }
    }
}

/**
 * The three count headers differ only in their format string; each formats count and hands the
 * result to CountHeader.
 */
@Composable
fun CommentCountHeader(count: Int) {
    CountHeader(stringResource(R.string.comment_count_format, count))
}

@Composable
fun LikesCountHeader(count: Int) {
    CountHeader(stringResource(R.string.likes_count_format, count))
}

@Composable
fun FlipsCountHeader(count: Int) {
    CountHeader(stringResource(R.string.flips_count_format, count))
}

/**
 * One comment: its author, its text (the people it mentions can be tapped) and its age. The comment
 * just posted is highlighted. With [likesSharesVisible] it offers a reply; its menu deletes the
 * user's own comment, or reports another's or blocks its author.
 */
@Composable
fun CommentRow(
    comment: Commentary,
    myCommentId: String?,
    likesSharesVisible: Boolean,
    onAction: (CommentaryAction) -> Unit,
    onMentionClick: (Mention) -> Unit,
) {
    // A comment counts as the user's own when it is the one just posted, or when its author id is
    // non-null and equals the current user's id; a null author id never matches. This decides
    // which menu entries appear below.
    val isMine = comment.id == myCommentId || (comment.userid != null && comment.userid == FlipboardManager.instance.user.uid)
    var menuOpen by remember { mutableStateOf(false) }
    // Only the comment whose id equals myCommentId gets the highlight colour; the user's other
    // comments stay transparent.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (comment.id == myCommentId) colorResource(R.color.comment_highlight) else Color.Transparent)
            .padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(comment.authorDisplayName.orEmpty(), fontWeight = FontWeight.Bold)
            // Each section link that has a name becomes a tappable target reporting a Mention
            // built from that name; links without a name are dropped.
            LinkedText(
                comment.text.orEmpty(),
                comment.sectionLinks.orEmpty().mapNotNull { link -> link.name?.let { name -> name to { onMentionClick(Mention(name)) } } },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // dateCreated is in seconds and DateUtils expects milliseconds, hence the factor:
                // a value of 60 becomes 60000 ms before being shown as a relative span.
                Text(
                    DateUtils.getRelativeTimeSpanString(comment.dateCreated * 1000).toString(),
                    style = MaterialTheme.typography.caption,
                    color = colorResource(R.color.comment_secondary_text),
                )
                // The reply button shows only when likesSharesVisible is set, which the view model
                // takes from the item's canComment flag.
                if (likesSharesVisible) {
                    TextButton(onClick = { onAction(CommentaryAction.Reply(comment)) }) {
                        Text(stringResource(R.string.comment_reply))
                    }
                }
            }
        }
        Box {
            IconButton(onClick = { menuOpen = true }) {
                Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.comment_more))
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Own comments can only be deleted; other people's comments can be reported or
                // have their author blocked, but never deleted.
                val actions = if (isMine) {
                    listOf(R.string.delete to CommentaryAction.Delete(comment))
                } else {
                    listOf(R.string.report to CommentaryAction.Report(comment), R.string.block_user to CommentaryAction.BlockUser(comment))
                }
                // Each entry closes the menu before dispatching its action.
                actions.forEach { (label, action) ->
                    DropdownMenuItem(onClick = {
                        menuOpen = false
                        onAction(action)
                    }) {
                        Text(stringResource(label))
                    }
                }
            }
        }
    }
}

/** A person who liked the item; a tap opens their profile. Mastodon items are favourited. */
@Composable
fun LikeRow(like: Commentary, commentItem: CommentItem, onSectionLinkClick: (ValidSectionLink) -> Unit) {
    // Only the first section link is treated as the liker's profile; without one, the row is not
    // tappable.
    val profile = like.sectionLinks?.firstOrNull()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = profile != null) { profile?.let(onSectionLinkClick) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(like.authorDisplayName.orEmpty(), fontWeight = FontWeight.Bold)
        // The item's source flag picks between the favorited_this and liked_this strings.
        Text(
            stringResource(if (commentItem.item.isFromMastodon) R.string.favorited_this else R.string.liked_this),
            modifier = Modifier.padding(start = 4.dp),
            color = colorResource(R.color.comment_secondary_text),
        )
    }
}

/** A person who flipped the item, and the magazine they flipped it into; each can be tapped. */
@Composable
fun FlipRow(flip: Commentary, onSectionLinkClick: (ValidSectionLink) -> Unit) {
    // The magazine is the title of the first magazine-type link. All of the flip's links are
    // passed on as targets, so both the flipper's name and the magazine title can become links.
    FlipLine(flip.authorDisplayName.orEmpty(), flip.sectionLinks.orEmpty().firstOrNull { it.feedType == "magazine" }?.title, flip.sectionLinks.orEmpty(), onSectionLinkClick)
}

/** The status the comments are about: its author and its text, cut to a few lines unless [showFullCaption]. */
@Composable
fun StatusContextHeader(commentItem: CommentItem, showFullCaption: Boolean, onSectionLinkClick: (ValidSectionLink) -> Unit) {
    val item = commentItem.item
    // The author name is tappable only when the author link converts to a valid section link.
    val author = item.authorSectionLink?.toValidSectionLink()
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text(
            item.authorDisplayName.orEmpty(),
            modifier = Modifier.clickable(enabled = author != null) { author?.let(onSectionLinkClick) },
            fontWeight = FontWeight.Bold,
        )
        // The caption is cut to CAPTION_LINES with an ellipsis unless showFullCaption is set;
        // Int.MAX_VALUE means no limit.
        LinkedText(
            item.text.orEmpty(),
            sectionLinkTargets(item.sectionLinks?.mapNotNull { it.toValidSectionLink() }, onSectionLinkClick),
            if (showFullCaption) Int.MAX_VALUE else CAPTION_LINES,
        )
    }
}

/** The article the comments are about: its title and publisher. */
@Composable
fun ContextItemHeader(commentItem: CommentItem) {
    val item = commentItem.item
    Surface(modifier = Modifier.fillMaxWidth(), elevation = 2.dp) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Falls back to the stripped excerpt when there is no stripped title, and to empty
            // text when neither exists; at most two lines are shown.
            Text(
                item.strippedTitle ?: item.strippedExcerptText.orEmpty(),
                style = MaterialTheme.typography.subtitle1,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // When there is no publisher name the line is left out entirely rather than shown
            // blank.
            item.publisherDisplayName()?.let {
                Text(it, style = MaterialTheme.typography.caption, color = colorResource(R.color.comment_secondary_text))
            }
        }
    }
}

/**
 * Who flipped the item into which magazine, and their caption, unless the caption only repeats the
 * item's title.
 */
@Composable
fun FlipAttributionHeader(
    flipDetails: FlipAttribution,
    commentItem: CommentItem,
    showFullCaption: Boolean,
    onSectionLinkClick: (ValidSectionLink) -> Unit,
) {
    val links = flipDetails.sectionLinks.orEmpty()
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        // The magazine title is the one CommentItem.forItem took from the flip's first magazine
        // link.
        FlipLine(flipDetails.authorDisplayName.orEmpty(), flipDetails.targetMagazineTitle, links, onSectionLinkClick)
        val caption = flipDetails.captionText
        // The caption is skipped when it is null, blank or equal to the item's title, so a flip
        // that only repeats the headline adds no duplicate text.
        if (!caption.isNullOrBlank() && caption != commentItem.item.title) {
            Box(modifier = Modifier.padding(horizontal = 16.dp)) {
                LinkedText(caption, sectionLinkTargets(links, onSectionLinkClick), if (showFullCaption) Int.MAX_VALUE else CAPTION_LINES)
            }
        }
    }
}

/** A person to mention, for the "@" being typed. */
@Composable
fun MentionSuggestionRow(mention: Mention, imageLoader: ImageLoader, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(mention.avatarUrl, imageLoader)
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(mention.authorDisplayName, fontWeight = FontWeight.Bold)
            // The "@username" line appears only when the mention has a username.
            mention.username?.let {
                Text("@$it", style = MaterialTheme.typography.caption, color = colorResource(R.color.comment_secondary_text))
            }
        }
    }
}

/**
 * The line limit for collapsed captions in StatusContextHeader and FlipAttributionHeader.
 */
private const val CAPTION_LINES = 4

@Composable
private fun CountHeader(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        style = MaterialTheme.typography.subtitle2,
    )
}

/** "Name flipped into Magazine" (or "flipped this" without a magazine); the linked names open their sections. */
@Composable
private fun FlipLine(name: String, magazine: String?, links: List<ValidSectionLink>, onSectionLinkClick: (ValidSectionLink) -> Unit) {
    // With a magazine, its title is placed into the format string; without one, the plain
    // flipped-this string is used. Name and action are joined into one string, so the link targets
    // can match both the name and the magazine title inside it.
    val action = magazine?.let { stringResource(R.string.flipped_into_format, it) } ?: stringResource(R.string.flipped_this)
    Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        LinkedText("$name $action", sectionLinkTargets(links, onSectionLinkClick))
    }
}

/**
 * Chooses the text each link is matched by: profile links by their name only, other links by their
 * title, falling back to their name. Links with no label are dropped and never become clickable.
 */
private fun sectionLinkTargets(
    links: List<ValidSectionLink>?,
    onSectionLinkClick: (ValidSectionLink) -> Unit,
): List<Pair<String, () -> Unit>> =
    links.orEmpty().mapNotNull { link ->
        val label = if (link.feedType == "profile") link.name else link.title ?: link.name
        label?.let { it to { onSectionLinkClick(link) } }
    }

/** [text] with each place it names one of [targets] drawn as a link that runs that target's action. */
@Composable
private fun LinkedText(text: String, targets: List<Pair<String, () -> Unit>>, maxLines: Int = Int.MAX_VALUE) {
    val linkStyles = TextLinkStyles(SpanStyle(color = colorResource(R.color.comment_link_text)))
    // Every non-overlapping occurrence of each label becomes a link. Example: text "Ann met Ann"
    // with target "Ann" gets links over 0–3 and 8–11. Empty labels are filtered out first, because
    // indexOf finds an empty string at the start position itself and the loop would never advance.
    val annotated = buildAnnotatedString {
        append(text)
        targets.filter { it.first.isNotEmpty() }.forEach { (name, onClick) ->
            var start = text.indexOf(name)
            while (start >= 0) {
                addLink(LinkAnnotation.Clickable(name, linkStyles) { onClick() }, start, start + name.length)
                // The search resumes after the end of the current match, so a label never matches
                // inside its own previous occurrence.
                start = text.indexOf(name, start + name.length)
            }
        }
    }
    // An ellipsis marks text cut off by maxLines; the default of Int.MAX_VALUE leaves the text
    // whole.
    Text(annotated, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
}

/** A round picture loaded with [imageLoader]; a plain circle until it arrives or without [url]. */
@Composable
private fun Avatar(url: String?, imageLoader: ImageLoader) {
    val context = LocalContext.current
    // remember keyed on url resets the image to null when the url changes, so one person's picture
    // is never shown for another.
    var image by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // The load restarts when url changes, cancelling the previous one. A failed or empty result
    // leaves image null, so the circle stays plain.
    LaunchedEffect(url) {
        if (url != null) {
            image = imageLoader.execute(ImageRequest.Builder(context).data(url).build()).drawable?.toBitmap()?.asImageBitmap()
        }
    }
    // The image and the placeholder share this size, clip and background, so both have the same
    // size and shape.
    val modifier = Modifier.size(32.dp).clip(CircleShape).background(colorResource(R.color.avatar_background))
    val loaded = image
    if (loaded != null) {
        Image(loaded, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    } else {
        Box(modifier = modifier)
    }
}
