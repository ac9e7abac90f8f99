/*
 * Builds the drawer rows from a list of NavDrawerItem. Each row gets a shared reset style, then a
 * style chosen by the item's type. It also serves a fast-scroll section index that is built once
 * in the constructor. That index maps either the uppercased first letter of each title or each
 * page title to the first position with that key, and sections holds those keys in sorted order.
 * getPositionForSection resolves a section back to a position through the same map.
 */
package com.solvoto.paid_retrieve_prod_2743.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.model.NavDrawerItem;
import com.solvoto.paid_retrieve_prod_2743.model.RelatedContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class NavDrawerListAdapter extends BaseAdapter implements SectionIndexer {
	private Context context;
	private List<NavDrawerItem> navDrawerItems;
	/**
	 * TreeMap from section key to list position. The map orders its keys and lets duplicates
	 * overwrite.
	 */
	private Map<String, Integer> indexMap = new TreeMap<String, Integer>();
	private static final Pattern LETTER_PATTERN = Pattern.compile("[a-zA-Z]");

	private String[] sections;

	public static enum SectionIndexMethod {
		NONE,
		ALPHABETICAL,
		PAGES
	}

	public NavDrawerListAdapter(Context context, List<NavDrawerItem> navDrawerItems, SectionIndexMethod sectionIndexMethod) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;

		this.addIndexes(sectionIndexMethod);
	}

	/**
	 * Walks the list from the end so that each put overwrites a later position with an earlier
	 * one. Titles "Apple", "Banana", "avocado" give A→0 (i=2 puts A→2, then i=0 overwrites it) and
	 * B→1. ALPHABETICAL needs every title to be non-empty, or substring throws. Under PAGES,
	 * duplicate page titles keep their first position.
	 */
	private void addIndexes(SectionIndexMethod sectionIndexMethod) {
		if (sectionIndexMethod == null || sectionIndexMethod.equals(SectionIndexMethod.NONE)) {
			indexMap.clear();

		} else if (sectionIndexMethod.equals(SectionIndexMethod.ALPHABETICAL)) {
			for (int i = navDrawerItems.size() - 1; i >= 0; --i) {
				String firstLetter = navDrawerItems.get(i).getTitle().substring(0, 1);
				indexMap.put(firstLetter.toUpperCase(), i);
			}
		} else if (sectionIndexMethod.equals(SectionIndexMethod.PAGES)) {
			for (int i = navDrawerItems.size() - 1; i >= 0; --i) {
				NavDrawerItem navDrawerItem = navDrawerItems.get(i);
				if (navDrawerItem.getItemType().equals(NavDrawerItem.ItemType.PAGE)) {
					indexMap.put(navDrawerItem.getTitle(), i);
				}
			}
		}

		// Prepare indexed sections[]
		List<String> firstLetters = new ArrayList<String>(indexMap.keySet());
		Collections.sort(firstLetters);
		// Under PAGES the sections follow alphabetical title order, not list order.
		sections = new String[firstLetters.size()];
		firstLetters.toArray(sections);
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the position, so it is stable only while the list is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when there is nothing to recycle. A recycled row keeps the look
		// of its previous type until the style methods below reset it.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.drawer_list_item, null);
		}

		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
		TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
		TextView viewForSelected = (TextView) convertView.findViewById(R.id.list_item_selected);

		NavDrawerItem navDrawerItem = navDrawerItems.get(position);

		// set icon
		int icon = navDrawerItem.getIcon();
		// -1 marks an item without an icon. Every type handled in the switch calls resetStyle,
		// which sets the title's left padding again, so this 20 lasts only for the default case.
		if (icon != -1) {
			imgIcon.setVisibility(View.VISIBLE);
			imgIcon.setImageResource(icon);
		} else {
			imgIcon.setVisibility(View.GONE);
			txtTitle.setPadding(20, txtTitle.getPaddingTop(), txtTitle.getPaddingRight(), txtTitle.getPaddingBottom());
		}

		// set title
		txtTitle.setText(navDrawerItem.getTitle());

		// set selected state
		viewForSelected.setVisibility(navDrawerItem.isSelected() ? View.VISIBLE : View.INVISIBLE);

		// now style it as needed per-position
		switch (navDrawerItem.getItemType()) {
			// ASSESSMENT items share the page style below. Types not listed keep whatever styling
			// the recycled row had.
			case HEADER:
				styleForHeader(txtTitle, convertView, navDrawerItem);
				break;
			case COVER_HEADER:
				styleForCoverHeader(txtTitle, convertView, navDrawerItem);
				break;
			case PAGE:
				styleForPage(txtTitle, convertView, navDrawerItem);
				break;
			case VIDEO_BOOKMARK:
				styleForBookmark(txtTitle, convertView, navDrawerItem);
				break;
			case INDEX_WORD:
				styleForIndex(txtTitle, convertView, navDrawerItem);
				break;

			case RELATED_CONTENT:
				 
				styleForRelatedContent(txtTitle, convertView, navDrawerItem);
				
				break;   

			case ASSESSMENT:
				styleForPage(txtTitle, convertView, navDrawerItem);
				break;
			default:
				break;
		}

		convertView.setTag(navDrawerItem);
		return convertView;
	}

	/**
	 * Same indent and single-line truncation as pages, plus a cover image in the icon slot.
	 */
	private void styleForRelatedContent(TextView txtTitle, View convertView, NavDrawerItem navDrawerItem) {
		resetStyle(txtTitle, convertView);
		txtTitle.setSingleLine(true);
		txtTitle.setEllipsize(TextUtils.TruncateAt.END);
		txtTitle.setPadding(40, txtTitle.getPaddingTop(), txtTitle.getPaddingRight(), txtTitle.getPaddingBottom());

		try {
			ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
			RelatedContent relatedContent = (RelatedContent) navDrawerItem.getModel();

			// One week of caching, with the item's icon shown until the image loads.
			// If the model is not a RelatedContent, the cast fails, is printed, and the row keeps
			// that icon.
			UrlImageViewHelper.setUrlDrawable(imageView, relatedContent.getCoverImageUrl(), navDrawerItem.getIcon(), DateUtils.WEEK_IN_MILLIS);
		} catch (Exception error) {
			error.printStackTrace();
		}

	}

	private void styleForHeader(TextView txtTitle, View convertView, NavDrawerItem navDrawerItem) {
		resetStyle(txtTitle, convertView);
		// resetStyle set the row padding to 0, so headers end up with 36 above and below.
		convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop() + 36,
			convertView.getPaddingRight(), convertView.getPaddingBottom() + 36);
		convertView.setBackgroundColor(Color.parseColor("#efefef"));
		txtTitle.setPadding(txtTitle.getPaddingLeft(), 13, txtTitle.getPaddingRight(), 13);
		txtTitle.setSingleLine(false);
		txtTitle.setTextSize(16);
		txtTitle.setTextColor(Color.parseColor("#000000"));
		txtTitle.setTypeface(null, Typeface.BOLD);

		TextView viewForSelected = (TextView) convertView.findViewById(R.id.list_item_selected);
		// Height 0 hides the selection marker on headers even when the item is selected.
		viewForSelected.setHeight(0);
	}

	private void styleForBookmark(TextView txtTitle, View convertView,
								  NavDrawerItem navDrawerItem) {
		resetStyle(txtTitle, convertView);

		// A deeper indent of 68, plus smaller grey text, places bookmarks under their page.
		txtTitle.setPadding(68, txtTitle.getPaddingTop(), txtTitle.getPaddingRight(), txtTitle.getPaddingBottom());
		txtTitle.setTextSize(13);
		txtTitle.setSingleLine(true);
		txtTitle.setEllipsize(TextUtils.TruncateAt.END);
		txtTitle.setTextColor(Color.parseColor("#777777"));
	}

	private void styleForPage(TextView txtTitle, View convertView,
							  NavDrawerItem navDrawerItem) {
		resetStyle(txtTitle, convertView);
		txtTitle.setSingleLine(true);
		txtTitle.setEllipsize(TextUtils.TruncateAt.END);
		txtTitle.setPadding(40, txtTitle.getPaddingTop(), txtTitle.getPaddingRight(), txtTitle.getPaddingBottom());
		// Only a selected page or assessment turns blue and bold; resetStyle restores black and
		// normal for the rest.
		if (navDrawerItem.isSelected()) {
			txtTitle.setTextColor(Color.parseColor("#2A9FD6"));
			txtTitle.setTypeface(null, Typeface.BOLD);
		}

	}

	private void styleForIndex(TextView txtTitle, View convertView, NavDrawerItem navDrawerItem) {
		resetStyle(txtTitle, convertView);

		// Index words indent the whole row rather than the title, so the marker shifts too.
		convertView.setPadding(40, 0, 0, 0);
	}

	/**
	 * Looks the same as a header. The difference is that the marker keeps the row height set by
	 * resetStyle and only gets the title's padding.
	 */
	private void styleForCoverHeader(TextView txtTitle, View convertView,
									 NavDrawerItem navDrawerItem) {
		resetStyle(txtTitle, convertView);
		convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop() + 36,
			convertView.getPaddingRight(), convertView.getPaddingBottom() + 36);
		convertView.setBackgroundColor(Color.parseColor("#efefef"));
		txtTitle.setPadding(txtTitle.getPaddingLeft(), 13, txtTitle.getPaddingRight(), 13);
		txtTitle.setSingleLine(false);
		txtTitle.setTextSize(16);
		txtTitle.setTextColor(Color.parseColor("#000000"));
		txtTitle.setTypeface(null, Typeface.BOLD);

		TextView viewForSelected = (TextView) convertView.findViewById(R.id.list_item_selected);
		viewForSelected.setPadding(txtTitle.getPaddingLeft(), 13, txtTitle.getPaddingRight(), 13);

	}

	/**
	 * Baseline that every style method starts from, so a recycled row loses the padding, colour
	 * and weight of its previous type.
	 */
	private void resetStyle(TextView txtTitle, View convertView) {
		convertView.setPadding(0, 0, 0, 0);
		convertView.setBackgroundColor(Color.TRANSPARENT);
		txtTitle.setPadding(0, txtTitle.getPaddingTop(), txtTitle.getPaddingRight(), txtTitle.getPaddingBottom());
		txtTitle.setTextSize(15);
		txtTitle.setTextColor(Color.parseColor("#000000"));
		txtTitle.setTypeface(null, Typeface.NORMAL);

		// match the selection marker's height to the row
		TextView viewForSelected = (TextView) convertView.findViewById(R.id.list_item_selected);
		// getHeight is the last laid-out height, which is 0 for a row that has not been laid out
		// yet.
		viewForSelected.setHeight(convertView.getHeight());
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	/**
	 * An index out of range, or a key missing from the map, lands in the catch and gives 0. With
	 * sections {A, B} and A→0, B→1, index 1 gives 1 and index 5 gives 0.
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		int position = 0;

		try {
			String section = sections[sectionIndex];
			position = indexMap.get(section);
		} catch (Exception e) {
			// Could not work out the position for the section
		}

		return position;
	}

	/**
	 * Every position reports section 0.
	 */
	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
}
