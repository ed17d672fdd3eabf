package flipboard.model.flapresponse;

/**
 * The short link of an address.
 */
public class ShortenURLResponse extends FlipboardBaseResponse {
}
