package flipboard.model;

import java.util.Arrays;
import java.util.List;

/**
 * A titled list of section links shown beside a section, or inline between its pages as a pagebox.
 */
public class SidebarGroup {

    /** Where and how a pagebox is shown. */
    public static class RenderHints {
        /** Pagebox types that teach a feature and need no items. */
        public static final List<String> EDU_MODULES = Arrays.asList(
                "pageboxCreateAccount", "pageboxAddService", "pageboxFindFriends", "pageboxCompleteProfile");

        private String type;
        private int pageIndex;

        public String getType() {
            return type;
        }

        public int getPageIndex() {
            return pageIndex;
        }
    }

    private String title;
    private String usageType;
    private boolean showInline;
    private List<FeedSectionLink> items;
    private RenderHints pageboxHints;

    public String getTitle() {
        return title;
    }

    public String getUsageType() {
        return usageType;
    }

    public boolean getShowInline() {
        return showInline;
    }

    public List<FeedSectionLink> getItems() {
        return items;
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    public RenderHints getPageboxHints() {
        return pageboxHints;
    }
}
