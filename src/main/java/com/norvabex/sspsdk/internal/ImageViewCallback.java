/*
 * Pairs a view with the address it requested. FetchImageTask takes the view from here, but checks
 * the view's current imageUrl rather than this url.
 */
package com.norvabex.sspsdk.internal;

import com.norvabex.sspsdk.component.imageview2.QYImageView2;

/**
 * Carries the view and the address it asked for to the fetch.
 */
public final class ImageViewCallback {
    public final QYImageView2 view;
    public final String url;

    public ImageViewCallback(QYImageView2 view, String url) {
        this.view = view;
        this.url = url;
    }
}
