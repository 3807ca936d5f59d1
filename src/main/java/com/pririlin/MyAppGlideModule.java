/*
 * Declares the app's Glide module, with no configuration of its own.
 */
package com.pririlin;

public final class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {}
