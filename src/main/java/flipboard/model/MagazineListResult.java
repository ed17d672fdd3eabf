/*
 * Wraps a response's magazine list, which is null when the response carries none.
 */
package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

public class MagazineListResult extends FlipboardBaseResponse {
    private List<Magazine> magazines;

    public List<Magazine> getMagazines() {
        return magazines;
    }
}
