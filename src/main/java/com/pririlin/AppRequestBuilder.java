package com.pririlin;

import android.content.Context;

import com.bumptech.glide.e_2;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

/**
 * Request builder whose options setters keep b typed as AppRequestOptions.
 */
public final class AppRequestBuilder<TranscodeType> extends k<TranscodeType> implements Cloneable {

    AppRequestBuilder(e_2 glide, l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }


    public final AppRequestBuilder<TranscodeType> setPlaceholderEmpty() {
        // If a() is already an AppRequestOptions, it is updated directly. Otherwise a new
        // AppRequestOptions is built from b first. In both cases the result replaces b.
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).setPlaceholderRes(R.drawable.empty_view);
        } else {
            b = new AppRequestOptions().applyOptions(b).setPlaceholderRes(R.drawable.empty_view);
        }
        return this;
    }

    public final AppRequestBuilder<TranscodeType> setErrorRes(int errorResourceId) {
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).setErrorRes(errorResourceId);
        } else {
            b = new AppRequestOptions().applyOptions(b).setErrorRes(errorResourceId);
        }
        return this;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return (AppRequestBuilder<TranscodeType>) super.b();
    }
}
