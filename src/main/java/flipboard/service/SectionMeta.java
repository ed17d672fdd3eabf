/*
 * Holds a section's server-side description: author and profile link, masthead logos, magazine
 * target, partner id, and flags that Section reads to decide header, sharing, refresh,
 * personalization and menus. Fields are public and filled by parsing. Booleans the answer omits
 * stay false, and objects stay null.
 */
package flipboard.service;

import java.util.List;
import java.util.Map;

import flipboard.model.Commentary;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.model.Reason;

/**
 * What the server says about a section beside its items (the "meta" of a feed page).
 */
public class SectionMeta {
    public String title;
    public String authorDisplayName;
    public String authorUsername;
    /**
     * Section compares its userID with a user's id to decide ownership, so a null link means no
     * user owns the section.
     */
    public FeedSectionLink profileSectionLink;
    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public Reason reason;
    public String magazineTarget;
    public String partnerId;
    /** The web site the section comes from. */
    public String sourceURL;
    public boolean numbered;
    public boolean isMember;
    public boolean isPrivate;
    public boolean dynamicFeed;
    public boolean magazineContributorsCanInviteOthers;
    public boolean magazineHeader;
    public boolean venetia;
    public boolean coverPage;
    public boolean shared;
    public boolean inviteEnabled;
    public boolean refreshDisabled;
    public boolean personalizationDisabled;
    public boolean hideSectionMenu;
    public boolean hideSocialActions;
    public boolean videoIcon;
    public List<Map<String, Object>> adHints;
    public List<Metric> metrics;
    /**
     * Copied into Section.contributors whenever a fetched page carries meta.
     */
    public List<Commentary> contributors;

    public boolean getDynamicFeed() {
        return dynamicFeed;
    }

    public String getMagazineTarget() {
        return magazineTarget;
    }

    public List<Map<String, Object>> getAdHints() {
        return adHints;
    }

    public boolean getVideoIcon() {
        return videoIcon;
    }
}
