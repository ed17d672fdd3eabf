package flipboard.model;

import json.JsonSerializer;

/**
 * A person mentioned in a comment: who, and which characters of the text name them. It is sent as a form field,
 * so its string form is its JSON.
 */
public class MentionLink {
    private String userid;
    private String username;
    private int start;
    private int length;

    public MentionLink(String userid, String username, int start, int length) {
        this.userid = userid;
        this.username = username;
        this.start = start;
        this.length = length;
    }

    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return JsonSerializer.toJson(this);
    }
}
