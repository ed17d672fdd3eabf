/*
 * A content guide answer: a list of groups, each a title with its section links. Getters hand back
 * the parsed lists directly, so either level may be null when the answer omits it.
 */
package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.FeedSectionLink;

/**
 * The sections of a section's content guide, in titled groups.
 */
public class ContentGuideResponse extends FlipboardBaseResponse {

    public static class Group {
        private String title;
        private List<FeedSectionLink> sections;

        public String getTitle() {
            return title;
        }

        public List<FeedSectionLink> getSections() {
            return sections;
        }
    }

    private List<Group> groups;

    public List<Group> getGroups() {
        return groups;
    }
}
