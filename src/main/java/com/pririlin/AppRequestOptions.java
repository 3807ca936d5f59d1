package com.pririlin;

import com.bumptech.glide.f.e;

/**
 * Typed options. Each base-typed override routes through a typed setter, so chained calls keep the
 * AppRequestOptions type.
 */
public final class AppRequestOptions extends e
        implements Cloneable {

    public final AppRequestOptions setPlaceholderRes(int placeholderResourceId) {
        // The cast assumes the inherited call returns an AppRequestOptions. Any other type throws
        // ClassCastException.
        return (AppRequestOptions) super.a(placeholderResourceId);
    }

    @Override
    public final e a(int placeholderResourceId) {
        return setPlaceholderRes(placeholderResourceId);
    }

    public final AppRequestOptions setErrorRes(int errorResourceId) {
        return (AppRequestOptions) super.b(errorResourceId);
    }

    @Override
    public final e b(int errorResourceId) {
        return setErrorRes(errorResourceId);
    }

    public final AppRequestOptions applyOptions(e options) {
        return (AppRequestOptions) super.a(options);
    }

    @Override
    public final e a(e options) {
        return applyOptions(options);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return ((AppRequestOptions) super.a());
    }

}
