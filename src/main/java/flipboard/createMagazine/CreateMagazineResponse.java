package flipboard.createMagazine;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The answer to creating a magazine.
 */
public class CreateMagazineResponse extends FlipboardBaseResponse {
}
