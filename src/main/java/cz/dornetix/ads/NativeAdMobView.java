/*
 * Presents one native ad in a FrameLayout. setNativeAd writes the headline and first image into
 * the title and image views, sizes the image container to the image's aspect ratio and registers
 * the views with the NativeAdView. The image, media and title views may be null, and the text,
 * image and sizing steps skip them when they are. onDestroy detaches the view and destroys both
 * the NativeAdView and the current ad.
 */
package cz.dornetix.ads;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.List;

@SuppressLint ("ViewConstructor")
public class NativeAdMobView extends FrameLayout {


    // Told the ad unit id after each non-null ad has been bound to the views.
    public interface EventListener {

        void onAdLoaded (String adUnitId);
    }

    public static class Builder {

    }

    private ImageView imageView;
    private View imageContainer;
    private MediaView mediaView;
    private TextView titleView;
    private View layoutView;
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;
    private EventListener listener;
    private String adUnitId;

    protected NativeAdMobView () {
        super (null);
    }

    @Nullable
    public ImageView getImageView () {
        return imageView;
    }

    public View getLayoutView () {
        return layoutView;
    }

    @Nullable
    public MediaView getMediaView () {
        return mediaView;
    }

    @Nullable
    public TextView getTitleView () {
        return titleView;
    }

    @OnLifecycleEvent (Lifecycle.Event.ON_DESTROY)
    public void onDestroy () {
        ViewGroup parent = (ViewGroup) this.getParent ();

        if (parent != null)
            parent.removeView (this);

        // Cleared first so that no further onAdLoaded reaches the host.
        listener = null;

        nativeAdView.destroy ();

        if (nativeAd != null) {
            nativeAd.destroy ();
        }

        nativeAd = null;
    }

    // A null ad clears the field, and the views keep whatever they showed before.
    private void setNativeAd (@Nullable NativeAd nativeAd) {
        // The ad held before is released once the field no longer holds it.
        if (this.nativeAd != null && this.nativeAd != nativeAd) {
            this.nativeAd.destroy ();
        }
        this.nativeAd = nativeAd;

        if (nativeAd != null) {
            if (titleView != null) {
                titleView.setText (nativeAd.getHeadline ());
            }

            List<NativeAd.Image> adImages = nativeAd.getImages ();

            Drawable d = null;

            // Only the first image is used. An empty list leaves d null, which clears the image
            // view below.
            if (!adImages.isEmpty ()) {
                d = adImages.get (0).getDrawable ();
            }

            if (imageContainer != null && d != null) {
                int width = imageContainer.getMeasuredWidth ();

                if (width > 0 && d.getIntrinsicHeight () > 0) {
                    // Height follows the drawable's aspect ratio at the measured width, in integer
                    // math: width 1080 with a 600 by 300 drawable gives 1080*300/600 = 540. Before
                    // the container has been measured, its width is 0 and the height is left
                    // alone.
                    imageContainer.getLayoutParams ().height = (width * d.getIntrinsicHeight ()) / d.getIntrinsicWidth ();
                }
            }

            if (imageView != null)
                imageView.setImageDrawable (d);

            nativeAdView.setNativeAd (nativeAd);
            nativeAdView.setImageView (imageView);
            nativeAdView.setHeadlineView (titleView);
            nativeAdView.setMediaView (mediaView);

            // Fires only for a non-null ad, after the views are bound.
            if (listener != null)
                listener.onAdLoaded (adUnitId);
        }
    }

}
