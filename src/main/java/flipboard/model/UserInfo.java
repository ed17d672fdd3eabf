/*
 * A server answer carrying the signed-in user's id, names, image and linked service accounts. The
 * private fields have no setters, so they keep whatever the parsed response held, and an absent
 * one stays null.
 */
package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The signed-in user and the accounts linked to it.
 */
public class UserInfo extends FlipboardBaseResponse {
    private String userid;
    private String username;
    private String name;
    private String image;
    private List<Account> myServices;

    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public List<Account> getMyServices() {
        return myServices;
    }
}
