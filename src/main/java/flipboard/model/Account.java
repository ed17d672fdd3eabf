/*
 * Holds one account's service, name, image, email and confirmation state behind getters only.
 * Unset fields stay null, and confirmedEmail stays false.
 */
package flipboard.model;

/**
 * One of the user's accounts on a service.
 */
public class Account {
    private String service;
    private String name;
    private String profileImageUrl;
    private String email;
    private boolean confirmedEmail;

    public String getService() {
        return service;
    }

    public String getName() {
        return name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getEmail() {
        return email;
    }

    public boolean getConfirmedEmail() {
        return confirmedEmail;
    }
}
