/*
 * Holds a media address with an optional pixel size, plus server-sent customizations. Those
 * customizations carry render hints that place an item in a gallery: which gallery, its title, its
 * layout list and the item's box index in that layout. Only the address and the gallery layout
 * have setters, so both can be replaced after parsing.
 */
package flipboard.model;

import java.util.List;

/**
 * How an item is to be shown differently from its defaults: the video to play and, for gallery images, the gallery
 * it belongs to.
 */
public class FeedItemCustomizer {

    public static class Customizations {
        private ItemRenderHints itemRenderHints;

        public ItemRenderHints getItemRenderHints() {
            return itemRenderHints;
        }
    }

    public static class ItemRenderHints {
        private String galleryId;
        private String galleryTitle;
        private List<Object> galleryLayout;
        /**
         * Primitive, so it reads 0 when the data leaves it out, which cannot be told apart from
         * the first box.
         */
        private int galleryLayoutBoxIndex;

        public String getGalleryId() {
            return galleryId;
        }

        public String getGalleryTitle() {
            return galleryTitle;
        }

        public List<Object> getGalleryLayout() {
            return galleryLayout;
        }

        public void setGalleryLayout(List<Object> galleryLayout) {
            this.galleryLayout = galleryLayout;
        }

        public int getGalleryLayoutBoxIndex() {
            return galleryLayoutBoxIndex;
        }
    }

    private String url;
    /**
     * Boxed, so width and height may be null where no size is known.
     */
    private Integer width;
    private Integer height;
    /**
     * Never set by either constructor, so getCustomizations returns null unless the parsed data
     * supplied it; check before reading render hints.
     */
    private Customizations customizations;

    private FeedItemCustomizer() {
    }

    public FeedItemCustomizer(String url, Integer width, Integer height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Customizations getCustomizations() {
        return customizations;
    }
}
