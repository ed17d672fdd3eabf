/*
 * A section header that stacks an optional large avatar, the title, an author row and a
 * description down the start side, with an options button and a follow button at the top end. Its
 * own measure and layout keep the stacked views narrower than the space the two buttons take. They
 * also place the follow button centered beside the options button or, when options is gone, at the
 * top with padding as its margin. Callers set text, avatar mode and follow state, and options
 * clicks go to onOptionsClick.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.setMargins
import app.R
import flipboard.gui.FollowButton
import flipboard.gui.SectionLayoutBase
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import extensions.UiUtils

internal class SectionContentGuideHeaderView(
        context: Context,
        attrs: AttributeSet,
) : SectionLayoutBase(context, attrs) {
    /**
     * Used as the top and bottom padding and as the follow button's margin on every side when
     * options is hidden.
     */
    private val padding = context.resources.getDimensionPixelSize(R.dimen.section_content_guide_header_padding)

    // The layout has to be inflated before the child views below are looked up.
    init {
        LayoutInflater.from(context).inflate(R.layout.section_content_guide_header, this)
        setPadding(0, padding, 0, padding)
    }

    private val optionsView: View = findViewById(R.id.section_content_guide_header_options)
    private val followButton: FollowButton = findViewById(R.id.section_content_guide_header_follow)
    private val sectionAvatar: ImageView = findViewById(R.id.section_content_guide_header_section_avatar)
    private val title: TextView = findViewById(R.id.section_content_guide_header_title)
    private val authorRow: View = findViewById(R.id.section_content_guide_header_author_row)
    private val authorAvatar: ImageView = findViewById(R.id.section_content_guide_header_author_avatar)
    private val authorName: TextView = findViewById(R.id.section_content_guide_header_author_name)
    private val description: TextView = findViewById(R.id.section_content_guide_header_description)

    private var avatarDisplayType: AvatarDisplayType = AvatarDisplayType.SMALL_INLINE
    /**
     * The default does nothing; the owner replaces it to handle options clicks.
     */
    var onOptionsClick: (View) -> Unit = { }

    /**
     * This block must come after the child lookups above, since property initializers and init
     * blocks run in the order they appear.
     */
    init {
        optionsView.setOnClickListener { handleOptionsClick(it) }
    }

    private fun handleOptionsClick(view: View) {
        onOptionsClick(view)
    }

    /**
     * Children are placed relative to this view's own box, so l, t, r and b become widths measured
     * from zero.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = paddingTop
        var bottom = b - t - paddingBottom
        val layoutLeft = paddingLeft
        val layoutRight = r - l - paddingRight
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // optionsView
        var offset = if (isRtl) layoutLeft else layoutRight
        // Options starts at the end edge: the right in left-to-right, the left in right-to-left.
        // Offset then moves by the amount layoutHorizontal returns, so the follow button is laid
        // out next to it.
        val glancesWidth = SectionLayoutBase.layoutHorizontal(optionsView, offset, top, bottom, Gravity.TOP, isRtl)
        offset += glancesWidth

        // followButton
        when (optionsView.visibility) {
            // With options shown, the follow button is centered between the options button's top
            // and bottom; otherwise it is aligned to the top of the whole padded height.
            View.VISIBLE -> SectionLayoutBase.layoutHorizontal(followButton, offset, optionsView.top, optionsView.bottom, Gravity.CENTER_VERTICAL, isRtl)
            else -> SectionLayoutBase.layoutHorizontal(followButton, offset, top, bottom, Gravity.TOP, isRtl)
        }

        // sectionAvatar
        bottom = top + SectionLayoutBase.layoutVertical(sectionAvatar, top, layoutLeft, layoutRight, Gravity.START)
        // sectionTitle
        top = bottom
        // Each stacked view starts where the previous one ended, and the height layoutVertical
        // returns is added to bottom.
        bottom += SectionLayoutBase.layoutVertical(title, top, layoutLeft, layoutRight, Gravity.START)
        // authorRow
        top = bottom
        bottom += SectionLayoutBase.layoutVertical(authorRow, top, layoutLeft, layoutRight, Gravity.START)
        // The description comes last, so its returned height is not needed.
        SectionLayoutBase.layoutVertical(description, bottom, layoutLeft, layoutRight, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = paddingTop + paddingBottom
        // Options and follow are measured but not added to height, so the header is as tall as its
        // padding plus the stacked views.
        measureChildView(optionsView, widthMeasureSpec, heightMeasureSpec)
        (followButton.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                if (optionsView.visibility == View.VISIBLE) 0 else padding
        )
        // The margins set just above are in place before this measure, so the follow button's size
        // includes them: zero beside options, padding on every side without it.
        measureChildView(followButton, widthMeasureSpec, heightMeasureSpec)
        // sectionAvatar
        height += measureVertical(sectionAvatar, widthMeasureSpec, heightMeasureSpec)
        // sectionTitle
        height += measureVertical(title, widthMeasureSpec, heightMeasureSpec)
        // authorRow
        height += measureVertical(authorRow, widthMeasureSpec, heightMeasureSpec)
        // The description is measured at full width, without the space kept for the two buttons.
        measureChildView(description, widthMeasureSpec, heightMeasureSpec)
        height += SectionLayoutBase.verticalSpace(description)

        // Width takes the spec's size whatever its mode.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), height)
    }

    /**
     * Measures a stacked child with the buttons' horizontal space counted as used, then returns
     * the vertical space the child takes. For example, with a 400px spec, no horizontal padding,
     * 48 for options and 120 for follow, the child gets at most 232px less its own margins.
     */
    private fun measureVertical(child: View, widthSpec: Int, heightSpec: Int): Int {
        val horizontalSpace = SectionLayoutBase.horizontalSpace(optionsView) + SectionLayoutBase.horizontalSpace(followButton)
        measureChildWithMargins(child, widthSpec, horizontalSpace, heightSpec, 0)
        return SectionLayoutBase.verticalSpace(child)
    }

    fun setTitle(title: CharSequence?) {
        this.title.text = title
    }

    fun setDescription(description: CharSequence?) {
        UiUtils.setTextOrGone(this.description, description)
    }

    /**
     * GONE rather than INVISIBLE, so on the next measure the follow button switches to padding
     * margins and top alignment.
     */
    fun setOptionsButtonVisibility(visible: Boolean) {
        optionsView.visibility = when {
            visible -> View.VISIBLE
            else -> View.GONE
        }
    }

    fun updateAvatar(
            avatarDisplayType: AvatarDisplayType,
            image: Image? = null,
            description: CharSequence? = null,
    ) {
        this.avatarDisplayType = avatarDisplayType
        var target: ImageView? = null
        // HIDDEN loads no image. SMALL_INLINE shows the author row with the description as the
        // author name. LARGE_TOP shows the big avatar and ignores the description.
        when (avatarDisplayType) {
            AvatarDisplayType.HIDDEN -> {
                sectionAvatar.visibility = View.GONE
                authorRow.visibility = View.GONE
            }
            AvatarDisplayType.SMALL_INLINE -> {
                sectionAvatar.visibility = View.GONE
                authorRow.visibility = View.VISIBLE
                UiUtils.setTextOrGone(authorName, description)
                target = authorAvatar
            }
            AvatarDisplayType.LARGE_TOP -> {
                sectionAvatar.visibility = View.VISIBLE
                authorRow.visibility = View.GONE
                target = sectionAvatar
            }
        }
        // Only the image view picked above gets the image, with the avatar placeholder set first.
        target?.let { imageView ->
            ImageLoader.with(context)
                    .placeholder(R.drawable.avatar_placeholder)
                    .load(image)
                    .into(imageView)
        }
    }

    fun updateAvatarFromUrl(avatarDisplayType: AvatarDisplayType, url: String?, description: CharSequence?) {
        // A null url gives a null image.
        updateAvatar(avatarDisplayType, url?.let { Image(source = it) }, description)
    }

    fun bindFollowButton(section: Section, onShowPersonalizeSheet: () -> Unit) {
        val services = FlipboardManager.instance.user
        // The button is shown only to a signed-in user, for a section someone else owns. When
        // hidden, its section, feed id and callback are left as they were.
        val isSectionOwnedByUser = section.isOwnedBy(services)
        val shouldShowFollow = !isSectionOwnedByUser && !services.isAnonymous()
        followButton.visibility = when {
            shouldShowFollow -> View.VISIBLE
            else -> View.GONE
        }
        if (shouldShowFollow) {
            // Prefers the user's own section with the same remote id, falling back to the section
            // passed in.
            val sectionForFollowing = services.findSection(section.remoteId) ?: section
            followButton.section = sectionForFollowing
            followButton.feedId = sectionForFollowing.remoteId
            followButton.from = "fast_section_switcher"
            followButton.onShowPersonalizeSheet = onShowPersonalizeSheet
        }
    }

    enum class AvatarDisplayType {
        HIDDEN,
        SMALL_INLINE,
        LARGE_TOP
    }
}
