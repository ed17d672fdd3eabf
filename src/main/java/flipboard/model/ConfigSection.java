package flipboard.model;

/**
 * A section card of the server's configuration, shown in card carousels.
 */
public class ConfigSection extends SearchResultItem {
}
