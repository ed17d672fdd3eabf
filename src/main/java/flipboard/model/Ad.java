package flipboard.model;

import java.util.List;

/**
 * An ad the ad server placed in a feed, with the addresses its display, impression and clicks are reported to.
 */
public class Ad {

    /** Metric addresses reported when the ad or its section is displayed, viewed or unfollowed. */
    public static class MetricValues {
        private String display;
        private String viewed;
        private String unfollow;

        public String getDisplay() {
            return display;
        }

        public String getViewed() {
            return viewed;
        }

        public String getUnfollow() {
            return unfollow;
        }
    }

    /** A script the open measurement session loads to verify the ad was seen. */
    public static class VerificationScript {
        private String vendorKey;
        private String resourceUrl;
        private String params;
    }

    private String ad_id;
    private String sub_type;
    private String impressionValue;
    private List<String> impression_tracking_urls;
    private String click_value;
    private String click_url;
    private List<String> click_tracking_urls;
    private boolean deeplink_clicks;
    private MetricValues metricValues;
    private List<VerificationScript> vendor_verification_scripts;
    private FeedItem item;

    public String getAd_id() {
        return ad_id;
    }

    public String getSub_type() {
        return sub_type;
    }

    public String getImpressionValue() {
        return impressionValue;
    }

    public List<String> getImpression_tracking_urls() {
        return impression_tracking_urls;
    }

    public String getClick_value() {
        return click_value;
    }

    public String getClick_url() {
        return click_url;
    }

    public List<String> getClick_tracking_urls() {
        return click_tracking_urls;
    }

    public boolean getDeeplink_clicks() {
        return deeplink_clicks;
    }

    public MetricValues getMetricValues() {
        return metricValues;
    }

    public List<VerificationScript> getVendor_verification_scripts() {
        return vendor_verification_scripts;
    }

    public FeedItem getItem() {
        return item;
    }
}
