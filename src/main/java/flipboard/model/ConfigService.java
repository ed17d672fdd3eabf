package flipboard.model;

/**
 * A service the app can link accounts of, as the server's configuration describes it.
 */
public class ConfigService {
    private String id;
    private String displayName;

    public String getId() {
        return id;
    }

    public String displayName() {
        return displayName != null ? displayName : id;
    }
}
