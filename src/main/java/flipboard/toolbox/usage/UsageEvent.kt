/*
 * Collects an event's action, category and keyed data, and submit writes it as one info line to
 * the Android log under the tag "usage". set returns the event, so calls chain.
 */
package flipboard.toolbox.usage

import android.util.Log

/** One usage event: what was done, where, and its data; [submit] writes it to the usage log. */
class UsageEvent(val action: String, val category: String) {
    /**
     * The linked map keeps the order of set calls in the logged line, and setting a key again
     * replaces its value.
     */
    val data = linkedMapOf<String, Any?>()

    fun set(key: CommonEventData, value: Any?): UsageEvent {
        data[key.name] = value
        return this
    }

    @JvmOverloads
    fun submit(immediately: Boolean = false) {
        // Example: category "item", action "tap_item" and item_id 5 log as
        // "item.tap_item{item_id=5}", with " (immediate)" appended when immediately is true.
        Log.i(TAG, "$category.$action$data${if (immediately) " (immediate)" else ""}")
    }

    /** The filter a feed was viewed with. */
    class Filter(val name: String) {
        /**
         * Makes a filter log as its name.
         */
        override fun toString() = name
    }

    enum class EventAction {
        accept_contributor_invite, associate_board, connect_find_friends, enter, pagebox_display, remove_item, report, show_less,
        tap_fast_section_switcher, tap_item, tap_item_overflow, tap_report, tap_show_less, tap_view_on_web, viewed
    }

    enum class EventCategory { general, item, magazine, section, social }

    enum class CommonEventData {
        display_style, filter, item_id, items_clicked, magazine_id, method, nav_from, num_items, number_items, page_num, pages_flipped, position, section_id,
        service, success, target_id, time_spent, type
    }

    enum class MethodEventData { cover, mute_profile, overflow_menu }

    enum class EventDataType { edit_sources, private_mag, public_mag }

    companion object {
        private const val TAG = "usage"

        /**
         * The enum constants' names become the strings as written, which is why the constants are
         * lower-case.
         */
        @JvmStatic
        fun create(action: EventAction, category: EventCategory): UsageEvent = UsageEvent(action.name, category.name)
    }
}
