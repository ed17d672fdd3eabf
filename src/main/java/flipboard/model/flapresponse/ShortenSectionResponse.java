package flipboard.model.flapresponse;

/**
 * The short link of a section.
 */
public class ShortenSectionResponse extends FlipboardBaseResponse {
    private String result;

    public String getResult() {
        return result;
    }
}
