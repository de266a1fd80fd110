/*
 * Applies co-branding images to the hosting activity without showing any UI of its own. On
 * creation a background task makes sure BrandManager has stored the branding images and loads two
 * drawables from it. It then posts to the UI thread to put one drawable into the activity's banner
 * ImageView and the other beside the text of its branding TextView. The fragment's own view is an
 * empty placeholder, so adding the fragment matters only for this side effect.
 */
package com.ixsarix.managers;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.resources.R;

/**
 * Fragment to set co-branding info if any.
 */
public class CoBrandingFragment extends FragmentEx {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Storage and drawable loading run off the main thread, and the activity is looked up only
        // when the task runs, not captured here.
        AsyncExecutor.runAsync(new Runnable() {

            @Override
            public void run() {
                applyBranding();
            }

        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        /*
         * Returns an invisible placeholder view.
         */
        View result = new View(getActivity().getApplicationContext());
        // GONE keeps the placeholder from taking any layout space.
        result.setVisibility(View.GONE);
        return result;
    }

    private void applyBranding() {
        final Activity activity = getActivity();
        // The fragment may be detached by the time the background task runs; getActivity then
        // returns null and nothing is applied.
        if (activity != null) {
            // Images are written only when BrandManager reports none, so later creations reuse the
            // stored copy.
            if (!BrandManager.brandingExists(activity)) {
                BrandManager.saveBrandingImages(activity);
            }
            final Drawable bannerDrawable = BrandManager.getBrandDrawable(activity, 1);
            final Drawable brandingDrawable = BrandManager.getBrandDrawable(activity, 3);
            // Views may only be changed on the UI thread, so both drawables are loaded in the
            // background first and only the view updates are posted.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    /*
                     * Set the banner size and image
                     */
                    View view = activity.findViewById(R.id.banner);
                    if (view != null && (view instanceof ImageView)) {
                        ImageView imageView = (ImageView) view;
                        Drawable bannerImage = imageView.getDrawable();

                        /*
                         * Size the banner to its current drawable before swapping the image
                         */
                        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                        // Fixing explicit pixel sizes makes the incoming banner fit the old
                        // image's box instead of the view taking the new image's size.
                        layoutParams.height = bannerImage.getIntrinsicHeight();
                        layoutParams.width = bannerImage.getIntrinsicWidth();
                        view.setLayoutParams(layoutParams);
                        imageView.setImageDrawable(bannerDrawable);
                        if (Logger.isLoggable("CoBrandingFragment", Log.DEBUG)) {
                            String height = Integer.toString(layoutParams.height);
                            String width = Integer.toString(layoutParams.width);
                            Logger.debug("CoBrandingFragment", "Set banner size to: h = " + height + ", w = "
                                    + width);
                        }

                    }

                    /*
                     * Set the branding image
                     */
                    view = activity.findViewById(R.id.branding);
                    if (view != null && view instanceof TextView) {
                        TextView textView = (TextView) view;
                        // The drawable goes on the left at its intrinsic size, and the other three
                        // sides are cleared.
                        textView.setCompoundDrawablesWithIntrinsicBounds(brandingDrawable, null, null, null);
                    }
                }

            });
        }
    }

}
