package flipboard.model.flapresponse;

/**
 * The answer to reporting an ad.
 */
public class AdReportResponse extends FlipboardBaseResponse {
}
