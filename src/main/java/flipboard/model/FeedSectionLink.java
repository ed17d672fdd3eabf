package flipboard.model;

import java.util.Objects;

/**
 * A link from an item or a list to a section. {@code type} is the link's role (author, topic, detail, moreStories ...),
 * {@code feedType} the kind of section it opens (profile, topic, magazine, board ...).
 */
public class FeedSectionLink {
    public String type;
    public String feedType;
    public String remoteid;
    public String title;
    public String description;
    public String service;
    public String userID;
    public String username;
    public String authorDisplayName;
    public String authorUsername;
    public Image image;
    public String topicTag;
    public String boardId;
    public boolean isFollowingAuthor;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FeedSectionLink)) return false;
        FeedSectionLink other = (FeedSectionLink) o;
        return Objects.equals(remoteid, other.remoteid) && Objects.equals(feedType, other.feedType)
                && Objects.equals(service, other.service) && Objects.equals(userID, other.userID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(remoteid, feedType, service, userID);
    }
}
