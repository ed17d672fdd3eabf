package flipboard.service;

import java.util.List;

import flipboard.model.ConfigService;

/**
 * The app's settings as the server's config.json gives them; the values here stand until it has loaded.
 */
public class RemoteConfig {
    private static volatile RemoteConfig instance = new RemoteConfig();

    public String copyrightUrl;
    public String trademarkUrl;
    public String nextArticleMode = "enabled";
    public long similarArticleDelaySeconds = -1;
    public int maxNumberEmailsPerLookupRequest = 50;
    public boolean enableVenetiaNotes;
    public boolean enableVenetiaMagazineAdvancement;
    public boolean enableLessLikeThis;
    public boolean enableBoards;
    public List<ConfigService> services;

    public static RemoteConfig instance() {
        return instance;
    }

    static void set(RemoteConfig config) {
        instance = config;
    }
}
