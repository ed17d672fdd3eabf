/*
 * Carries a franchise group item and its paging and title details between screens as a Bundle.
 * toBundle stores only the item's id and section id. fromBundle must therefore find that section
 * among the current user's sections, and the item within it. If either lookup fails it returns
 * null rather than a partial object.
 */
package flipboard.gui.section;

import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class FranchiseArgs {
    public final FeedItem feedItem;
    /**
     * The value -1 means unset; it survives a toBundle and fromBundle round trip unchanged.
     */
    public int pageInFranchise = -1;
    public int totalPagesInFranchise = -1;
    String remoteId;
    String title;
    public String footerTitle;

    public FranchiseArgs(FeedItem feedItem) {
        this.feedItem = feedItem;
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("franchiseGroupItemId", feedItem.getId());
        b.putString("franchiseGroupItemSectionId", feedItem.getSectionID());
        b.putString("title", title);
        b.putString("footerTitle", footerTitle);
        b.putString("remoteid", remoteId);
        b.putInt("pageInFranchise", pageInFranchise);
        b.putInt("totalPagesInFranchise", totalPagesInFranchise);
        return b;
    }

    public static FranchiseArgs fromBundle(Bundle b) {
        String groupItemSectionId = b.getString("franchiseGroupItemSectionId");
        Section groupItemSection = FlipboardManager.getInstance().getUser().findSection(groupItemSectionId);
        if (groupItemSection != null) {
            String franchiseGroupItemId = b.getString("franchiseGroupItemId");
            FeedItem franchiseGroupItem = groupItemSection.findItem(franchiseGroupItemId);
            if (franchiseGroupItem != null) {
                FranchiseArgs returnValue = new FranchiseArgs(franchiseGroupItem);
                // The keys match those written by toBundle, so both page counts come back exactly
                // as stored.
                returnValue.pageInFranchise = b.getInt("pageInFranchise");
                returnValue.totalPagesInFranchise = b.getInt("totalPagesInFranchise");
                returnValue.remoteId = b.getString("remoteid");
                returnValue.title = b.getString("title");
                returnValue.footerTitle = b.getString("footerTitle");
                return returnValue;
            }
        }
        return null;
    }
}
