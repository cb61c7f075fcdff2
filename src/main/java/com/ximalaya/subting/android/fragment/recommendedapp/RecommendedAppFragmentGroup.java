/*
 * Builds the three-tab recommended-apps view. It registers one RecommendAppListFragment per tab
 * under the tags "a", "b" and "c", each with its own "type" argument. A radio group inside a
 * custom title bar switches which tag is shown, and "a" is shown first. init builds the title bar
 * before it registers the fragments and selects a tab.
 */
package com.ximalaya.subting.android.fragment.recommendedapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragmentGroup;

/**
 * @see RecommendAppListFragment
 */
public class RecommendedAppFragmentGroup extends BaseFragmentGroup {
    public View headView;

    @Override
    public void init() {
        super.init();
        findViewById();

        // 标签a、b、c对应顶部的三个选项卡
        Bundle bundleA = new Bundle();
        // Each Bundle's "type" becomes the category that its list fragment sends to the server.
        bundleA.putString("type", "reco_today");
        putFragmentInStacks("a", RecommendAppListFragment.class, bundleA);

        Bundle bundleB = new Bundle();
        bundleB.putString("type", "reco_nece");
        putFragmentInStacks("b", RecommendAppListFragment.class, bundleB);

        Bundle bundleC = new Bundle();
        bundleC.putString("type", "reco_hot");
        putFragmentInStacks("c", RecommendAppListFragment.class, bundleC);

        setCurrentFragmentByTag("a");
    }

	private void findViewById() {
        headView = LayoutInflater.from(getActivity()).inflate(R.layout.recommend_app_title_bar_layout, null);
        setTitleBarView(headView);
		RadioGroup group = (RadioGroup) headView.findViewById(R.id.tab_radiogroup);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onClickById(checkedId);
            }
        });
	}

    /**
     * Maps a checked radio id to its tab tag; any other id leaves the current tab in place.
     */
    public void onClickById(int checkedId) {
        if (checkedId == R.id.today) {
            setCurrentFragmentByTag("a");
        } else if (checkedId == R.id.necessary) {
            setCurrentFragmentByTag("b");
        } else if (checkedId == R.id.hot) {
            setCurrentFragmentByTag("c");
        }
    }
}
