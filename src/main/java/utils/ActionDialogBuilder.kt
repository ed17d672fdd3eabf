/*
 * Builds a bottom sheet whose content view is inflated once and attached to the dialog at
 * construction, so every later add or set call edits that one view tree, whether it comes before
 * or after show(). Rows go into one LinearLayout in the order they are added. addItem resolves
 * resource ids and hands off to addTextItem, which inflates a row against that layout and wires
 * its tap to run the action and then, by default, dismiss(). The confirm button only calls its
 * listener, so closing the sheet from there is left to the caller.
 */
package utils

import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.google.android.material.bottomsheet.BottomSheetDialog
import extensions.getColorCompat
import extensions.getDrawableCompat
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.AttributionBadgeView
import ui.ActionItemViewHolder

/**
 * A bottom sheet listing actions: an optional title and header, rows that run their action when
 * tapped (and close the sheet unless told not to), rows of any view, a loading indicator and a
 * confirm button.
 */
class ActionDialogBuilder private constructor(private val activity: FlipboardActivity) {
    /**
     * The only way to construct the builder is create(), so each builder owns a new dialog for the
     * given activity.
     */
    private val dialog = BottomSheetDialog(activity)
    /**
     * Inflated with no parent, so the root's layout attributes are dropped until setContentView
     * attaches it to the sheet.
     */
    private val content: View = LayoutInflater.from(activity).inflate(R.layout.action_list_sheet, null)
    /**
     * setTitle and setHeader are the only methods here that make these two views visible.
     */
    private val titleView: TextView = content.findViewById(R.id.action_list_title)
    private val headerView: TextView = content.findViewById(R.id.action_list_header)
    private val loadingView: View = content.findViewById(R.id.action_list_loading)
    private val rows: LinearLayout = content.findViewById(R.id.action_list_rows)
    private val confirmButton: TextView = content.findViewById(R.id.action_list_confirm)

    init {
        dialog.setContentView(content)
    }

    /**
     * A resource id of 0 means none: icon 0 gives a null drawable, so the row hides its icon, and
     * iconTint 0 skips the tint. Rows added this way keep dismissOnClick's default, so a tap
     * always closes the sheet.
     */
    fun addItem(
        @StringRes title: Int,
        @DrawableRes icon: Int = 0,
        @ColorRes iconTint: Int = 0,
        badge: AttributionBadgeView.BadgeType? = null,
        onClick: (ActionItemViewHolder) -> Unit,
    ): ActionItemViewHolder {
        val holder = addTextItem(activity.getString(title), if (icon != 0) activity.getDrawableCompat(icon) else null, badge, onClick = onClick)
        if (iconTint != 0) {
            // Applied after addTextItem has set the drawable. SRC_ATOP recolours the drawable's
            // drawn pixels and keeps its shape.
            holder.iconView.setColorFilter(activity.getColorCompat(iconTint), PorterDuff.Mode.SRC_ATOP)
        }
        return holder
    }

    /**
     * Each call inflates a fresh row. The returned holder lets the caller change that row after it
     * is added.
     */
    fun addTextItem(
        text: CharSequence,
        icon: Drawable? = null,
        badge: AttributionBadgeView.BadgeType? = null,
        dismissOnClick: Boolean = true,
        onClick: (ActionItemViewHolder) -> Unit,
    ): ActionItemViewHolder {
        // inflate() gives rows as the parent without attaching, so the layout params suit the
        // LinearLayout and addView below is the single attach.
        val holder = ActionItemViewHolder(inflate(R.layout.action_list_item))
        holder.titleView.text = text
        holder.iconView.setImageDrawable(icon)
        // GONE rather than INVISIBLE, so a row without an icon reserves no space for one.
        holder.iconView.visibility = if (icon != null) View.VISIBLE else View.GONE
        // With a null badge the badge view keeps whatever visibility the row layout gives it.
        if (badge != null) {
            holder.badgeView.setAttribution(badge)
            holder.badgeView.visibility = View.VISIBLE
        }
        // The action runs before dismiss, so it still sees the sheet open. With dismissOnClick
        // false the sheet stays up after the tap.
        holder.selectView.setOnClickListener {
            onClick(holder)
            if (dismissOnClick) dismiss()
        }
        rows.addView(holder.selectView)
        return holder
    }

    /** Text above the rows; links in it stay clickable. */
    fun setHeader(text: CharSequence) {
        headerView.text = text
        // Without a movement method, link spans in the text are drawn but ignore taps.
        headerView.movementMethod = LinkMovementMethod.getInstance()
        headerView.visibility = View.VISIBLE
    }

    fun setTitle(@StringRes title: Int) {
        titleView.setText(title)
        titleView.visibility = View.VISIBLE
    }

    fun setOnDismissListener(listener: (DialogInterface?) -> Unit) {
        // The dialog holds one dismiss listener, so calling this again replaces the earlier one.
        dialog.setOnDismissListener { listener(it) }
    }

    /** Shows the confirm button; the listener decides whether the sheet closes. */
    fun setOnConfirmListener(listener: (View?) -> Unit) {
        confirmButton.visibility = View.VISIBLE
        // A second call replaces the click listener. Nothing here dismisses the sheet on confirm.
        confirmButton.setOnClickListener { listener(it) }
    }

    fun setLoading(loading: Boolean) {
        loadingView.visibility = if (loading) View.VISIBLE else View.GONE
    }

    fun addView(view: View) {
        rows.addView(view)
    }

    /**
     * attachToRoot is false, so callers can build custom rows with LinearLayout params and attach
     * them themselves through addView.
     */
    fun inflate(@LayoutRes layout: Int): View = LayoutInflater.from(activity).inflate(layout, rows, false)

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    companion object {
        fun create(activity: FlipboardActivity): ActionDialogBuilder = ActionDialogBuilder(activity)
    }
}
