package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * One slot of a section page: the view it adds and the item it shows (null for slots without an
 * item). SectionPage calls it SectionViewHolder.
 */
public interface SectionItem {
    View getView();

    FeedItem getItem();

    void bindItem(Section previousSection, Section section, FeedItem item);

    boolean isDismissable();

    /**
     * Whether the view covers the page row y (page coordinates).
     */
    default boolean isVisibleAt(int y) {
        View view = getView();
        return view.getVisibility() == View.VISIBLE && y >= view.getTop() && y < view.getBottom();
    }

    /**
     * The page header covers this many pixels of the view's top: its content starts below them.
     */
    default void setTopOffset(int offset) {
        View view = getView();
        view.setPadding(view.getPaddingLeft(), offset, view.getPaddingRight(), view.getPaddingBottom());
    }
}
