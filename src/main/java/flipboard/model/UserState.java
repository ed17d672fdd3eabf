/*
 * The user's synced state as a server answer: a revision number, the followed TOC sections, and
 * the muted authors and domains. Getters return the parsed values as they are, so a list the
 * answer left out stays null.
 */
package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The user's synced state: followed sections and what they muted.
 */
public class UserState extends FlipboardBaseResponse {
    private int revision;
    private List<TocSection> tocSections;
    private List<FeedSectionLink> mutedAuthors;
    private List<String> mutedDomains;

    public int getRevision() {
        return revision;
    }

    public List<TocSection> getTocSections() {
        return tocSections;
    }

    public List<FeedSectionLink> getMutedAuthors() {
        return mutedAuthors;
    }

    public List<String> getMutedDomains() {
        return mutedDomains;
    }
}
