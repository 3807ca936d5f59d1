package com.pririlin;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.c.h;
import com.bumptech.glide.c.m;
import com.bumptech.glide.e_2;
import com.bumptech.glide.f.e;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

/**
 * Request manager that only hands AppRequestOptions to the base class and only creates
 * AppRequestBuilder instances.
 */
public final class AppRequestManager extends l {

    public AppRequestManager(e_2 glide, h lifecycle, m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    public final AppRequestBuilder<Drawable> loadFromString(String string) {
        // The cast assumes the inherited call builds its request through a(Class) below.
        return (AppRequestBuilder<Drawable>) super.a(string);
    }

    @Override
    public final k a(String string) {
        return loadFromString(string);
    }

    public final AppRequestBuilder<Drawable> loadFromInteger(Integer resourceId) {
        return (AppRequestBuilder<Drawable>) super.a(resourceId);
    }

    @Override
    public final k a(Integer resourceId) {
        return loadFromInteger(resourceId);
    }

    @Override
    public final void a(e options) {
        // Plain options are copied into an AppRequestOptions, so the AppRequestOptions casts
        // elsewhere do not fail.
        if (options instanceof AppRequestOptions) {
            super.a(options);
        } else {
            super.a(new AppRequestOptions().applyOptions(options));
        }
    }

    @Override
    public final <ResourceType> k<ResourceType> a(Class<ResourceType> resourceTypeClass) {
        // Every builder created here is an AppRequestBuilder, which the load methods' casts depend
        // on.
        return new AppRequestBuilder<>(this.a, this, resourceTypeClass, this.b);
    }

}
