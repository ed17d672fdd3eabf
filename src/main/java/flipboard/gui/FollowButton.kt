/*
 * Keeps a text view's selected state and label in step with whether section is followed. Setting
 * section, a tap, the init block and a matching FollowingChangedEvent all call refresh, which
 * reads isFollowed afresh each time. The event subscription lives only between attach and detach.
 * Its filter compares against feedId, not section, so both must name the same section for changes
 * made elsewhere to show.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChangedEvent
import flipboard.service.Section
import flipboard.service.UserEvents
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Follows or unfollows [section] on tap and shows which it is. While attached it also follows the
 * changes made elsewhere to the section whose remote id is [feedId].
 */
class FollowButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    var section: Section? = null
        set(value) {
            field = value
            refresh()
        }
    var feedId: String? = null
    var from: String = "follow_button"
    /** Runs after a follow, when the follow leads on to personalizing the section. */
    var onShowPersonalizeSheet: (() -> Unit)? = null

    private var followChanges: Disposable? = null

    init {
        isClickable = true
        setBackgroundResource(R.drawable.follow_button_background)
        setTextColor(ContextCompat.getColor(context, R.color.follow_button_text))
        val padding = resources.getDimensionPixelSize(R.dimen.follow_button_padding)
        setPadding(padding * 2, padding, padding * 2, padding)
        setOnClickListener { toggle() }
        // Sets the label before any section is given; a null section reads as not followed.
        refresh()
    }

    private fun toggle() {
        val section = section ?: return
        val user = FlipboardManager.instance.user
        // Decides from the section's current state, so each tap flips it; the refresh below shows
        // the new state without waiting for the event.
        if (section.isFollowed) {
            user.unfollowSection(section, true, from, null, null)
        } else {
            user.followSection(section, true, from, null, null)
            onShowPersonalizeSheet?.invoke()
        }
        refresh()
    }

    private fun refresh() {
        val following = section?.isFollowed == true
        isSelected = following
        setText(if (following) R.string.follow_button_following else R.string.follow_button_follow)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        followChanges = UserEvents.eventBus.events()
            .filter { it is FollowingChangedEvent && it.section.remoteId == feedId }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { refresh() }
    }

    override fun onDetachedFromWindow() {
        // Disposed here so a detached button keeps no subscription to the bus.
        followChanges?.dispose()
        super.onDetachedFromWindow()
    }
}
