package flipboard.model;

/**
 * A section the server lists: a search result; drawer entries and configuration cards have the same shape.
 */
public class SearchResultItem {
    private String remoteid;
    private String title;
    private String description;
    private String feedType;
    private String service;
    private Image image;
    private String boardId;

    public String getRemoteid() {
        return remoteid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getService() {
        return service;
    }

    public Image getImage() {
        return image;
    }

    public String getBoardId() {
        return boardId;
    }
}
