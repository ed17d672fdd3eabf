package flipboard.model.flapresponse;

/**
 * Whether a username can be taken.
 */
public class CheckUsernameResponse extends FlipboardBaseResponse {
}
