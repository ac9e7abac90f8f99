/*
 * Supplies the answers MainGuideActivity asks of a screen, so each subclass overrides only what
 * differs: the app name as title, no menu resource, the search item without autocomplete, no
 * navigation drawer, addition to the back stack, and back left to the activity. The menu, load and
 * tutorial hooks do nothing here, and onOptionsItemSelected comes from Fragment itself.
 */
package com.solvoto.paid_retrieve_prod_2743.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;

/**
 * Defaults for the screens of MainGuideActivity: no menu of its own, the action bar's search item,
 * no drawer, kept on the back stack.
 */
public abstract class AbstractGuideFragment extends Fragment implements GuideFragment {

	/**
	 * Valid only while the fragment is attached to a MainGuideActivity; otherwise getActivity() is
	 * null or the cast fails.
	 */
	public MainGuideActivity getMainActivity() {
		return (MainGuideActivity) getActivity();
	}

	@Override
	public String getTitle() {
		return getMainActivity().getString(R.string.app_name);
	}

	@Override
	public int getMenuId() {
		return 0;
	}

	@Override
	public int getSearchMenuItemId() {
		return R.id.action_search;
	}

	@Override
	public boolean shouldShowSearchAutoComplete() {
		return false;
	}

	@Override
	public boolean shouldShowNavDrawer() {
		return false;
	}

	@Override
	public boolean shouldBeAddedToStack() {
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu) {
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu, DrawerLayout drawerLayout) {
	}

	@Override
	public void afterLoadFragment() {
	}

	/**
	 * Returning false leaves back handling to the activity.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onTutorialDismissed() {
	}
}
