/*
 * Shows a fixed layout for the third-party launcher. The activity is passed in at construction and
 * used to clear its busy state on resume and to look up the title string. The overrides keep the
 * fragment off the back stack, turn off search autocomplete and the nav drawer, and return 0 for
 * the menu and search item ids.
 */
package com.solvoto.paid_retrieve_prod_2743.fragments.thirdpartylauncher;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.fragments.AbstractGuideFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.GuideFragment;

/**
 * The lint check is suppressed because this fragment takes its activity through a constructor
 * argument rather than having only a no-argument constructor.
 */
@SuppressLint("ValidFragment")
public class ThirdPartyLauncherFragment extends AbstractGuideFragment implements GuideFragment {



    private final MainGuideActivity mainGuideActivity;

    public ThirdPartyLauncherFragment(MainGuideActivity mainGuideActivity){
        this.mainGuideActivity = mainGuideActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_thirdparty_launcher, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        mainGuideActivity.working(false);
    }

    @Override
    public int getMenuId() {
        return 0;
    }

    @Override
    public boolean shouldBeAddedToStack() {
        return false;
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
    public String getTitle() {
        return mainGuideActivity.getString(R.string.third_party_launcher_title);
    }

    @Override
    public int getSearchMenuItemId() {
        return 0;
    }
}
