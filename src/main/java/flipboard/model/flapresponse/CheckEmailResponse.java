package flipboard.model.flapresponse;

/**
 * Whether an e-mail address can be used for a new account.
 */
public class CheckEmailResponse extends FlipboardBaseResponse {
}
