/*
 * Supplies Glide with request managers of the app's own subclass, building one AppRequestManager
 * per call from the Glide, lifecycle, tree node and context that Glide passes in.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.pririlin.AppRequestManager;

/**
 * Builds AppRequestManager, so that Glide.with(context) can be cast to it.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @Override
    public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        return new AppRequestManager(glide, lifecycle, treeNode, context);
    }
}
