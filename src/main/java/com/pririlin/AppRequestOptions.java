/*
 * RequestOptions subclass whose setters return AppRequestOptions, so option chains keep the app
 * type. The placeholder, error and apply overrides each forward to a typed method, which calls the
 * superclass version and casts its result. The cast holds as long as the superclass returns this
 * object or a copy of this class.
 */
package com.pririlin;

import com.bumptech.glide.request.RequestOptions;

public final class AppRequestOptions extends RequestOptions
        implements Cloneable {

    public final AppRequestOptions setPlaceholderRes(int placeholderResourceId) {
        return (AppRequestOptions) super.placeholder(placeholderResourceId);
    }

    @Override
    public final RequestOptions placeholder(int placeholderResourceId) {
        return setPlaceholderRes(placeholderResourceId);
    }

    public final AppRequestOptions setErrorRes(int errorResourceId) {
        return (AppRequestOptions) super.error(errorResourceId);
    }

    @Override
    public final RequestOptions error(int errorResourceId) {
        return setErrorRes(errorResourceId);
    }

    public final AppRequestOptions applyOptions(RequestOptions options) {
        return (AppRequestOptions) super.apply(options);
    }

    @Override
    public final RequestOptions apply(RequestOptions options) {
        return applyOptions(options);
    }

    @Override
    public final AppRequestOptions clone() {
        return ((AppRequestOptions) super.clone());
    }

}
