package flipboard.model;

/**
 * An item as the server sent it; the inline video player reads its H.264 stream address.
 */
public interface ItemFromServer {
    String getH264URL();
}
