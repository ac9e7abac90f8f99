package com.solvoto.paid_retrieve_prod_2743.fragments;

import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

/**
 * A screen that MainGuideActivity loads into its frame and asks about its menu, drawer, title and
 * back handling.
 */
public interface GuideFragment {

	String getTitle();

	int getMenuId();

	int getSearchMenuItemId();

	boolean shouldShowSearchAutoComplete();

	boolean shouldShowNavDrawer();

	boolean shouldBeAddedToStack();

	void onCreateOptionsMenu(Menu menu);

	void onPrepareOptionsMenu(Menu menu, DrawerLayout drawerLayout);

	boolean onOptionsItemSelected(MenuItem item);

	void afterLoadFragment();

	/**
	 * @return true when the fragment handled back itself.
	 */
	boolean onBackPressed();

	void onTutorialDismissed();
}
