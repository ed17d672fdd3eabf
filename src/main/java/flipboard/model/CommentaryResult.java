/*
 * A response listing the social data of several items. Each Item holds an id, its commentary, its
 * profile metrics, and like, comment and share counts. No field uses the type parameter T.
 * FeedItem keeps one Item of its own as its counts and changes them through the setters.
 */
package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The social activity of several items: for each one its counts, its latest commentary and its profile metrics.
 */
public class CommentaryResult<T> extends FlipboardBaseResponse {

    public static class Item<T> {
        private String id;
        private List<Commentary> commentary;
        private List<Metric> profileMetrics;
        private int likeCount;
        private int commentCount;
        private int shareCount;

        public String getId() {
            return id;
        }

        public List<Commentary> getCommentary() {
            return commentary;
        }

        public List<Metric> getProfileMetrics() {
            return profileMetrics;
        }

        /** Counts are shown as 0 where the section hides social actions. */
        public int likeCount(boolean hideSocial) {
            // Hiding returns 0 without touching the stored count, so a later call with false still
            // sees the real number; FeedItem passes false when it changes counts.
            return hideSocial ? 0 : likeCount;
        }

        public void setLikeCount(int likeCount) {
            this.likeCount = likeCount;
        }

        /**
         * Unlike likes and shares, the comment count has no hiding switch.
         */
        public int commentCount() {
            return commentCount;
        }

        public void setCommentCount(int commentCount) {
            this.commentCount = commentCount;
        }

        public int shareCount(boolean hideSocial) {
            return hideSocial ? 0 : shareCount;
        }

        public void setShareCount(int shareCount) {
            this.shareCount = shareCount;
        }
    }

    /**
     * Null when the response carried no items.
     */
    private List<Item<T>> items;

    public List<Item<T>> getItems() {
        return items;
    }
}
