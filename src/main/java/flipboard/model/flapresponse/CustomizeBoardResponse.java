package flipboard.model.flapresponse;

/**
 * The choices for customizing a board of a topic.
 */
public class CustomizeBoardResponse extends FlipboardBaseResponse {
}
