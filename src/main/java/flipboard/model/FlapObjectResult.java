package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * A server answer holding one result value.
 */
public class FlapObjectResult<T> extends FlipboardBaseResponse {
    private T result;

    public T getResult() {
        return result;
    }
}
