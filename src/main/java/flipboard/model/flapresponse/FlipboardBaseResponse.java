package flipboard.model.flapresponse;

/**
 * What every server answer carries: whether the call succeeded and, if not, why.
 */
public class FlipboardBaseResponse {
    private boolean success;
    private String errormessage;
    private int code;
    private String displaymessage;

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errormessage;
    }

    public int getCode() {
        return code;
    }

    public String getDisplaymessage() {
        return displaymessage;
    }
}
