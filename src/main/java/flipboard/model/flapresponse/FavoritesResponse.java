package flipboard.model.flapresponse;

/**
 * The user's carousel favorites.
 */
public class FavoritesResponse extends FlipboardBaseResponse {
}
