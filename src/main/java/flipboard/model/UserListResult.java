package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * A page of people; pageKey asks for the next page and is null on the last one.
 */
public class UserListResult extends FlipboardBaseResponse {
    public List<FeedSectionLink> items;
    public String pageKey;
}
