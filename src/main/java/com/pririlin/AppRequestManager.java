/*
 * Glide request manager whose request builders are AppRequestBuilder instances and whose default
 * options are AppRequestOptions. The String and Integer load overloads go through the typed
 * loadFromString and loadFromInteger, which depend on as(Class) to build the builder.
 * setRequestOptions wraps options of any other type before passing them on.
 */
package com.pririlin;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestManager extends RequestManager {

    public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    public final AppRequestBuilder<Drawable> loadFromString(String string) {
        // The cast assumes the inherited call builds its request through as(Class) below.
        return (AppRequestBuilder<Drawable>) super.load(string);
    }

    /**
     * Overridden so callers using the plain Glide signature still get the AppRequestBuilder
     * produced by loadFromString.
     */
    @Override
    public final RequestBuilder load(String string) {
        return loadFromString(string);
    }

    public final AppRequestBuilder<Drawable> loadFromInteger(Integer resourceId) {
        // Same cast as loadFromString; Glide treats the Integer as a resource id.
        return (AppRequestBuilder<Drawable>) super.load(resourceId);
    }

    @Override
    public final RequestBuilder load(Integer resourceId) {
        return loadFromInteger(resourceId);
    }

    @Override
    public final void setRequestOptions(RequestOptions options) {
        // Options of any other type are copied into a new AppRequestOptions, so the manager's
        // defaults always carry the app type.
        if (options instanceof AppRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new AppRequestOptions().applyOptions(options));
        }
    }

    /**
     * The casts in loadFromString and loadFromInteger depend on builders coming from here.
     */
    @Override
    public final <ResourceType> RequestBuilder<ResourceType> as(Class<ResourceType> resourceTypeClass) {
        return new AppRequestBuilder<>(this.glide, this, resourceTypeClass, this.context);
    }

}
