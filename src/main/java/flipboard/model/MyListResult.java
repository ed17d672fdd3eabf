package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The user's thanks lists.
 */
public class MyListResult extends FlipboardBaseResponse {
}
