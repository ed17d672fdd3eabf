package flipboard.model.flapresponse;

/**
 * The answer to adding sections to the carousel favorites.
 */
public class AddFavoritesResponse extends FlipboardBaseResponse {
}
