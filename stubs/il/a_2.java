package il;

/**
 * Stands in for the dependency-injection library's generated-factory interface (a provider of one
 * value) that FeedActionsViewModelKey is marked with; nothing here asks it for the value.
 */
public interface a_2 {
}
