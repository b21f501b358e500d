/*
 * Shows the Braze (Appboy) news feed with cards from every category. After the host activity is
 * created, it sets up that activity's shared bar: the title becomes "NEWS", the right-hand buttons
 * are cleared and the navigation icon becomes the menu icon.
 */
package com.galdalin.user.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appboy.enums.CardCategory;
import com.appboy.ui.AppboyFeedFragment;
import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;

public class NewsfeedFragment extends AppboyFeedFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The category filter is set in onCreate, so it is in place before the feed view is
        // created.
        setCategories(CardCategory.ALL_CATEGORIES);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(layoutInflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These steps change fields of DefaultActivity directly. If the host is another type or a
        // field is null, the exception is swallowed and the remaining steps are skipped.
        try {
            ((DefaultActivity) getActivity()).forceCheckFragment();
            ((DefaultActivity) getActivity()).mTxtTitle.setText("NEWS");
            ((DefaultActivity) getActivity()).mRightTitleButton.removeAllViews();
            ((DefaultActivity) getActivity()).mActionBar.setNavigationIcon(R.drawable.icon_40_menu);
        }catch(Exception e) {
        }
    }
}
