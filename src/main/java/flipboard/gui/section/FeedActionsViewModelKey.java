package flipboard.gui.section;

public final class FeedActionsViewModelKey implements il.a_2 {
    /**
     * Derived from FeedActionsViewModelNames; renaming that string changes the key.
     */
    public static String getKey() {
        return rh.b_2.c(FeedActionsViewModelNames.getViewModelName());
    }
}
