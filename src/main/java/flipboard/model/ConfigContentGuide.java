package flipboard.model;

/**
 * The server's content guide configuration.
 */
public class ConfigContentGuide {
}
