package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * A feed update read as one answer instead of a stream.
 */
public class FeedItemStream extends FlipboardBaseResponse {
    private List<FeedItem> items;

    public List<FeedItem> getItems() {
        return items;
    }
}
