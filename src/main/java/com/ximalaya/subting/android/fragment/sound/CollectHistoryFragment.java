/*
 * Hosts two child screens in tagged stacks: collected albums under "b" and play history under "c".
 * A radio group in the title bar switches between them, and "b" is shown first. Activity results
 * and refresh requests are passed on to whichever child is current.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.fragment.BaseFragmentGroup;

/**
 * 
 * 收藏和历史合并
 *
 */
public class CollectHistoryFragment extends BaseFragmentGroup {

	private View headView;
    private AnimationDrawable playAnimation;

	@Override
	public void init() {
		super.init();
	 	findViewById();
        Bundle bundle = new Bundle();
        bundle.putString("type", "3");
        // The type strings "3" and "2" go into each child's arguments; the tags must match those
        // that onClickById switches to.
        putFragmentInStacks("b", CollectFragment.class, bundle);
        Bundle bundle2 = new Bundle();
        bundle2.putString("type","2");
        putFragmentInStacks("c",HistoryFragment.class,bundle2);
        setCurrentFragmentByTag("b");
	}

	private void findViewById() {
		headView = LayoutInflater.from(getActivity()).inflate(R.layout.collect_history_fra, null);
		// The inflated tab bar becomes the title bar, so the radio group must be looked up in
		// headView and not in the fragment layout.
		setTitleBarView(headView);
        RadioGroup radioGroup = (RadioGroup) headView.findViewById(R.id.tab_radiogroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onClickById(checkedId);
            }
        });

	}

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public void onDestroyView() {
        // Stops the animation before the view is torn down; playAnimation is null unless assigned.
        if (playAnimation != null) {
            playAnimation.stop();
        }
        super.onDestroyView();
    }

	/**
	 * Ids other than the two tab buttons are ignored.
	 */
	public void onClickById(int id) {

		if (id == R.id.tab_b) {
			setCurrentFragmentByTag("b");

			return;
		}
		if (id == R.id.tab_c) {
			setCurrentFragmentByTag("c");
			return;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to the child in the current stack and are dropped when that tag has no
		// fragment.
		if (mStacks.get(mCurrentFragmentTag) != null) {
			mStacks.get(mCurrentFragmentTag).onActivityResult(requestCode, resultCode, data);
		}
	}
    @Override
    public void onRefresh() {
        if(getCurrentFragment() != null){
            ((BaseFragment)getCurrentFragment()).onRefresh();
        }
    }

	
	
}
