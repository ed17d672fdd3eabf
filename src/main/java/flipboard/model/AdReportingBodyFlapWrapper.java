package flipboard.model;

/**
 * The body of an ad report.
 */
public class AdReportingBodyFlapWrapper {
}
