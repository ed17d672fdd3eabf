package events

/**
 * The lifecycle steps a FlipboardActivity reports on its lifecycleEvents stream.
 */
enum class ActivityEvent {
    RESUME,
    PAUSE
}
