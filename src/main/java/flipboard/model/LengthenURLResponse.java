package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The full address behind a short link.
 */
public class LengthenURLResponse extends FlipboardBaseResponse {
}
