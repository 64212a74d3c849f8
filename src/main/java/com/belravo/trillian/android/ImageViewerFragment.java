package com.belravo.trillian.android;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Full-screen viewer of one image: an ImageViewerRoot (swipe to dismiss) holding the zoomable
 * image. The image file path comes in the "path" argument.
 */
public class ImageViewerFragment extends Fragment {

	public View contentView;
	public View chromeView;
	public boolean chromeVisible;
	ZoomableImageView imageView;

	public ZoomableImageView getCurrentImageView() {
		return imageView;
	}

	/** Leaves the viewer: pops it off its fragment manager. */
	public void closeViewer() {
		if (isAdded()) {
			getParentFragmentManager().popBackStack();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageViewerRoot root = new ImageViewerRoot(inflater.getContext(), null);
		root.host = this;
		imageView = new ZoomableImageView(inflater.getContext());
		root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		contentView = imageView;
		String path = getArguments() != null ? getArguments().getString("path") : null;
		if (path != null) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(path));
		}
		return root;
	}
}
