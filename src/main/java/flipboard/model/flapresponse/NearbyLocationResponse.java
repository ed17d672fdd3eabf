package flipboard.model.flapresponse;

/**
 * Lists of sections near a location.
 */
public class NearbyLocationResponse extends FlipboardBaseResponse {
}
