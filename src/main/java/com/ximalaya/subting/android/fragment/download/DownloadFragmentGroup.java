/*
 * Hosts the downloads screen as two pager pages, finished albums at index 0 and in-progress sounds
 * at index 1, with a radio-group title bar for switching between them. init builds the title bar,
 * falls back to getFragmentManager when no manager was passed in, and registers both pages. Tab
 * clicks and page swipes keep the radio selection and the current page in step, and when page 0
 * becomes current the album fragment is given the manager it uses to push album detail screens.
 */
package com.ximalaya.subting.android.fragment.download;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseViewPagerFragmentGroup;

/**
 * The lint warning is suppressed because the class also has a constructor that takes arguments.
 */
@SuppressLint("ValidFragment")
public class DownloadFragmentGroup extends BaseViewPagerFragmentGroup implements View.OnClickListener
{
    private RadioGroup radioGroup;
    public View headView;
    public FragmentManager manager;

    /**
     * Leaves manager null, so init falls back to getFragmentManager.
     */
    public DownloadFragmentGroup()
    {
    }

    public DownloadFragmentGroup(FragmentManager fragmentManager)
    {
        this.manager = fragmentManager;
    }

    @Override
    public void init()
    {
        super.init();
        findViewById();
        if (manager == null)
        {
            manager = getFragmentManager();
        }
        // Only the album page receives the manager, since it alone pushes detail fragments.
        addFragment(DownloadAlbumListFragment.class, manager);
        addFragment(DownloadSoundsListFragment.class);
    }

    private void findViewById()
    {
        headView = LayoutInflater.from(getActivity()).inflate(R.layout.tabbar_top, null);
        setTitleBarView(headView);
        radioGroup = (RadioGroup) headView.findViewById(R.id.download_radiogroup);
        radioGroup.findViewById(R.id.down_ok).setOnClickListener(this);
        radioGroup.findViewById(R.id.downing).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            case R.id.down_ok:
                setCurrentFragment(0);
                Fragment fragment = getCurrentFragment();
                // The instanceof test already rejects null, so the non-null check changes nothing.
                if(fragment != null && fragment instanceof DownloadAlbumListFragment){
                    ((DownloadAlbumListFragment) fragment).setFragmentManager (manager);
                }
                break;
            case R.id.downing:
                setCurrentFragment(1);
                break;
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        // The value -1 means no tab matches, so a position other than 0 or 1 leaves the radio
        // group unchanged.
        int selectId = -1;
        if (position == 0)
        {
            selectId = R.id.down_ok;
            Fragment fragment = getCurrentFragment();
            if(fragment != null && fragment instanceof DownloadAlbumListFragment){
                ((DownloadAlbumListFragment) fragment).manager = manager;
            }
        }
        else if (position == 1)
        {
            selectId = R.id.downing;
        }
        if (selectId != -1)
        {
            radioGroup.check(selectId);
        }
    }
}
