package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The user's education messages.
 */
public class UserCommsResponse extends FlipboardBaseResponse {
}
