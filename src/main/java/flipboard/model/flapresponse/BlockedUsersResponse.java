package flipboard.model.flapresponse;

/**
 * The people the user blocked.
 */
public class BlockedUsersResponse extends FlipboardBaseResponse {
}
