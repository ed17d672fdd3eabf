/*
 * Builds a horizontal row of circular author avatars with a count label beneath it. setItems
 * rebuilds the avatar image views from status items, keeping at most as many as fit across the
 * screen, and sets the label to the kept count. onMeasure then hides the avatars that don't fit
 * the actual measured width. onLayout places the avatars left to right along the top and puts the
 * label at the bottom. Tapping an avatar opens that author's section.
 */
package flipboard.gui.section;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import flipboard.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.SectionLayoutBase;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.util.ImageLoader;

import toolbox.DeviceUtil;
import toolbox.Format;

import java.util.ArrayList;
import java.util.List;

/**
 * Row showing the avatars of the authors of a section's status items, with a count label below.
 */
public class FeedSectionAvatarRow extends SectionLayoutBase {
    private int avatarSize;
    private int avatarSpacing;
    private int maxAvatars;
    private FLStaticTextView textView;
    private List<ImageView> avatarViews;

    public FeedSectionAvatarRow(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        Context context = getContext();
        textView = new FLStaticTextView(context);
        textView.setTextColor(ContextCompat.getColor(context, R.color.avatar_row_text));
        textView.setFontSize(1, 13);

        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.avatar_row_text_top_margin);
        addView(textView, lp);

        avatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_size);
        avatarSpacing = getResources().getDimensionPixelSize(R.dimen.avatar_spacing);
        // Upper bound used by setItems, taken from the screen width. For example, a 1080-pixel
        // screen with 40-pixel avatars and 8-pixel spacing gives 1080 / 48 = 22.
        maxAvatars = DeviceUtil.getScreenWidth() / (avatarSize + avatarSpacing);
        avatarViews = new ArrayList<>(maxAvatars);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        // This is the bottom edge of the content area, which the label is laid against with bottom
        // gravity.
        int height = (b - t) - getPaddingBottom();

        for (View view : avatarViews) {
            // Each call's return value advances x, so avatars sit side by side in the order
            // setItems added them.
            x += layoutChild(view, x, y, height, Gravity.TOP);
        }

        // Layout the text view under the avatars.
        layoutChild(textView, getPaddingLeft(), y, height, Gravity.BOTTOM);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 0;
        int h = 0;
        int viewCount = avatarViews.size();

        int contentWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With no positive content width, no avatar is measured, so the avatars add nothing and
        // only the label sizes the row.
        if (contentWidth > 0) {
            // Recomputed from the measured width, which can be narrower than the screen. For
            // example, 300 content pixels with 48-pixel slots keeps avatars 0 to 5 visible and
            // sets the rest GONE.
            int maxAvatars = contentWidth / (avatarSize + avatarSpacing);
            for (int i = 0; i < viewCount; i++) {
                View view = avatarViews.get(i);
                if (i < maxAvatars) {
                    view.setVisibility(View.VISIBLE);
                    measureChildView(view, widthMeasureSpec, heightMeasureSpec);
                    w += horizontalSpace(view);
                    h = Math.max(h, verticalSpace(view));
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }

        measureChildView(textView, widthMeasureSpec, heightMeasureSpec);

        // The row is as wide as the wider of the avatars and the label, and the label sits below the
        // avatars, both inside the padding.
        w = Math.max(w, horizontalSpace(textView));
        // The label's height is added rather than maxed because it sits below the avatars.
        h += verticalSpace(textView);
        setMeasuredDimension(w + getPaddingLeft() + getPaddingRight(), h + getPaddingTop() + getPaddingBottom());
    }

    public void setInverted(boolean isInverted) {
        textView.setTextColor(isInverted
                ? ContextCompat.getColor(getContext(), R.color.avatar_row_text_inverted)
                : ContextCompat.getColor(getContext(), R.color.avatar_row_text));
    }

    /**
     * Shows the avatars of the authors of the given status items, up to the number that fits on screen.
     */
    public void setItems(List<FeedItem> children) {
        // Blow away the current avatarViews and make new ones.
        for (View v : avatarViews) {
            removeView(v);
        }
        avatarViews.clear();

        int n = children.size();
        int count = 0;
        // The loop stops once maxAvatars views exist. Items that aren't status items, or that lack
        // a valid author image URL or an author section link, are skipped without counting.
        for (int i = 0; i < n && count < maxAvatars; i++) {
            FeedItem item = children.get(i);
            if (!item.isStatus() || item.getAuthorImage() == null || !item.getAuthorImage().hasValidUrl()) {
                continue;
            }

            final FeedSectionLink link = item.getAuthorSectionLink();
            if (link == null) {
                continue;
            }

            ImageView imageView = new ImageView(getContext());
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(avatarSize, avatarSize);
            // Only avatars after the first get a left margin, so the row starts flush with the
            // padding.
            if (count > 0) {
                lp.leftMargin = avatarSpacing;
            }
            ImageLoader.with(getContext()).circleCrop().placeholder(R.drawable.avatar_placeholder)
                    .load(item.getAuthorImage())
                    .into(imageView);
            addView(imageView, lp);
            avatarViews.add(imageView);
            count++;

            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link is captured per avatar, so each tap opens that avatar's own author
                    // section.
                    SectionNavigator.forFeedLink(link).start(getContext(), "layout");
                }
            });
        }
        // The label shows how many avatars were created, which can be fewer than the items passed
        // in.
        textView.setText(Format.format(getResources().getString(R.string.avatar_count_format), count));
    }
}
