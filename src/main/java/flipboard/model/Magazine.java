/*
 * Holds a magazine's remote id, title, target, visibility flag and author link, all read-only. The
 * visibility flag reads false when absent, and author may be null.
 */
package flipboard.model;

/**
 * A magazine the user owns or contributes to.
 */
public class Magazine {
    private String remoteid;
    private String title;
    private String magazineTarget;
    private boolean magazineVisible;
    private FeedSectionLink author;

    public String getRemoteid() {
        return remoteid;
    }

    public String getTitle() {
        return title;
    }

    public String getMagazineTarget() {
        return magazineTarget;
    }

    public boolean isMagazineVisible() {
        return magazineVisible;
    }

    public FeedSectionLink getAuthor() {
        return author;
    }
}
