package flipboard.model;

/**
 * A counted value of a section or profile, such as its followers.
 */
public class Metric {
    private String type;
    private long value;
    private String displayValue;

    public String getType() {
        return type;
    }

    public long getValue() {
        return value;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
