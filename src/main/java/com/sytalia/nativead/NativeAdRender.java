/*
 * Inflates the publisher's native ad layout and fills it from an AdResponse, caching one view
 * holder per ad view so that NativeAd's later lookups reuse the same children.
 */
package com.sytalia.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sytalia.util.ResourceLoader;
import com.sytalia.entity.AdResponse;

import java.util.WeakHashMap;

public class NativeAdRender {
    /**
     * Weak keys let a holder go away with its view; getViewHolder returns null for any view bindAd
     * has not seen.
     */
    private final WeakHashMap<View, ViewBinder.NativeViewHolder> holderCache;
    private final ViewBinder binder;

    public NativeAdRender(ViewBinder binder) {
        this.binder = binder;
        this.holderCache = new WeakHashMap<View, ViewBinder.NativeViewHolder>();
    }

    View createView(Context context, ViewGroup parent) {
        // The view is not attached to parent; the caller adds the returned view.
        return LayoutInflater.from(context).inflate(this.binder.layoutId, parent, false);
    }


    Button bindAd(View adView, AdResponse template) {
        ViewBinder.NativeViewHolder holder = this.holderCache.get(adView);
        if (holder == null) {
            holder = ViewBinder.NativeViewHolder.fromViewBinder(adView, this.binder);
            holderCache.put(adView, holder);
        }

        ResourceLoader.setText(holder.textView, template.getDescription());
        ResourceLoader.setText(holder.titleView, template.getTitle());
        ResourceLoader.loadImage(holder.iconImageView, template.getIconUrl());
        ResourceLoader.loadImage(holder.mainImageView, template.getMainImageUrl());
        ResourceLoader.setVideo(holder.videoView, template.getVideoUrl());
        String actionStr = template.getActionText();
        // Action text starting with "http" is loaded as the button's background image, other text
        // becomes its label, and empty text leaves the button untouched.
        if (!TextUtils.isEmpty(actionStr)) {
            if (actionStr.startsWith("http")) {
                ResourceLoader.loadBackground((View) holder.actionButton, actionStr);
            } else {
                ResourceLoader.setText(holder.actionButton, actionStr);
            }
        }

        if (holder.mainView != null)
            holder.mainView.setVisibility(View.VISIBLE);
        // May be null; NativeAd attaches the install click only when it is not.
        return holder.actionButton;
    }

    ViewBinder.NativeViewHolder getViewHolder(View adView) {
        return this.holderCache.get(adView);
    }
}
