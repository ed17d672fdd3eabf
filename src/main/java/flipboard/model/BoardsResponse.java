package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The boards a board call returned or changed.
 */
public class BoardsResponse extends FlipboardBaseResponse {
    private List<TocSection> results;

    public List<TocSection> getResults() {
        return results;
    }
}
