/*
 * Reads once from its XML attributes whether it is inverted, and uses that to colour the divider
 * and to tint the overflow and up icons white. The follow, personalize and cover buttons are
 * looked up by id on each access, so the toolbar's layout must contain them before any setup call.
 * bindSection stores the section that the toolbar's own refresh and personalize items act on;
 * until it is called, those clicks return unhandled.
 */
package flipboard.gui.actionbar

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.Toolbar
import core.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FollowButton
import flipboard.gui.board.showBoardMenu
import flipboard.gui.section.FastSectionSwitcher
import flipboard.service.Section
import flipboard.service.fetchNew

/**
 * The toolbar of a section page: a custom title view, the section's menu, a follow or personalize
 * button, cover buttons and an optional divider under it. Several menu click listeners may be added;
 * the first that consumes a click wins, and the toolbar itself handles refresh and personalize
 * for the bound section.
 */
class FLToolbar(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs) {
    private val inverted: Boolean
    private val menuItemClickListeners = mutableListOf<OnMenuItemClickListener>()
    private val dividerPaint = Paint()
    private var dividerEnabled = false
    private var section: Section? = null

    var titleView: View? = null
        private set

    init {
        // The attributes are read once and the array is recycled at once; inverted cannot change
        // later.
        val a = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar)
        inverted = a.getBoolean(R.styleable.FLToolbar_toolbarInverted, false)
        a.recycle()
        dividerPaint.color = context.getColor(if (inverted) R.color.toolbar_divider_inverted else R.color.toolbar_divider)
        dividerPaint.strokeWidth = resources.getDimension(R.dimen.toolbar_divider_height)
        // A ViewGroup skips onDraw by default; without this call the divider would never be drawn.
        setWillNotDraw(false)
        if (inverted) overflowIcon?.setTint(Color.WHITE)
        // Added listeners are asked in order and any stops at the first that returns true; the
        // toolbar's own handler runs only if none consumes the item.
        setOnMenuItemClickListener { item -> menuItemClickListeners.any { it.onMenuItemClick(item) } || onOwnMenuItemClick(item) }
    }

    /**
     * Looked up on each access; if the layout lacks the id, the access throws, because the
     * getter's type is not nullable.
     */
    private val followButton: FollowButton get() = findViewById(R.id.toolbar_follow_button)
    private val personalizeButton: FLChameleonImageView get() = findViewById(R.id.toolbar_personalize_button)
    private val coverButton: FLChameleonImageView get() = findViewById(R.id.toolbar_cover_button)

    fun isInverted(): Boolean = inverted

    fun setCustomTitleView(@LayoutRes layout: Int) {
        // Removes the previous custom title first, so repeated calls leave only one; index 0 puts
        // it before the other children.
        titleView?.let { removeView(it) }
        val view = LayoutInflater.from(context).inflate(layout, this, false)
        addView(view, 0)
        titleView = view
    }

    /**
     * The toolbar acts for [section]: refresh, personalize, and a View site row when it has a site.
     */
    fun bindSection(section: Section) {
        this.section = section
        contentDescription = section.title
        // The site item shows only when the section has a source URL.
        setMenuItemVisible(R.id.toolbar_view_item_site, section.meta.sourceURL != null)
    }

    fun addMenuItemClickListener(listener: OnMenuItemClickListener) {
        menuItemClickListeners += listener
    }

    fun setMenuItemVisible(@IdRes id: Int, visible: Boolean) {
        // Ids missing from the menu are ignored by the safe call; the same holds for the two
        // setters below.
        menu.findItem(id)?.isVisible = visible
    }

    fun setMenuItemVisibility(@IdRes id: Int, visible: Boolean, showAsAction: Int) {
        menu.findItem(id)?.apply {
            isVisible = visible
            setShowAsAction(showAsAction)
        }
    }

    fun setMenuItemTitle(@IdRes id: Int, title: String) {
        menu.findItem(id)?.title = title
    }

    fun setupFollowButton(section: Section, navFrom: String) {
        followButton.section = section
        // feedId gets the same remote id so the button also picks up follow changes made elsewhere
        // to this section.
        followButton.feedId = section.remoteId
        followButton.from = navFrom
        followButton.visibility = View.VISIBLE
    }

    fun setFollowButtonVisibility(visibility: Int) {
        followButton.visibility = visibility
    }

    fun setupPersonalizeButton(section: Section) {
        personalizeButton.visibility = View.VISIBLE
        personalizeButton.setOnClickListener { showPersonalize(section) }
    }

    fun hidePersonalizeButton() {
        personalizeButton.visibility = View.GONE
    }

    /**
     * Shows the up arrow; a click runs [listener], or leaves the screen without one. A transparent
     * toolbar lets the page show through.
     */
    fun setupUpButton(showUp: Boolean, transparent: Boolean, listener: OnClickListener?) {
        if (showUp) {
            setNavigationIcon(R.drawable.ic_up)
            if (inverted) navigationIcon?.setTint(Color.WHITE)
            // Without a listener, the up arrow finishes the activity when the context is one;
            // otherwise a click does nothing.
            setNavigationOnClickListener(listener ?: OnClickListener { (context as? Activity)?.finish() })
        } else {
            navigationIcon = null
        }
        // Only ever sets transparency; false leaves the current background as it is.
        if (transparent) setBackgroundColor(Color.TRANSPARENT)
    }

    fun showSectionCoverButtons(section: Section, navFrom: String) {
        coverButton.visibility = View.VISIBLE
        coverButton.setOnClickListener { (context as? FlipboardActivity)?.let { showBoardMenu(it, section, navFrom) } }
    }

    fun hideSectionCoverButtons() {
        coverButton.visibility = View.GONE
    }

    fun setDividerEnabled(enabled: Boolean) {
        dividerEnabled = enabled
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (dividerEnabled) {
            // Puts the stroke's centre half its width above the bottom so the whole line falls
            // inside the view; for example, a 2 px stroke on a 56 px toolbar is drawn at y = 55.
            val y = height - dividerPaint.strokeWidth / 2
            canvas.drawLine(0f, y, width.toFloat(), y, dividerPaint)
        }
    }

    private fun onOwnMenuItemClick(item: MenuItem): Boolean {
        // With no bound section, refresh and personalize are left to other handlers.
        val section = section ?: return false
        return when (item.itemId) {
            R.id.menu_refresh -> {
                fetchNew(section, false, false)
                true
            }
            R.id.menu_personalize -> {
                showPersonalize(section)
                true
            }
            else -> false
        }
    }

    private fun showPersonalize(section: Section) {
        (context as? FlipboardActivity)?.let { FastSectionSwitcher(it, section).show() }
    }
}
