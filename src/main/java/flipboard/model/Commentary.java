/*
 * Holds one commentary entry: its kind, text, author details, service, creation time and section
 * links, each read through a getter and none settable here. CommentaryResult items carry lists of
 * these.
 */
package flipboard.model;

import java.util.List;

/**
 * One person's comment, like or share of an item, or a contributor of a magazine ({@code type} says which).
 */
public class Commentary {
    private String id;
    private String type;
    private String text;
    private String authorDisplayName;
    private String authorUsername;
    private String authorDescription;
    private Image authorImage;
    private String userid;
    private String service;
    /**
     * A primitive long, so a missing value reads as 0 rather than null.
     */
    private long dateCreated;
    /**
     * The same link type FeedItem searches by type; null when absent.
     */
    private List<FeedSectionLink> sectionLinks;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public String getAuthorUsername() {
        return authorUsername;
    }

    public String getAuthorDescription() {
        return authorDescription;
    }

    public Image getAuthorImage() {
        return authorImage;
    }

    public String getUserid() {
        return userid;
    }

    public String getService() {
        return service;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public List<FeedSectionLink> getSectionLinks() {
        return sectionLinks;
    }
}
