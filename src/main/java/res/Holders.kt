/*
 * Groups Android resource ids and a few plain int constants into small objects so call sites read
 * by name, for example Strings.share instead of R.string.share. Each value is a const copy of a
 * generated R field, so every R field used here must be a compile-time constant for these
 * declarations to compile.
 */
package res

import flipboard.app.R

object Strings {
    const val removeSection = R.string.remove_section_action
    const val itemHidden = R.string.item_hidden_feedback
    const val itemFlagged = R.string.item_flagged_feedback
    const val dismiss = R.string.dismiss_action
    const val unmute = R.string.unmute
    const val muteSourceTitle = R.string.mute_source_title_format
    const val muteSourceMessage = R.string.mute_source_message_format
    const val intentShareAction = R.string.share_via_action
    const val share = R.string.share
    const val comments = R.string.comments_action
}

object Layouts {
    const val carouselCardView = R.layout.carousel_card_view
}

object Ids {
    const val carouselBadge = R.id.carousel_badge
    const val carouselActionButton = R.id.carousel_action_button
}

object Drawables {
    const val actionButtonHighlighted = R.drawable.action_button_highlighted
    const val actionButtonHighlightedBackground = R.drawable.action_button_highlighted_background
    const val actionButtonOverflow = R.drawable.action_button_overflow
    const val customTabActionIcon = R.drawable.custom_tab_action_icon
    const val customTabCloseIcon = R.drawable.custom_tab_close_icon
}

object Colors {
    const val customTabToolbar = R.color.custom_tab_toolbar
    const val customTabSecondary = R.color.custom_tab_secondary
}

object Anims {
    const val openEnter = R.anim.custom_tab_open_enter
    const val openExit = R.anim.custom_tab_open_exit
    const val closeEnter = R.anim.custom_tab_close_enter
    const val closeExit = R.anim.custom_tab_close_exit
}

object Bools {
    const val useAlternateFallbackTemplate = R.bool.use_alternate_fallback_template
}

object Integers {
    /**
     * This is the resource id of an integer, not the offset itself. Read the value with
     * Resources.getInteger.
     */
    const val pageIndexOffset = R.integer.page_index_offset
}

/** Position of a target that has none of its own. */
object Defaults {
    /**
     * -1 lies outside every valid 0-based position, so it can be tested for. It equals
     * Positions.listEntryDefault, but the two are separate constants and can diverge.
     */
    const val position = -1
}

object Positions {
    const val listEntryDefault = -1
}

/** Columns an item layout spans unless told otherwise. */
object Spans {
    const val itemLayoutDefault = 1
}
