package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The storyboards (packages) the user can edit.
 */
public class ListStoryboardsResponse extends FlipboardBaseResponse {
}
