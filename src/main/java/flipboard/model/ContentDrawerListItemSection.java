package flipboard.model;

/**
 * A section listed in the content drawer.
 */
public class ContentDrawerListItemSection extends SearchResultItem {
}
