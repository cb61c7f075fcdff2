/*
 * Builds a screen of three swipeable tabs: onActivityCreated fills a list of fragment class and
 * title entries, gives it to a GroupFragmentAdapter on the child fragment manager, and binds the
 * pager to a PagerSlidingTabStrip. Page changes reach a listener registered on the tab strip,
 * which resumes the selected child fragment and logs a tab event with its position. A search label
 * in the head bar opens WordAssociatedFragment. onDestroyView clears the strip's tab views and
 * detaches both listeners before the base teardown.
 */
package com.ximalaya.subting.android.fragment.findings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.fragment.GroupFragmentAdapter;
import com.ximalaya.subting.android.fragment.search.WordAssociatedFragment;
import com.ximalaya.subting.android.fragment.tab.RecommentFragment;
import com.ximalaya.subting.android.model.ClassInfo;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.ArrayList;
import java.util.List;

public class FindingsFragment extends BaseFragment {
    /**
     * Created in onActivityCreated, so addFragment can only be called after that point; the entry
     * order becomes the page order.
     */
    private List<ClassInfo> mFragmentClassInfoList;
    public GroupFragmentAdapter mGroupFragmentAdapter;
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private TextView searchBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentBaseContainerView = inflater.inflate(R.layout.fragment_findings, container, false);
        return fragmentBaseContainerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        /* Init all the Fragment and name */
        mFragmentClassInfoList = new ArrayList<ClassInfo>();
        // Registration order fixes the tab positions at 0, 1 and 2, and that position is the value
        // sent with the tab event.
        addFragment(RecommentFragment.class, "推荐");
        addFragment(CategoryFragment.class, "分类");
        addFragment(SubjectListFragment.class, "专题");

        /* Get control */
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        // The child fragment manager keeps the pages nested in this fragment, so they share its
        // lifecycle.
        mGroupFragmentAdapter = new GroupFragmentAdapter(getChildFragmentManager(), mFragmentClassInfoList);
        pager.setAdapter(mGroupFragmentAdapter);
        
        pager.setPageMargin(0);
        
        tabs.setViewPager(pager);
        
        // Registered on the strip after setViewPager, because the strip takes the pager's page
        // events and forwards them to this listener.
        mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only a non-null fragment from the adapter is resumed; selecting position 1, for
                // example, resumes the second registered entry and logs "1".
                Fragment fragment = mGroupFragmentAdapter.getFragment(position);
                if (fragment != null) {
                    fragment.onResume();
                }               
                ToolUtil.onEvent(mCon, "Tab_Found", position + "");
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        };
        tabs.setOnPageChangeListener(mOnPageChangeListener);
        initHeadBar();
        super.onActivityCreated(savedInstanceState);
    }

    private void initHeadBar() {
        searchBtn = (TextView) findViewById(R.id.search_tv);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolUtil.onEvent(mCon, "Search");                
                startFragment(WordAssociatedFragment.class, null);
            }
        });        
    }
    

   @Override
   public void onDestroyView() {
       // Views and listeners are released before super so the strip and search label no longer
       // point back into this fragment.
       tabs.removeAllViews();
       tabs.setOnPageChangeListener(null);
       searchBtn.setOnClickListener(null);
       super.onDestroyView();
   }
   /**
    * Appends one entry; calling it before onActivityCreated creates the list would throw a
    * NullPointerException.
    */
   public <T extends android.support.v4.app.Fragment> void addFragment(Class<T> className, String title) {
        ClassInfo classInfo = new ClassInfo();
        classInfo.className = className;
        classInfo.title = title;
        mFragmentClassInfoList.add(classInfo);
    }
}
