/*
 * Carries an invitation's title, target magazine, token and failure message. Without setters, the
 * no-argument constructor leaves every field null.
 */
package flipboard.model;

/**
 * An invitation to contribute to a magazine.
 */
public class Invite {
    private String title;
    private String magazineTarget;
    private String inviteToken;
    private String inviteFailureMessage;

    public String getTitle() {
        return title;
    }

    public String getMagazineTarget() {
        return magazineTarget;
    }

    public String getInviteToken() {
        return inviteToken;
    }

    public String getInviteFailureMessage() {
        return inviteFailureMessage;
    }
}
