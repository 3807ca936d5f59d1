/*
 * Keeps a Glide request builder's options typed as AppRequestOptions, so the project's own setters
 * stay chained. Each setter first checks the builder's mutable options. An AppRequestOptions is
 * changed in place; any other options are first copied into a new AppRequestOptions through
 * applyOptions. Either way, the result is stored back in requestOptions. AppRequestManager.as is
 * where these builders are created.
 */
package com.pririlin;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Request builder whose options setters keep requestOptions typed as AppRequestOptions.
 */
public final class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so instances are made by AppRequestManager.as and not by code outside the
     * package.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }


    public final AppRequestBuilder<TranscodeType> placeholder(int placeholderResourceId) {
        // If getMutableOptions() is already an AppRequestOptions, it is updated directly. Otherwise a new
        // AppRequestOptions is built from requestOptions first. In both cases the result replaces requestOptions.
        if (getMutableOptions() instanceof AppRequestOptions) {
            requestOptions = ((AppRequestOptions) getMutableOptions()).setPlaceholderRes(placeholderResourceId);
        } else {
            requestOptions = new AppRequestOptions().applyOptions(requestOptions).setPlaceholderRes(placeholderResourceId);
        }
        return this;
    }

    /**
     * Same two-branch pattern as placeholder. The else branch copies the current options first, so
     * earlier settings survive the centre crop.
     */
    public final AppRequestBuilder<TranscodeType> centerCrop() {
        if (getMutableOptions() instanceof AppRequestOptions) {
            requestOptions = getMutableOptions().centerCrop();
        } else {
            requestOptions = new AppRequestOptions().applyOptions(requestOptions).centerCrop();
        }
        return this;
    }

    /**
     * Sets the error drawable resource through AppRequestOptions.setErrorRes, converting the
     * options first when they are not yet the app type.
     */
    public final AppRequestBuilder<TranscodeType> setErrorRes(int errorResourceId) {
        if (getMutableOptions() instanceof AppRequestOptions) {
            requestOptions = ((AppRequestOptions) getMutableOptions()).setErrorRes(errorResourceId);
        } else {
            requestOptions = new AppRequestOptions().applyOptions(requestOptions).setErrorRes(errorResourceId);
        }
        return this;
    }

    /**
     * Narrows the return type so a copied builder keeps the app setters; the cast relies on
     * super.clone returning an instance of this class.
     */
    @Override
    public final AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }
}
