/*
 * Loads images into ImageViews with Glide, using center crop and a placeholder drawable. Remote
 * images are addressed by appending a path to the server_url string resource; the default profile
 * image is loaded from a local drawable.
 */
package com.pririlin.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pririlin.AppRequestManager;
import com.pririlin.R;

public final class ImageLoader {
    public static void loadProfileImage(Context context, String imageName, ImageView imageView) {
        // The name is appended as given, with no encoding, after the fixed "profilesimg/" segment.
        String imageUrl = context.getString(R.string.server_url) + "profilesimg/" + imageName;
        loadImageWithPlaceholder(context, imageUrl, R.drawable.ic_profile_image, imageView);
    }

    public static void loadImage(Context context, String imagePath, ImageView imageView) {
        String imageUrl = context.getString(R.string.server_url) + imagePath;
        // General images use the empty_view drawable as placeholder, unlike profile images.
        loadImageWithPlaceholder(context, imageUrl, R.drawable.empty_view, imageView);
    }

    /**
     * Loads the drawable itself, so the view shows the default image without any network request.
     */
    public static void loadDefaultProfileImage(Context context, ImageView imageView) {
        ((AppRequestManager) Glide.with(context))
                .loadFromInteger(R.drawable.ic_profile_image)
                .centerCrop()
                .placeholder(R.drawable.ic_profile_image)
                .into(imageView);
    }

    /**
     * The cast only succeeds when Glide.with returns an AppRequestManager; otherwise it throws
     * ClassCastException.
     */
    private static void loadImageWithPlaceholder(Context context, String imageUrl, int placeholderRes, ImageView imageView) {
        ((AppRequestManager) Glide.with(context))
                .loadFromString(imageUrl)
                .centerCrop()
                .placeholder(placeholderRes)
                .into(imageView);
    }
}
