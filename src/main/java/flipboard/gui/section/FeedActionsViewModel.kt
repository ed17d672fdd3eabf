package flipboard.gui.section

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import com.flipboard.data.models.ValidSectionLink
import core.DisplayType
import extensions.ioSafe
import flipboard.activities.CommentsActivity
import flipboard.activities.ShareActivity
import flipboard.service.FlipboardManager
import flipboard.social.IntentShareActivity
import rx.ObserverAdapter

/**
 * What a user does with an item or a section of a feed: like, comment, flip, share, boost, the item
 * menu and the links in captions. Shared by the views of one activity.
 */
class FeedActionsViewModel : ViewModel() {

    /** Shares what the entry holds: an item or a section. */
    fun doAction(args: SectionNavArgs, entry: ListEntry) {
        share(args, when (entry) {
            is ListEntry.FeedItemEntry -> ItemTarget.FeedItemTarget(entry.item)
            is ListEntry.SectionEntry -> ItemTarget.SectionTarget(entry.section)
        })
    }

    /** Opens the system share sheet on the target's title and link. */
    fun share(args: SectionNavArgs, target: ItemTarget) {
        val activity = args.flipboardActivity
        val intent = when (target) {
            is ItemTarget.FeedItemTarget -> IntentShareActivity.createIntent(activity, target.feedItem.strippedTitle, target.feedItem.sourceURL.orEmpty())
            is ItemTarget.SectionTarget -> IntentShareActivity.createIntent(activity, target.section.title, target.section.meta.sourceURL ?: target.section.remoteId)
            is ItemTarget.UrlTarget -> IntentShareActivity.createIntent(activity, null, target.url)
        }
        activity.startActivity(intent)
    }

    /** Flips the entry's item: the composer posts its link into a magazine the user picks; a posted flip counts on the item. */
    fun star(args: SectionNavArgs, entry: ListEntry) {
        val item = (entry as? ListEntry.FeedItemEntry)?.item ?: return
        args.flipboardActivity.startActivityForResult(ShareActivity.createIntent(args.flipboardActivity, item.sourceURL, null), REQUEST_FLIP) { resultCode, _ ->
            if (resultCode == Activity.RESULT_OK) item.addFlip()
        }
    }

    /** Likes the item or takes the like back at once; a failed request puts the old state back. */
    fun toggleLike(args: SectionNavArgs, holder: ItemViewHolder) {
        val item = when (holder) {
            is ItemViewHolder.FeedItemViewHolder -> holder.item
        }
        val liked = !item.isLiked
        item.isLiked = liked
        val flap = FlipboardManager.instance.flap
        (if (liked) flap.likeItem(item.socialActivityId) else flap.unlike(item.socialActivityId))
            .ioSafe()
            .doOnError { item.isLiked = !liked }
            .subscribe(ObserverAdapter())
    }

    /** Boosts the item on Mastodon by posting its link there. */
    fun performMastodonAction(args: SectionNavArgs, wrapper: FeedItemWrapper) {
        FlipboardManager.instance.flap.composePost("", "mastodon", wrapper.item.sourceURL, null, null, null)
            .ioSafe()
            .subscribe(ObserverAdapter())
    }

    /** Opens the item's comments; with the comment box in view the sheet shows the whole caption. */
    fun showItemDetails(args: SectionNavArgs, options: ItemDisplayOptions.FeedItemDisplayOptions) {
        CommentsActivity.show(args.flipboardActivity, options.item, args.navFrom, options.isCommentBoxVisible, DisplayType.COMMENTS)
    }

    fun openSectionLink(context: Context, link: ValidSectionLink, navFrom: String) {
        SectionNavigator.forLink(link).start(context, navFrom)
    }

    /** The bar's buttons; a long press on like lists who liked the item. */
    fun createCoreActionClickListener(
        navArgs: () -> SectionNavArgs,
        viewHolder: () -> ItemViewHolder,
        displayOptions: () -> ItemDisplayOptions.FeedItemDisplayOptions,
        target: () -> ItemTarget,
        entry: () -> ListEntry,
        wrapper: () -> FeedItemWrapper,
    ): (CoreActionType, Boolean) -> Unit = { type, isLongClick ->
        when (type) {
            CoreActionType.LIKE -> if (isLongClick) {
                val args = navArgs()
                CommentsActivity.show(args.flipboardActivity, displayOptions().item, args.navFrom, false, DisplayType.LIKES)
            } else {
                toggleLike(navArgs(), viewHolder())
            }
            CoreActionType.COMMENT -> showItemDetails(navArgs(), displayOptions())
            CoreActionType.FLIP -> star(navArgs(), entry())
            CoreActionType.SHARE -> share(navArgs(), target())
            CoreActionType.MASTODON_BOOST -> performMastodonAction(navArgs(), wrapper())
        }
    }

    /**
     * The item's overflow menu from its action bar. It offers like and flip when the section hides
     * them from the bar, and share when the bar shows a boost in its place ([ItemLayout.hidden]).
     */
    fun showItemMenu(args: SectionNavArgs, layout: ItemLayout.FeedItemLayout) {
        val section = args.section ?: return
        val socialHidden = section.hidesSocialActions()
        FeedItemMenus.showOverflowMenu(
            args.flipboardActivity, layout.primaryView, layout.item, section, layout.secondaryView, layout.tertiaryView, layout.span,
            socialHidden, layout.hidden, socialHidden, false, false, args.filter,
        )
    }

    private companion object {
        const val REQUEST_FLIP = 20037
    }
}
