package flipboard.model.flapresponse;

/**
 * Boards recommended to the user.
 */
public class RecommendedBoards extends FlipboardBaseResponse {
}
