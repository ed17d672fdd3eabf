/*
 * Returns a fixed class-name string used as the feed actions view-model key.
 */
package flipboard.gui.section;

public final class FeedActionsViewModelNames {

    public static String getViewModelName() {
        return "flipboard.gui.section.FeedActionsViewModel";
    }

}
