/*
 * Feeds a grid of guides from its own copy of the list given at construction. Each cell shows the
 * title and a cover loaded from a URL. A recycled cell is returned untouched when its tag is a
 * Guide with the same id; any other cell is inflated fresh. Cells past position 8 that lie beyond
 * the furthest position shown so far slide up into view, and maxPositionSeen carries that state
 * between getView calls.
 */
package com.solvoto.paid_retrieve_prod_2743.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.model.Guide;

import java.util.ArrayList;
import java.util.List;

public class LibraryGridViewAdapter extends ArrayAdapter {
	private final Context context;
	private final List<Guide> guides = new ArrayList<Guide>();

	private static final int MIN_POSITION_BEFORE_ANIMATE = 8;

	private int maxPositionSeen = 0;

	public LibraryGridViewAdapter(Context context, List<Guide> guides) {
		// Resource id 0 and no list are handed to ArrayAdapter. getItem, getCount and getView are
		// overridden to use the guides field instead.
		super(context, 0);

		this.context = context;
		// The copy means later changes to the caller's list do not reach this adapter.
		this.guides.addAll(guides);
	}

	@Override
	public Guide getItem(int position) {
		return guides.get(position);
	}

	public int getPosition(Guide item) {
		return guides.indexOf(item);
	}

	@Override
	public int getCount() {
		return guides.size();
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}

	/**
	 * Wraps one Guide and forwards its getters and with-methods to it, adding a loaded flag that
	 * starts false.
	 */
	class GuideModel {
		private final Guide guide;

		private boolean alreadyLoaded = false;

		public GuideModel(Guide guide) {
			this.guide = guide;
		}

		public boolean isAlreadyLoaded() {
			return alreadyLoaded;
		}

		public void setAlreadyLoaded(boolean alreadyLoaded) {
			this.alreadyLoaded = alreadyLoaded;
		}

		public String getRemoteUsername() {
			return guide.getRemoteUsername();
		}

		public Guide withId(int id) {
			return guide.withId(id);
		}

		public Guide withRemoteUsername(String remoteUsername) {
			return guide.withRemoteUsername(remoteUsername);
		}

		public int getId() {
			return guide.getId();
		}

		public String getTitle() {
			return guide.getTitle();
		}

		public Guide withRemoteLibUrlPrefix(String remoteLibUrlPrefix) {
			return guide.withRemoteLibUrlPrefix(remoteLibUrlPrefix);
		}

		public String getCoverUrl() {
			return guide.getCoverUrl();
		}

		public int getOrder() {
			return guide.getOrder();
		}

		public Guide withTitle(String title) {
			return guide.withTitle(title);
		}

		public Guide withOrder(int order) {
			return guide.withOrder(order);
		}

		public String getRemoteLibUrlPrefix() {
			return guide.getRemoteLibUrlPrefix();
		}

		public Guide withImageUrl(String imageUrl) {
			return guide.withImageUrl(imageUrl);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new GuideModel is built on every call and its flag is never set here, so the animation
		// test below depends only on position.
		GuideModel guideModel = new GuideModel(guides.get(position));
		// Reuse is decided by id. A recycled cell showing a different guide is discarded and a new
		// row is inflated.
		if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof Guide) {

			Guide compare = (Guide) convertView.getTag();
			if (compare.getId() == guideModel.getId())
				return convertView;
		}

		// The context given to the constructor must be an Activity, or this cast throws
		// ClassCastException.
		View row = ((Activity) context).getLayoutInflater().inflate(R.layout.library_grid_horz_item, parent, false);

		TextView textViewTitle = (TextView) row.findViewById(R.id.library_item_text);
		ImageView imageView = (ImageView) row.findViewById(R.id.library_item_image);

		textViewTitle.setText(guideModel.getTitle());




		// The prefix must be non-null here. Any non-empty prefix turns the title blue.
		if (guideModel.getRemoteLibUrlPrefix().length() > 0) {
			textViewTitle.setTextColor(Color.BLUE);
		}

		boolean coverExists = false;

		if (guideModel.getCoverUrl() != null && guideModel.getCoverUrl().length() > 0) {
			try {
				// There's a cover, grab it dynamically
				coverExists = true;
				// The blank drawable shows until the cover loads, and Integer.MAX_VALUE is passed
				// as the cache duration.
				UrlImageViewHelper.setUrlDrawable(imageView, guideModel.getCoverUrl(), R.drawable.blank, Integer.MAX_VALUE);

			} catch (Throwable error) {
				coverExists = false;
			}
		}

		if (!coverExists) {
			// INVISIBLE keeps the image's space in the layout, so titles stay aligned with cells
			// that have covers.
			imageView.setVisibility(View.INVISIBLE);
		}

		// Animate rows further down than any position seen so far
		if (!guideModel.isAlreadyLoaded() && (position > this.maxPositionSeen) && position > MIN_POSITION_BEFORE_ANIMATE) {
			Animation animation = AnimationUtils.loadAnimation(row.getContext(), R.anim.up_from_bottom);
			row.startAnimation(animation);
		}

		// Example: scrolling down shows positions 0 to 9. Position 9 animates because 9 > 8 and 9
		// > max 8. Scrolling back to 5, or showing 9 again, does not animate because the max is
		// already 9.
		this.maxPositionSeen = (position > this.maxPositionSeen) ? position : this.maxPositionSeen;

		// The Guide tag is what the reuse check above compares on the next call.
		row.setTag(guides.get(position));
		return row;
	}
}
