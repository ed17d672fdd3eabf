/*
 * Shows the action row under a feed item: the like, comment, flip and share states, the more
 * button, an attribution row and a linkified caption. bind stores the item and section and chooses
 * whether actions go to Mastodon or Flipboard. It also sets each action's enabled and visible
 * state, fills the attribution and caption, and connects the click listeners to a
 * FeedActionsViewModel owned by the host activity. Counts come from bindCommentaryCounts, which
 * bind calls and which an item observer calls while the view is attached. That observer is only
 * registered when bind has already set showActionBarCommentary, so bind must run before
 * attachment. onMeasure decides from the measured width whether the caption shows, and setInverted
 * restyles the children for dark backgrounds.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelLazy
import app.R
import com.flipboard.data.models.ValidSectionLink
import extensions.getColorCompat
import extensions.getThemeColor
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import social.SocialService
import util.applyInvertedTint
import util.asFlipboardActivity
import util.linkify

class ItemActionBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * The view model is taken from the host activity's ViewModelStore, so every ItemActionBar in
     * that activity gets the same FeedActionsViewModel instance; asFlipboardActivity() itself is
     * evaluated while the view is constructed.
     */
    private val feedActionsViewModel: FeedActionsViewModel by asFlipboardActivity().let { activity ->
        ViewModelLazy(
            viewModelClass = FeedActionsViewModel::class,
            storeProducer = { activity.viewModelStore },
            factoryProducer = { activity.defaultViewModelProviderFactory },
            extrasProducer = { activity.defaultViewModelCreationExtras }
        )
    }

    init {
        // The layout is inflated into this view so the child ids bound below exist among its
        // descendants.
        LayoutInflater.from(getContext()).inflate(R.layout.item_action_bar, this)
        orientation = VERTICAL
        setBackgroundResource(R.drawable.item_action_bar_background)
    }

    private val coreActionsBar by bindView<CoreActionsBar>(R.id.action_bar)
    private val moreButton by bindView<FLChameleonImageView>(R.id.more_button)
    val attribution by bindView<ItemActionBarAttribution>(R.id.item_action_bar_attribution)
    private val captionView by bindView<FLTextView>(R.id.caption_view)
    val commentBoxDecorationView by bindView<CommentBoxDecorationView>(R.id.comment_box_decoration_view)

    var item: FeedItem? = null

    var section: Section? = null

    private var inverted = false
    /**
     * Looked up by the item's social service name, or "flipboard" when the item has none.
     */
    private var configService: ConfigService? = null // Set in bind
    /**
     * bind sets this to true when the item has a social activity id or belongs to the flipboard
     * service; it controls both count binding and observer registration.
     */
    private var showActionBarCommentary: Boolean = false

    var showCommentBoxDecoration: Boolean = false
        set(showCommentBoxDecoration) {
            field = showCommentBoxDecoration
            commentBoxDecorationView.visibility = if (showCommentBoxDecoration) View.VISIBLE else View.GONE
        }

    // Refreshes the like, comment and flip counts when the item changes
    private val itemObserver = object : RefreshViewCallback {
        override fun refreshDataInView() {
            // The current item is read when the callback fires, so after a rebind the counts of
            // the newly stored item are refreshed.
            item?.let { item ->
                bindCommentaryCounts(item)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (showActionBarCommentary) {
            // Counts are rebound as soon as the observer is added, because the item may have
            // changed while this view was detached.
            item?.let { item ->
                item.addObserver(itemObserver)
                bindCommentaryCounts(item)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (showActionBarCommentary) {
            // This mirrors the attach check, so the item stops calling this view once it is off
            // screen.
            item?.removeObserver(itemObserver)
        }
    }

    override fun onMeasure(widthSpecification: Int, heightSpecification: Int) {
        var showCommentBoxDecoration = false
        // The caption and its comment box decoration are only shown when the measured width
        // is above 300dp and there is caption text.
        val widthSize = MeasureSpec.getSize(widthSpecification)
        // For example, at a density of 2.0, 300dp is 600px: a 601px width with caption text shows
        // the caption, while exactly 600px hides it.
        val sixWideCellsInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, resources.displayMetrics)
        if (widthSize > sixWideCellsInPixels) {
            if (captionView.text.isNotEmpty()) {
                showCommentBoxDecoration = true
            }
        }
        captionView.visibility = if (showCommentBoxDecoration) View.VISIBLE else GONE
        // This goes through the property setter, so the decoration view is shown or hidden before
        // super.onMeasure measures the children with their final visibility.
        this.showCommentBoxDecoration = showCommentBoxDecoration
        super.onMeasure(widthSpecification, heightSpecification)
    }

    fun setInverted(inverted: Boolean) {
        // When the value is unchanged, the method skips re-resolving colours and restyling the
        // children.
        if (inverted != this.inverted) {
            this.inverted = inverted
            applyInvertedStyle()
            val captionTextColor = if (inverted) {
                context.getColorCompat(R.color.caption_text_inverted)
            } else {
                context.getThemeColor(R.attr.item_action_bar_caption_text)
            }
            attribution.setInverted(this.inverted)
            captionView.setTextColor(captionTextColor)
            captionView.setUseCapsSpace(inverted)
            commentBoxDecorationView.setInverted(inverted)
        }
    }

    /**
     * Both setInverted and bind call this, so a rebind reapplies the current inverted state to the
     * core actions and the more button.
     */
    private fun applyInvertedStyle() {
        coreActionsBar.setBackgroundAlwaysDark(inverted)
        applyInvertedTint(moreButton, inverted, false)
    }

    fun setCaption(caption: FeedItem?, charSequence: CharSequence?) {

        // retweet text is not shown as a caption
        var newCharSequence = charSequence

        if (caption != null && caption.isRetweetText()) {
            newCharSequence = null
        }

        captionView.text = newCharSequence
        // The next measure pass recomputes this flag from the caption view's actual text and the
        // available width.
        showCommentBoxDecoration = charSequence != null
        val section = section
        // The caption is clickable only when the item, section and text are all present; otherwise
        // the listener is cleared so a reused view cannot open a previous item's details.
        if (caption != null && section != null && charSequence != null) {
            captionView.setOnClickListener {
                feedActionsViewModel.showItemDetails(
                    SectionNavArgs(asFlipboardActivity(), section, "layout_item"),
                    ItemDisplayOptions.FeedItemDisplayOptions(caption, isCommentBoxVisible = true)
                )
            }
        } else {
            captionView.setOnClickListener(null)
        }
    }

    fun bind(section: Section, item: FeedItem, itemView: View) {
        this.item = item
        this.section = section
        val serviceKey = item.socialServiceName() ?: "flipboard"

        configService = FlipboardManager.instance.getConfigService(serviceKey)

        coreActionsBar.apply {
            // Actions go to Mastodon only for a Mastodon item with a logged-in Mastodon user; for
            // example, a Mastodon item seen by a logged-out user gets FLIPBOARD.
            coreActionStates.state =
                if (item.isFromMastodon() && FlipboardManager.instance.user.isLoggedIn("mastodon"))
                    ActionServiceType.MASTODON
                else ActionServiceType.FLIPBOARD

            coreActionStates.apply {
                likeState.apply {
                    isEnabled = (item.isLikeable() && (!FlipboardManager.instance.user.shouldHideLikeButton()))
                    isVisible = !section.hidesSocialActions()
                }
                // Commenting is enabled for every item, whatever its type or section.
                commentState.isEnabled = true
                flipState.apply {
                    isEnabled = item.canShareLink
                    isVisible = !section.hidesSocialActions()
                }
                shareState.isEnabled = item.canShareUrl()
            }

            applyInvertedStyle()
        }

        showActionBarCommentary = (item.socialActivityId != null || item.service == SocialService.flipboard.name)
        // Only this flag decides whether counts are filled here and whether onAttachedToWindow
        // registers the observer.
        if (showActionBarCommentary) {
            bindCommentaryCounts(item)
        }

        var text: CharSequence? = null
        var attributionItem: FeedItem? = null

        // Items with their own attribution and status items show the attribution row; any other
        // item uses INVISIBLE, which keeps the row's space, unlike GONE.
        when {
            item.hasItemActionBarAttribution() -> {
                attribution.visibility = View.VISIBLE
                val replies = attribution.bindAttribution(section, item)

                // If the item is an image and the attribution text is the same as the item title, hide the caption
                attributionItem =
                    when {
                        // For example, an image titled "Sunset" whose attribution item's text is
                        // also "Sunset" gets null, so no caption is shown.
                        item.isImage() && item.title == replies?.text -> null
                        else -> replies
                    }
            }
            item.isStatus() -> {
                attribution.visibility = View.VISIBLE
                attributionItem = attribution.bindStatusAttribution(section, item)
                // If this *is* the attribution item, don't try to use it to show itself.
                if (item === attributionItem) {
                    attributionItem = null
                }
            }
            else -> {
                attribution.visibility = View.INVISIBLE
            }
        }

        // When there is no attribution item or it has no text, text stays null and setCaption
        // clears the caption.
        if (attributionItem != null) {
            attributionItem.text?.let {
                var sectionLinks: List<ValidSectionLink>? = null
                attributionItem.sectionLinks?.let { links ->
                    sectionLinks = links.mapNotNull { it.toValidSectionLink() }
                }

                val captionTextColor = context.getColorCompat(R.color.flip_card_contrast_text)

                // Each link click is passed to the view model with the source string "layout".
                text = linkify(it, sectionLinks, captionTextColor, onClick = {
                    feedActionsViewModel.openSectionLink(context, it, "layout")
                })
            }
        }

        setCaption(attributionItem, text)
        // Each lambda captures this bind's item, section and itemView, so a later bind installs a
        // new listener instead of changing this one.
        coreActionsBar.setOnCoreActionClick(
            feedActionsViewModel.createCoreActionClickListener(
                { SectionNavArgs(asFlipboardActivity(), section, "layout") },
                { ItemViewHolder.FeedItemViewHolder(item, itemView) },
                { ItemDisplayOptions.FeedItemDisplayOptions(item, isCommentBoxVisible = item.isStatus()) },
                { ItemTarget.FeedItemTarget(item, itemView, item.topicName) },
                { ListEntry.FeedItemEntry(item) },
                { FeedItemWrapper(item) }
            )
        )

        moreButton.setOnClickListener {
            feedActionsViewModel.showItemMenu(
                SectionNavArgs(asFlipboardActivity(), section, "layout"),
                ItemLayout.FeedItemLayout(
                    item = item,
                    anchorView = it,
                    hidden = coreActionsBar.coreActionStates.state == ActionServiceType.MASTODON
                )
            )
        }
    }

    /**
     * bind and the item observer both call this; a null section is treated as one that does not
     * hide social actions when the like and share counts are computed.
     */
    fun bindCommentaryCounts(item: FeedItem) {
        coreActionsBar.apply {
            coreActionStates.apply {
                val commentary = item.commentary
                commentary.let { comments ->
                    likeState.apply {
                        count = comments.likeCount(section?.hidesSocialActions() == true)
                        isActive = item.isLiked
                    }
                    commentState.count = comments.commentCount()
                    flipState.count = comments.shareCount(section?.hidesSocialActions() == true)
                }
            }
        }
    }
}
