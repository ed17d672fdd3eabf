/*
 * Holds one table-of-contents section: its remote id, feed type and service, display text and
 * image URL, and for boards the board id, version, subsections and root topic. The six-argument
 * constructor fills only the identity and display fields. That leaves boardId and rootTopic null,
 * subsections null and version 0. setBoardId is the sole setter, for attaching a board id
 * afterwards.
 */
package flipboard.model;

import java.util.List;

/**
 * A section as listed in the user's table of contents or returned for a board; a board also has its id, version
 * and the sections (subsections) it is made of.
 */
public class TocSection {
    private String remoteid;
    private String title;
    private String service;
    private String feedType;
    private String imageURL;
    private String description;
    private String boardId;
    /**
     * Reads 0 when the data carries no version.
     */
    private int version;
    /**
     * Null unless the parsed data lists subsections; neither constructor sets it.
     */
    private List<FeedSectionLink> subsections;
    private FeedSectionLink rootTopic;

    public TocSection() {
    }

    public TocSection(String remoteid, String feedType, String title, String service, String imageURL, String description) {
        this.remoteid = remoteid;
        this.feedType = feedType;
        this.title = title;
        this.service = service;
        this.imageURL = imageURL;
        this.description = description;
    }

    public String getRemoteid() {
        return remoteid;
    }

    public String getTitle() {
        return title;
    }

    public String getService() {
        return service;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getDescription() {
        return description;
    }

    public String getBoardId() {
        return boardId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public int getVersion() {
        return version;
    }

    public List<FeedSectionLink> getSubsections() {
        return subsections;
    }

    public FeedSectionLink getRootTopic() {
        return rootTopic;
    }
}
