package flipboard.model.flapresponse;

/**
 * How many notifications the user has not read.
 */
public class UnreadNotificationsResponse extends FlipboardBaseResponse {
}
