/*
 * Holds the layout id and child view ids of a publisher's native ad layout, built through Builder,
 * and turns an inflated layout into a NativeViewHolder of typed children. NativeAdRender inflates
 * with the layout id and looks up the views it fills with the other ids.
 */
package com.sytalia.nativead;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

public class ViewBinder {
    final int layoutId;
    final int titleId;
    final int textId;
    final int mainImageId;
    final int iconImageId;
    final int actionButtonId;
    final int videoId;


    private ViewBinder(Builder builder) {
        this.layoutId = builder.layoutId;
        this.titleId = builder.titleId;
        this.textId = builder.textId;
        this.mainImageId = builder.mainImageId;
        this.iconImageId = builder.iconImageId;
        this.actionButtonId = builder.actionButton;
        this.videoId = builder.videoId;
    }

    /**
     * Only the layout id is required; any id that is not set stays 0.
     */
    public static final class Builder {
        private final int layoutId;
        private int titleId;
        private int textId;
        private int mainImageId;
        private int iconImageId;
        private int actionButton;
        private int videoId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public final Builder titleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public final Builder textId(int textId) {
            this.textId = textId;
            return this;
        }

        public final Builder mainImageId(int mainImageId) {
            this.mainImageId = mainImageId;
            return this;
        }

        public final Builder iconImageId(int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public final Builder actionButtonId(int actionButton) {
            this.actionButton = actionButton;
            return this;
        }

        public final Builder playerId(int videoId) {
            this.videoId = videoId;
            return this;
        }

        public final ViewBinder build() {
            return new ViewBinder(this);
        }
    }

    public static class NativeViewHolder {
        /**
         * A shared holder with every field null, returned when a found view has the wrong type;
         * NativeAdRender caches it like any other holder.
         */
        static final NativeViewHolder EMPTY_VIEW_HOLDER = new NativeViewHolder();
        public View mainView;
        public TextView titleView;
        public TextView textView;
        public ImageView mainImageView;
        public ImageView iconImageView;
        public Button actionButton;
        public VideoView videoView;

        private NativeViewHolder() {
        }

        /**
         * mainView is the ad view itself; the typed findViewById assignments throw
         * ClassCastException when an id matches a view of another type, and the shared empty
         * holder then replaces the whole result.
         */
        static NativeViewHolder fromViewBinder(View adView, ViewBinder binder) {
            NativeViewHolder viewHolder = new NativeViewHolder();
            viewHolder.mainView = adView;
            try {
                viewHolder.titleView = adView.findViewById(binder.titleId);
                viewHolder.textView = adView.findViewById(binder.textId);
                viewHolder.mainImageView = adView.findViewById(binder.mainImageId);
                viewHolder.iconImageView = adView.findViewById(binder.iconImageId);
                viewHolder.actionButton = adView.findViewById(binder.actionButtonId);

                // The video view is type-checked instead, so a non-VideoView under that id leaves
                // videoView null without emptying the holder.
                View videoView = adView.findViewById(binder.videoId);
                if (videoView instanceof VideoView) {
                    viewHolder.videoView = (VideoView) videoView;
                }

                return viewHolder;
            } catch (ClassCastException exception) {
                return EMPTY_VIEW_HOLDER;
            }
        }
    }
}
