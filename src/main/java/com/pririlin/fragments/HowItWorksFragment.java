/*
 * Shows a title and a drawable image, both taken from the arguments set by newInstance. The image
 * is first decoded for its bounds only, then decoded again at a power-of-two sample size chosen
 * against the screen size in dp. The resulting bitmap is held in a field and recycled when the
 * view is destroyed.
 */
package com.pririlin.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlin.R;

public final class HowItWorksFragment extends Fragment {

    private Bitmap bitmap;

    public HowItWorksFragment() { }

    public static HowItWorksFragment newInstance(int image, String title) {
        HowItWorksFragment fragment = new HowItWorksFragment();
        Bundle args = new Bundle();
        args.putString("itemTitle", title);
        args.putInt("image", image);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater
            inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout
                .how_it_works_fragment, container, false);
        if (getArguments() != null) {
            String title = getArguments().getString("itemTitle");
            int image = getArguments().getInt("image");
            // Set title text
            ((TextView) rootView.findViewById(R.id.how_it_works_title))
                    .setText(title);
            // Get the ImageView and set corresponding image
            ImageView imageView
                    = (ImageView) rootView.findViewById(R.id.how_it_works_image);

            // Reduce bitmap size in order to avoid out of memory error
            DisplayMetrics displayMetrics
                    = getResources().getDisplayMetrics();
            int screenHeight = displayMetrics.heightPixels;
            int screenWidth = displayMetrics.widthPixels;
            // Screen size in dp is the target, for example 1080x1920 px at density 3 gives
            // 360x640.
            float dpHeight = screenHeight / displayMetrics.density;
            float dpWidth = screenWidth / displayMetrics.density;
            Resources res = getResources();
            BitmapFactory.Options options
                    = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res,
                    image, options);
            // Calculate inSampleSize
            options.inSampleSize
                    = calculateInSampleSize(options, (int) dpWidth, (int) dpHeight);
            // Decode image file
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(res, image,
                    options);
            // Set image
            imageView.setImageBitmap(bitmap);
        }

        return rootView;
    }

    /**
     * Calculates a power-of-two sample size for decoding the image.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                             int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 2000x3000 image for 360x640 has halves of 1000 and 1500. These stay above the
        // target at sizes 1 and 2, but 1500/4=375 is not above 640, so the result is 4 and the
        // image decodes at 500x750. An image within both limits keeps 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // half height and half width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Recycle bitmap
        if (bitmap != null) {
            // Recycling frees the pixel memory when the view goes, and nulling the field keeps a
            // second call from recycling again.
            bitmap.recycle();
            bitmap = null;
        }
    }

}
