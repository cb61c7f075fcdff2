/*
 * A standalone screen titled with the play-history label that embeds a single HistoryFragment in
 * its container layout.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;

public class HistoryActivityFragmnt extends BaseActivityLikeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentBaseContainerView = inflater.inflate(R.layout.act_play_history,null);
        return fragmentBaseContainerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitleText("播放历史");
        FragmentManager fm = getChildFragmentManager();
        // After recreation the child manager may have already restored a HistoryFragment in the
        // container, and this check keeps a second copy from being added.
        if (fm.findFragmentById(R.id.container_layout) == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.container_layout,new HistoryFragment());
            // Allowing state loss lets the commit go ahead even if state has already been saved,
            // though the addition may then not be restored.
            ft.commitAllowingStateLoss();
        }
    }
}
