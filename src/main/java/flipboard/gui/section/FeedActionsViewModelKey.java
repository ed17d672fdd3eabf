/*
 * Acts as a Dagger factory that supplies the feed actions view-model name string, checked
 * non-null, by delegating to FeedActionsViewModelNames.
 */
package flipboard.gui.section;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FeedActionsViewModelKey implements Factory<String> {
    @Override
    public String get() {
        return getKey();
    }

    public static String getKey() {
        return Preconditions.checkNotNullFromProvides(FeedActionsViewModelNames.getViewModelName());
    }
}
