/*
 * Wraps the sections a search found; getItems returns null when none are sent.
 */
package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The sections a search found.
 */
public class SearchResultStream extends FlipboardBaseResponse {
    private List<SearchResultItem> items;

    public List<SearchResultItem> getItems() {
        return items;
    }
}
