/*
 * Forwards each Glide setup callback to one MyAppGlideModule instance held in a field, so that
 * module alone decides the builder options, the registered components and whether manifest modules
 * are parsed. No module class is excluded, and the factory it returns makes Glide build its
 * request managers through GeneratedRequestManagerFactory.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.pririlin.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Glide 4.8.0 looks this class up by name; it hands Glide the app's module and the factory that
 * makes every request manager an AppRequestManager.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyAppGlideModule appGlideModule = new MyAppGlideModule();

    GeneratedAppGlideModuleImpl() {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set excludes no other module class.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
