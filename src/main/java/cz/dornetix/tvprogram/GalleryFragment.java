/*
 * Shows one image from the static currentShow's gallery at the index passed as argument "ed",
 * together with a "position / total" counter. currentShow must be set before the view is created.
 * A cached image is loaded directly, and otherwise an ImageLoadingTask fetches it into the view.
 */
package cz.dornetix.tvprogram;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.dornetix.tvprogram.model.ShowDetail;

public class GalleryFragment extends Fragment implements IDebugSwitch, Constants {

	private ImageView imageView;
	private int position;
	public static ShowDetail currentShow;

	/**
	 * Any exception, for instance while currentShow is still null, returns null instead of a URL.
	 */
	public static String getImageUrl(int i) {
		try {
			String urlImg = currentShow.getImageUrl(i);
			return passThrough(urlImg);
		} catch (Exception e) {
			return null;
		}
	}
	private static String passThrough(String url) {
		return url;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.image_activity, container, false);
		// Zero-based index; updateCounter shows it plus one, so index 0 of 5 images reads "1 / 5".
		position = getArguments().getInt("ed");
		return rootView;
	}

	@Override
	public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
		super.onViewCreated(fragmentView, null);
		try {
			String url = getImageUrl(position);
			imageView = (ImageView) getView().findViewById(R.id.galeryimageview_0);
			// A cached image is set at once; otherwise the view starts empty until the task
			// finishes.
			if (App.isImageCached(url)) {
				Bitmap b = App.loadImage(url, true);
				imageView.setImageBitmap(b);
			} else {
				new ImageLoadingTask(imageView, 0, null).startLoading(url);
			}
			updateCounter();
		} catch (Exception e) {
			DebugLog.logError(e);
		}
	}

	private void updateCounter() {
		try {
			TextView v = (TextView) getView().findViewById(R.id.galeryimageview_text_0);
			v.setText((position+1) +" / " + currentShow.getGalleryCount());
		} catch (Exception e) {
			DebugLog.logError(e);
		}

	}


}
