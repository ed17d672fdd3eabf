package flipboard.space

/**
 * Topic spaces: a topic's feed shown with its subsections.
 */
object Space {
    /**
     * What a topic space's host hands to the headers and subsection bars of its pages.
     */
    interface SpaceCallbacks
}
