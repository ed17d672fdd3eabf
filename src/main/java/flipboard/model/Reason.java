package flipboard.model;

import java.util.List;

/**
 * Why an item or a section is shown to the user, with the sections the text links to.
 */
public class Reason {
    private String text;
    private List<FeedSectionLink> sectionLinks;

    public String getText() {
        return text;
    }

    public List<FeedSectionLink> getSectionLinks() {
        return sectionLinks;
    }
}
