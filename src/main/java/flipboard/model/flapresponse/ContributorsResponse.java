package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.Commentary;

/**
 * The contributors of a magazine or members of a community.
 */
public class ContributorsResponse extends FlipboardBaseResponse {
    private List<Commentary> contributors;

    public List<Commentary> getContributors() {
        return contributors;
    }
}
