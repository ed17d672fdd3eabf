/*
 * Draws a row of social action buttons (like, comment, flip, then share or boost) whose icons,
 * labels and long-press support come from fixed CountLabelSpec values. CoreActionsBar picks the
 * spec set from the service type in SocialActionsState. Each CoreActionButton then reads its own
 * CoreActionItemState for visibility, enabled and active state, and count. Taps and long presses
 * go back through the single onAction callback as the action type plus a flag that is true only
 * for a long press.
 */
package flipboard.gui.section

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import resources.R
import theme.R as ThemeR
import typography.fontSizeSp
import util.NumberFormats

/**
 * Like shows its active drawable untinted while active and allows a long press.
 */
private val likeAction = CountLabelSpec(
    type = CoreActionType.LIKE,
    textResId = R.string.like,
    iconResId = R.drawable.ic_like,
    supportsLongClick = true,
    onIconResId = R.drawable.ic_like_active,
    tintWhenActive = false,
    hasActiveState = true,
)

/**
 * Behaves the same as likeAction but with Mastodon wording and icons, chosen when the service type
 * is MASTODON.
 */
private val mastodonLikeAction = CountLabelSpec(
    type = CoreActionType.LIKE,
    textResId = R.string.mastodon_like,
    iconResId = R.drawable.ic_mastodon_like,
    supportsLongClick = true,
    onIconResId = R.drawable.ic_mastodon_like_active,
    tintWhenActive = false,
    hasActiveState = true,
)

private val commentAction = CountLabelSpec(
    type = CoreActionType.COMMENT,
    textResId = R.string.comment,
    iconResId = R.drawable.ic_comment,
)

private val flipAction = CountLabelSpec(
    type = CoreActionType.FLIP,
    textResId = R.string.flip,
    iconResId = R.drawable.ic_flip,
    hasActiveState = true,
)

/**
 * Share never shows a count text, whatever count its item state holds.
 */
private val shareAction = CountLabelSpec(
    type = CoreActionType.SHARE,
    textResId = R.string.share,
    iconResId = R.drawable.ic_share,
    countDisplay = CountLabelSpec.CountDisplay.ALWAYS_GONE,
)

private val mastodonBoostAction = CountLabelSpec(
    type = CoreActionType.MASTODON_BOOST,
    textResId = R.string.mastodon_boost,
    iconResId = R.drawable.ic_mastodon_boost,
    countDisplay = CountLabelSpec.CountDisplay.ALWAYS_GONE,
)

@Composable
fun CoreActionsBar(
    coreActionStates: SocialActionsState,
    isLiked: Boolean = false,
    isFlipped: Boolean = false,
    onAction: ((CoreActionType, Boolean) -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoreActionButton(
            spec = if (coreActionStates.state == ActionServiceType.MASTODON) mastodonLikeAction else likeAction,
            item = coreActionStates.likeState,
            isActivated = isFlipped,
            onAction = onAction,
        )
        CoreActionButton(
            spec = commentAction,
            item = coreActionStates.commentState,
            isActivated = isFlipped,
            onAction = onAction,
        )
        // The weighted spacer takes all leftover width, so like and comment sit at the start and
        // the last two buttons at the far end.
        Spacer(Modifier.weight(1f))
        CoreActionButton(
            spec = flipAction,
            item = coreActionStates.flipState,
            isActivated = isFlipped,
            onAction = onAction,
        )
        // Only one of boost or share is drawn, chosen by the same service check as the like spec,
        // so the bar keeps four button slots.
        if (coreActionStates.state == ActionServiceType.MASTODON) {
            CoreActionButton(
                spec = mastodonBoostAction,
                item = coreActionStates.mastodonBoostState,
                isActivated = isFlipped,
                onAction = onAction,
            )
        } else {
            CoreActionButton(
                spec = shareAction,
                item = coreActionStates.shareState,
                isActivated = isFlipped,
                onAction = onAction,
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CoreActionButton(
    spec: CountLabelSpec,
    item: CoreActionItemState,
    isActivated: Boolean,
    onAction: ((CoreActionType, Boolean) -> Unit)? = null,
) {
    // A hidden item emits nothing, so it takes no space and the other buttons close up.
    if (!item.isVisible) return
    val count = item.count
    // A zero count keeps its place in the layout but is not shown
    val isCountHidden = spec.countDisplay == CountLabelSpec.CountDisplay.INVISIBLE_IF_ZERO && count == 0
    val clippedModifier = Modifier.clip(RoundedCornerShape(4.dp))
    // A long press is wired only when the spec, the item and a visible count all allow it. For
    // example, a like with count 0 under INVISIBLE_IF_ZERO gets only a plain tap. In both branches
    // a disabled item ignores input.
    val clickModifier = if (spec.supportsLongClick && item.isLongClickEnabled && !isCountHidden) {
        clippedModifier.combinedClickable(
            enabled = item.isEnabled,
            onLongClick = { onAction?.invoke(spec.type, true) },
            onClick = { onAction?.invoke(spec.type, false) },
        )
    } else {
        clippedModifier.clickable(enabled = item.isEnabled) {
            onAction?.invoke(spec.type, false)
        }
    }
    // The alpha comes after the click and clip modifiers, so a disabled button's whole padded row
    // is drawn at half opacity.
    Row(
        modifier = clickModifier
            .alpha(if (item.isEnabled) 1.0f else 0.5f)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The active look needs both the spec to support it and the item to report it. Otherwise
        // the plain icon is used.
        val showActive = spec.hasActiveState && item.isActive
        // isActivated switches both the icon tint and the count text to the alternate theme color.
        val colorResId = if (isActivated) ThemeR.color.core_action_alternate else ThemeR.color.core_action
        // When the button is shown active and tintWhenActive is false, Color.Unspecified leaves
        // the active drawable in its own colors.
        Icon(
            painter = painterResource(if (showActive) spec.onIconResId else spec.iconResId),
            contentDescription = stringResource(spec.textResId),
            tint = if (showActive && !spec.tintWhenActive) Color.Unspecified else colorResource(colorResId),
        )
        // ALWAYS_GONE leaves the text out entirely. A hidden zero count keeps its slot at zero
        // alpha instead.
        if (spec.countDisplay != CountLabelSpec.CountDisplay.ALWAYS_GONE) {
            // The fixed 48dp width keeps the buttons from shifting as counts change length.
            Text(
                text = NumberFormats.formatCount(count),
                modifier = Modifier
                    .width(48.dp)
                    .padding(start = 8.dp)
                    .alpha(if (isCountHidden) 0.0f else if (!item.isEnabled) 0.5f else 1.0f),
                color = colorResource(colorResId),
                fontSize = fontSizeSp(12),
            )
        }
    }
}
