package flipboard.model;

import java.util.List;

/**
 * A page layout: areas, as fractions of the page, that each hold one item. Read from the shipped
 * template data (res/raw/section_page_templates.json).
 */
public class SectionPageTemplate {
    private String name;
    private String description;
    private int numberOfItems;
    /**
     * Highest share of pages that may use this template; 0.25 means at most once in 4 pages. 0
     * means no limit.
     */
    private float maxFrequency;
    private List<String> types;
    /**
     * Item types the areas take; null takes any item, an empty list none (the template is only
     * used by name).
     */
    private List<String> itemTypes;
    private List<Area> areas;
    private boolean firstPage;
    private boolean restrictedFirstPage;
    private boolean allowOverlayLogo;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }

    public float getMaxFrequency() {
        return maxFrequency;
    }

    public List<String> getTypes() {
        return types;
    }

    public List<String> getItemTypes() {
        return itemTypes;
    }

    public List<Area> getAreas() {
        return areas;
    }

    /**
     * Each area holds its position for both orientations, so both orientations share one list.
     */
    public List<Area> getAreas(boolean portrait) {
        return areas;
    }

    public boolean isAllowedAsFirstPage(boolean restrictedSection) {
        return restrictedSection ? restrictedFirstPage : firstPage;
    }

    public boolean getAllowOverlayLogo() {
        return allowOverlayLogo;
    }

    /**
     * Position and size as fractions of the page: x, y, width and height are the portrait values;
     * landscape, when given, holds the landscape ones.
     */
    public static class Area {
        private float x;
        private float y;
        private float width;
        private float height;
        private Area landscape;
        private boolean fullBleedPortrait;
        private boolean fullBleedLandscape;

        private Area oriented(boolean portrait) {
            return portrait || landscape == null ? this : landscape;
        }

        public float getX(boolean portrait) {
            return oriented(portrait).x;
        }

        public float getY(boolean portrait) {
            return oriented(portrait).y;
        }

        public float getWidth() {
            return width;
        }

        public float getWidth(boolean portrait) {
            return oriented(portrait).width;
        }

        public float getHeight(boolean portrait) {
            return oriented(portrait).height;
        }

        public boolean getFullBleedPortrait() {
            return fullBleedPortrait;
        }

        public boolean getFullBleedLandscape() {
            return fullBleedLandscape;
        }
    }
}
