/*
 * A feed item as read from the server, with getters that derive what the UI needs. They give its
 * kind from type or groupType, its title and excerpt with HTML removed, its source domain, and the
 * first image or inline video found in itself, the item it refers to or its children. Another
 * getter tests whether its image can fill a screen area. It also holds user state (liked,
 * bookmarked, pinned) and like, comment and share counts. setLiked, setCommentCount and addFlip
 * change those counts on a lazily created commentary object and then call every registered
 * RefreshViewCallback. Transient fields hold client-side links: parent group, ad holder, native ad
 * objects and disco module style.
 */
package flipboard.model;

import android.content.res.Resources;
import android.text.Html;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.gui.section.RefreshViewCallback;
import flipboard.gui.section.item.DiscoModStyle;
import flipboard.service.AdManager;
import flipboard.service.User;

/**
 * An item of a feed as the server sends it. Its kind follows from {@code type} (and {@code groupType} for groups);
 * related items (items, refersTo, referredByItems, captionItem) are the ones the server sent with it.
 */
public class FeedItem implements ItemFromServer {

    /** Told when the like, comment or share counts of an item change. */
    public interface CommentaryChangedObserver {
        void onCommentaryChanged(FeedItem item);
    }

    public static class GroupRenderHints {
        private String preferredLayoutStyle;

        public String getPreferredLayoutStyle() {
            return preferredLayoutStyle;
        }
    }

    /** An area must be at least this fraction of the image width, and of similar shape, to show it full bleed. */
    private static final float MIN_IMAGE_TO_AREA_WIDTH = 0.5f;
    /**
     * The image's width-to-height ratio divided by the area's must lie strictly between 1/1.5 and
     * 1.5. For example, a 4:3 image in a 16:9 area gives 1.333 / 1.778 = 0.75, which is inside the
     * range.
     */
    private static final float MAX_ASPECT_DIFFERENCE = 1.5f;

    private String id;
    private String sectionID;
    private String type;
    private String service;
    private String groupType;
    private String title;
    private String text;
    private String excerptText;
    private long dateCreated;
    private String sourceURL;
    private String sourceAMPURL;
    private String sourceDomain;
    private String socialActivityId;
    private String userid;
    private String authorUsername;
    private String authorDisplayName;
    private Image authorImage;
    private Image image;
    private String sectionIdToReportWhenFlagged;
    private List<FeedSectionLink> sectionLinks;
    private Reason reason;
    private GroupRenderHints groupRenderHints;
    private List<FeedItem> items;
    private FeedItem refersTo;
    private List<FeedItem> referredByItems;
    private FeedItem captionItem;
    private String videoService;
    private String h264URL;
    private FeedItemCustomizer customizer;
    private String backgroundColor;
    private boolean pinned;
    private boolean bookmarked;
    private boolean liked;
    private boolean paywall;
    /**
     * Created by getCommentary on first read, so the counting methods never see it null.
     */
    private CommentaryResult.Item<FeedItem> commentary;
    private Ad.MetricValues metricValues;
    private Ad flintAd;

    /**
     * The transient fields are excluded by serializers that honor the modifier. parentGroup is set
     * on each child by setItems.
     */
    private transient FeedItem parentGroup;
    private transient AdManager.AdHolder adHolder;
    private transient DiscoModStyle discoModStyle;
    private transient UnifiedNativeAd dfpUnifiedNativeAd;
    private transient NativeCustomTemplateAd dfpNativeCustomTemplateAd;
    /**
     * Created on the first addObserver. A copy-on-write list lets an observer add or remove itself
     * while notifyObservers is iterating.
     */
    private transient List<RefreshViewCallback> observers;

    public FeedItem() {
    }

    public FeedItem(String type) {
        // Every other field stays at its default (null, 0 or false).
        this.type = type;
    }

    // identity and text

    public String getId() {
        return id;
    }

    /**
     * Returns the same value as getId.
     */
    public String getIdString() {
        return id;
    }

    public String getSectionID() {
        return sectionID;
    }

    /** The section the item was loaded into; a group's children are in it too. */
    public void setSectionID(String sectionID) {
        // The recursion reaches every level of nested groups. setItems does not copy the section
        // id, so children set afterwards keep their own.
        this.sectionID = sectionID;
        if (items != null) {
            for (FeedItem child : items) {
                child.setSectionID(sectionID);
            }
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isType(String type) {
        // The argument is the receiver of equals, so it must not be null; a null own type simply
        // gives false.
        return type.equals(this.type);
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getTitle() {
        return title;
    }

    public String getStrippedTitle() {
        // Html.fromHtml drops tags and decodes entities, then the ends are trimmed. For example,
        // "<b>Hi</b> &amp; bye " becomes "Hi & bye". Null stays null.
        return stripHtml(title);
    }

    public String getText() {
        return text;
    }

    public String getStrippedExcerptText() {
        return stripHtml(excerptText);
    }

    public String getCaptionText() {
        // The caption comes from the separate caption item, not from this item's own text.
        return captionItem != null ? captionItem.text : null;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public String getTopicName() {
        FeedSectionLink topic = getTopicSectionLink();
        // The title of the first link of type "topic", or null when there is none.
        return topic != null ? topic.title : null;
    }

    public String getSocialActivityId() {
        return socialActivityId;
    }

    public String socialServiceName() {
        // Returns the same value as getService.
        return service;
    }

    public String getUserid() {
        return userid;
    }

    public String getAuthorUsername() {
        return authorUsername;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public Image getAuthorImage() {
        return authorImage;
    }

    public String getSectionIdToReportWhenFlagged() {
        return sectionIdToReportWhenFlagged;
    }

    public String publisherDisplayName() {
        // Falls back to getSourceDomain, which can derive the domain from sourceURL.
        return authorDisplayName != null ? authorDisplayName : getSourceDomain();
    }

    // kinds

    public boolean isGroup() {
        // Each kind check puts the constant first, so a null type or groupType gives false instead
        // of throwing.
        return "group".equals(type);
    }

    public boolean isImage() {
        return "image".equals(type);
    }

    public boolean isVideo() {
        return "video".equals(type);
    }

    public boolean isAudio() {
        return "audio".equals(type);
    }

    public boolean isPost() {
        return "post".equals(type);
    }

    public boolean isSection() {
        return "section".equals(type);
    }

    public boolean isSectionCover() {
        return "sectionCover".equals(type);
    }

    public boolean isAlbum() {
        return "album".equals(type);
    }

    public boolean isStatus() {
        return "status".equals(type);
    }

    public boolean isStoryBoard() {
        return "storyboard".equals(type);
    }

    public boolean isStoryboardSection() {
        return "storyboardSection".equals(type);
    }

    public boolean isSponsoredStoryboard() {
        return "sponsoredStoryboard".equals(type);
    }

    public boolean isPromotedAction() {
        return "promotedAction".equals(type);
    }

    public boolean isActivityItem() {
        return "activity".equals(type);
    }

    public boolean isNativeAd() {
        return "nativeAd".equals(type);
    }

    public boolean isMraidAd() {
        return "mraid".equals(type);
    }

    public boolean isMraidAdx() {
        return "mraidAdx".equals(type);
    }

    public boolean isMraidFullBleed() {
        return "mraidFullBleed".equals(type);
    }

    public boolean isVideoAd() {
        return "videoAd".equals(type);
    }

    public boolean isRateMe() {
        return "rateMe".equals(type);
    }

    public boolean isRoundUp() {
        // Round-up and disco module are group kinds, so these two read groupType, not type.
        return "roundup".equals(groupType);
    }

    public boolean isDiscoMod() {
        return "discoMod".equals(groupType);
    }

    public boolean isFromThirdPartyService() {
        // A null service counts as not third party.
        return service != null && !"flipboard".equals(service);
    }

    public boolean isFromMastodon() {
        return "mastodon".equals(service);
    }

    /** A status that only repeats someone else's post. */
    public boolean isRetweetText() {
        // The prefix match is case-sensitive and needs the space before the at sign.
        return isStatus() && text != null && text.startsWith("RT @");
    }

    public boolean isAMP() {
        return sourceAMPURL != null;
    }

    // related items

    public List<FeedItem> getItems() {
        return items;
    }

    /** The children of a group get this item as their parentGroup. */
    public void setItems(List<FeedItem> items) {
        this.items = items;
        // A null list clears the children. Children of the previous list keep their old
        // parentGroup link.
        if (items != null) {
            for (FeedItem child : items) {
                child.parentGroup = this;
            }
        }
    }

    public FeedItem getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(FeedItem parentGroup) {
        this.parentGroup = parentGroup;
    }

    public FeedItem getRefersTo() {
        return refersTo;
    }

    public List<FeedItem> getReferredByItems() {
        return referredByItems;
    }

    public void setReferredByItems(List<FeedItem> referredByItems) {
        this.referredByItems = referredByItems;
    }

    public FeedItem getCaptionItem() {
        return captionItem;
    }

    /** The item that flipped or shared this one, if the server sent it. */
    public FeedItem getFlipAttributionItem() {
        // Only the first referring item is used; an empty list is treated like null.
        return referredByItems != null && !referredByItems.isEmpty() ? referredByItems.get(0) : null;
    }

    public boolean hasItemActionBarAttribution() {
        return getFlipAttributionItem() != null;
    }

    /** Follows refersTo to the item that was shared in the first place. */
    public FeedItem findOriginal() {
        FeedItem original = this;
        // Walks the whole chain. For example, A refers to B and B refers to C, so A gets C; an
        // item with no refersTo gets itself.
        while (original.refersTo != null) {
            original = original.refersTo;
        }
        return original;
    }

    // section links

    public List<FeedSectionLink> getSectionLinks() {
        return sectionLinks;
    }

    private FeedSectionLink findSectionLink(String linkType) {
        if (sectionLinks != null) {
            // Returns the first link of the type in list order. The type string is the receiver,
            // so links with a null type are skipped.
            for (FeedSectionLink link : sectionLinks) {
                if (linkType.equals(link.type)) {
                    return link;
                }
            }
        }
        return null;
    }

    public FeedSectionLink getAuthorSectionLink() {
        return findSectionLink("author");
    }

    public FeedSectionLink getTopicSectionLink() {
        return findSectionLink("topic");
    }

    public FeedSectionLink getDetailSectionLink() {
        return findSectionLink("detail");
    }

    public FeedSectionLink getMoreStoriesUserSectionLink() {
        return findSectionLink("moreStories");
    }

    public List<FeedSectionLink> getRelatedTopics() {
        // Collects every topic link in order into a new list on each call; with no links the
        // result is empty, never null.
        List<FeedSectionLink> topics = new ArrayList<>();
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if ("topic".equals(link.type)) {
                    topics.add(link);
                }
            }
        }
        return topics;
    }

    public Reason getReason() {
        return reason;
    }

    public GroupRenderHints getGroupRenderHints() {
        return groupRenderHints;
    }

    // source

    public String getSourceURL() {
        return sourceURL;
    }

    public String getSourceAMPURL() {
        return sourceAMPURL;
    }

    public String getSourceDomain() {
        // A stored sourceDomain always wins. With neither a domain nor a URL the result is null.
        if (sourceDomain != null || sourceURL == null) {
            return sourceDomain;
        }
        try {
            String host = new URI(sourceURL).getHost();
            return host != null && host.startsWith("www.") ? host.substring(4) : host;
        } catch (Exception e) {
            return null;
        }
    }

    // media

    /** The item's own image, else the one of the item it refers to, else the first child's. */
    public Image getAvailableImage() {
        // Depth first: the own image, then the whole refersTo chain recursively, then each child
        // in order and everything it leads to. The first image found wins.
        if (image != null) {
            return image;
        }
        Image referredImage = refersTo != null ? refersTo.getAvailableImage() : null;
        if (referredImage != null) {
            return referredImage;
        }
        if (items != null) {
            for (FeedItem child : items) {
                Image childImage = child.getAvailableImage();
                if (childImage != null) {
                    return childImage;
                }
            }
        }
        return null;
    }

    public int getImageCount() {
        // The own image counts once, plus one for each child whose available image exists, even
        // one borrowed from that child's refersTo. For example, no own image and two children with
        // images gives 2. An image reached only through this item's refersTo is not counted.
        int count = image != null ? 1 : 0;
        if (items != null) {
            for (FeedItem child : items) {
                if (child.getAvailableImage() != null) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * True when the image is large enough and close enough in shape to fill an area of the given fractions of the
     * screen.
     */
    public boolean canShowFullBleedImage(float areaWidth, float areaHeight) {
        Image available = getAvailableImage();
        if (available == null || available.getWidth() <= 0 || available.getHeight() <= 0) {
            return false;
        }
        // These are the whole screen's metrics from the system resources, not this window's. For
        // example, a 1080x1920 screen with fractions 1 and 0.5 gives a 1080x960 area. An image of
        // 1200x1000 then has ratio 1.2 / 1.125 = 1.07, and 1200 >= 540, so the result is true.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float areaPixelWidth = areaWidth * metrics.widthPixels;
        float areaPixelHeight = areaHeight * metrics.heightPixels;
        // A zero or negative fraction gives false here, before the aspect division could divide by
        // zero.
        if (areaPixelWidth <= 0 || areaPixelHeight <= 0) {
            return false;
        }
        float aspectRatio = ((float) available.getWidth() / available.getHeight()) / (areaPixelWidth / areaPixelHeight);
        return available.getWidth() >= areaPixelWidth * MIN_IMAGE_TO_AREA_WIDTH
                && aspectRatio < MAX_ASPECT_DIFFERENCE && aspectRatio > 1 / MAX_ASPECT_DIFFERENCE;
    }

    public String getVideoService() {
        return videoService;
    }

    @Override
    public String getH264URL() {
        return h264URL;
    }

    public FeedItemCustomizer getCustomizer() {
        return customizer;
    }

    public void setCustomizer(FeedItemCustomizer customizer) {
        this.customizer = customizer;
    }

    public String getCustomizerVideoUrl() {
        return customizer != null ? customizer.getUrl() : null;
    }

    public String getVideoUrl() {
        // The customizer's URL comes first, then the H.264 URL, then the source page URL.
        String customizerVideoUrl = getCustomizerVideoUrl();
        if (customizerVideoUrl != null) {
            return customizerVideoUrl;
        }
        return h264URL != null ? h264URL : sourceURL;
    }

    /** This video, or the first inline (H.264) video this item refers to or holds. */
    public FeedItem getInlineH264VideoItem() {
        // Checks itself, then the refersTo chain recursively, then only the direct children;
        // grandchildren and the children's own refersTo are not searched.
        if (isVideo() && h264URL != null) {
            return this;
        }
        FeedItem referredVideo = refersTo != null ? refersTo.getInlineH264VideoItem() : null;
        if (referredVideo != null) {
            return referredVideo;
        }
        if (items != null) {
            for (FeedItem child : items) {
                if (child.isVideo() && child.h264URL != null) {
                    return child;
                }
            }
        }
        return null;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public DiscoModStyle getDiscoModStyle() {
        return discoModStyle;
    }

    public void setDiscoModStyle(DiscoModStyle discoModStyle) {
        this.discoModStyle = discoModStyle;
    }

    // user state and social

    public boolean getPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public boolean isLikeable() {
        // An item is likeable only when it has a social activity id.
        return socialActivityId != null;
    }

    public boolean isLiked() {
        return liked;
    }

    /** A change of the like state moves the like count with it and tells the observers. */
    public void setLiked(boolean liked) {
        // Only a real change counts: the count moves by one, never below zero, and observers are
        // told. For example, unliking with a count of 0 leaves 0. The count is read with hiding
        // off, so the stored value is the one changed.
        if (this.liked != liked) {
            this.liked = liked;
            CommentaryResult.Item<FeedItem> counts = getCommentary();
            counts.setLikeCount(Math.max(0, counts.likeCount(false) + (liked ? 1 : -1)));
            notifyObservers();
        }
    }

    /** A posted or removed comment moves the comment count; the observers are told. */
    public void setCommentCount(int count) {
        CommentaryResult.Item<FeedItem> counts = getCommentary();
        // Observers are told only when the count differs from the stored one.
        if (counts.commentCount() != count) {
            counts.setCommentCount(count);
            notifyObservers();
        }
    }

    /** A flip the server took moves the flip count; the observers are told. */
    public void addFlip() {
        CommentaryResult.Item<FeedItem> counts = getCommentary();
        // Each call adds one and notifies, with no check for duplicates.
        counts.setShareCount(counts.shareCount(false) + 1);
        notifyObservers();
    }

    /** Never null: an item the server sent no commentary for has zero counts. */
    public CommentaryResult.Item<FeedItem> getCommentary() {
        if (commentary == null) {
            commentary = new CommentaryResult.Item<>();
        }
        return commentary;
    }

    public boolean getCanMute() {
        // A domain is enough, including one derived from sourceURL.
        return getSourceDomain() != null;
    }

    public boolean getPaywall() {
        return paywall;
    }

    public boolean canShareUrl() {
        // An empty URL counts as none.
        return sourceURL != null && !sourceURL.isEmpty();
    }

    public boolean getCanShareLink() {
        // An item carrying an ad is never link-shareable.
        return canShareUrl() && flintAd == null;
    }

    public boolean isAuthor(User user) {
        // A null userid gives false; the user must not be null.
        return userid != null && userid.equals(user.uid);
    }

    public void addObserver(RefreshViewCallback observer) {
        if (observers == null) {
            observers = new CopyOnWriteArrayList<>();
        }
        // Registering twice adds nothing, since contains uses equals.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(RefreshViewCallback observer) {
        if (observers != null) {
            observers.remove(observer);
        }
    }

    private void notifyObservers() {
        if (observers != null) {
            for (RefreshViewCallback observer : observers) {
                // Callbacks run on the caller's thread, in registration order.
                observer.refreshDataInView();
            }
        }
    }

    // ads

    public Ad.MetricValues getMetricValues() {
        return metricValues;
    }

    public void setMetricValues(Ad.MetricValues metricValues) {
        this.metricValues = metricValues;
    }

    public Ad getFlintAd() {
        return flintAd;
    }

    public AdManager.AdHolder getAdHolder() {
        return adHolder;
    }

    public void setAdHolder(AdManager.AdHolder adHolder) {
        this.adHolder = adHolder;
    }

    public UnifiedNativeAd getDfpUnifiedNativeAd() {
        return dfpUnifiedNativeAd;
    }

    public NativeCustomTemplateAd getDfpNativeCustomTemplateAd() {
        return dfpNativeCustomTemplateAd;
    }

    private static String stripHtml(String html) {
        return html != null ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim() : null;
    }
}
