/*
 * Shows a home-carousel card for a section, with a promo badge and an action button, both hidden
 * until bind runs. bind sets the click handler, icon and visibility, and stores isSpecial for
 * onPageVisibilityChanged, so it must be called before the page becomes active. Clicks go through
 * handleClick, which opens a magazine menu, group cover, board menu sheet or remove-section popup.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.gui.FLChameleonImageView
import flipboard.gui.PopupMenuBuilder
import flipboard.gui.board.BoardActivityHelper
import flipboard.gui.board.BoardMenuSheet
import flipboard.gui.board.GroupCoverHelper
import flipboard.io.SectionStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import helpers.TooltipHelper
import util.ViewUtils
import rx.ObserverAdapter as NoOpObserver
import pages.PageViewable
import res.Drawables
import res.Ids
import res.Layouts
import res.Strings

class CarouselCardView constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), PageViewable {
    private val promoBadge: ImageView
    private val actionButton: FLChameleonImageView

    /**
     * Recomputed on each bind and read later for the icon and for the tooltip when the page
     * becomes active.
     */
    private var isSpecial: Boolean = false
    private var showOverflow: Boolean = false

    init {
        View.inflate(context, Layouts.carouselCardView, this)
        promoBadge = findViewById(Ids.carouselBadge)
        promoBadge.visibility = View.GONE

        actionButton = findViewById(Ids.carouselActionButton)
        actionButton.visibility = View.GONE
    }

    fun bind(section: Section, isEnabled: Boolean) {
        actionButton.setOnClickListener { v -> handleClick(section, this@CarouselCardView, v) }

        // The button is visible only when the section is removable, a dynamic feed or followed by
        // the user, so special sections can still have it hidden.
        showOverflow = (section.isRemovable() || section.meta.getDynamicFeed()
                || FlipboardManager.instance.user.isFollowing(section))

        // && binds tighter than ||, so this reads topic or profile or (board and not group); a
        // board that is also a group is not special.
        if (section.isTopic() || section.isProfile() || section.isBoard() && !section.isGroup()) {
            isSpecial = true
        } else {
            isSpecial = false
        }
        if (isSpecial) {
            // Only the highlighted branch has a background; the overflow branch clears it.
            actionButton.setImageResource(Drawables.actionButtonHighlighted)
            actionButton.setBackgroundResource(Drawables.actionButtonHighlightedBackground)
        } else {
            actionButton.setImageResource(Drawables.actionButtonOverflow)
            actionButton.background = null
        }
        // For example, a topic bound with isEnabled false hides the badge, and so does a non-topic
        // with isEnabled true.
        promoBadge.visibility = if (isEnabled && section.isTopic()) View.VISIBLE else View.GONE
        actionButton.visibility = if (showOverflow) View.VISIBLE else View.GONE
    }

    override val view: View
        get() = this

    override var currentPage = 0

    override fun onPageVisibilityChanged(active: Boolean): Boolean {
        if (active && isSpecial) {
            TooltipHelper.showTooltip(ViewUtils.getActivity(this), actionButton)
        }
        return active
    }

    /**
     * Magazines are tested first and groups before boards, so a group board opens the group cover;
     * a magazine missing from the user's list, or a section that matches no branch, makes the
     * click do nothing.
     */
    private fun handleClick(section: Section, carouselCardView: CarouselCardView, view: View) {
        if (section.isMagazine()) {
            val md = FlipboardManager.instance.user.getMagazine(section.meta.getMagazineTarget())
            if (md != null) {
                BoardActivityHelper.showMagazineMenu(ViewUtils.getActivity(carouselCardView), section, md, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
            }
        } else if (section.isGroup()) {
            GroupCoverHelper.show(ViewUtils.getActivity(carouselCardView), section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.isTopic() || section.isProfile() || section.isBoard()) {
            BoardMenuSheet.show(ViewUtils.getActivity(carouselCardView), section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.meta.getDynamicFeed()) {
            val context = carouselCardView.context
            val popupMenu = PopupMenuBuilder(context, view)
            popupMenu.addItem(Strings.removeSection) {
                // The removal result is ignored by the observer.
                SectionStore.removeSection(section).subscribe(NoOpObserver())
            }
            popupMenu.show()
        }
    }
}
