package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The answer to joining, leaving or listing a community.
 */
public class CommunityListResult extends FlipboardBaseResponse {
}
