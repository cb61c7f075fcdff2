/*
 * A pager adapter with one PlayerFragment page per entry in the PlayListControl play list. The
 * page count comes from the play list size. Each created fragment is registered with the
 * JazzyViewPager for its position and cached in fragmentMap. getFragment looks up that cache and
 * returns null for a position whose fragment was never created here.
 */
package com.ximalaya.subting.android.adapter;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ximalaya.subting.android.fragment.play.PlayerFragment;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.view.viewpager.JazzyViewPager;

import java.util.HashMap;

public class PlayerAdapter extends FragmentStatePagerAdapter {

	private JazzyViewPager mPager; 
	private PlayListControl playlistManager; 
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer,PlayerFragment> fragmentMap = new HashMap<Integer, PlayerFragment>();
	public PlayerAdapter(FragmentManager fm,JazzyViewPager pager) {
		super(fm);
		mPager = pager;
		playlistManager = PlayListControl.getPlayListManager();
	}

	@Override
	public int getCount() {
		return playlistManager.getSize();
	} 
	
	
	@Override
	public Fragment getItem(int position) {
		// A fragment is built only when the pager asks for a page. It replaces any earlier map
		// entry for the same position.
		PlayerFragment frg = PlayerFragment.newInstance(position, playlistManager.get(position));
		 mPager.setObjectForPosition(frg,position);
		 fragmentMap.put(position, frg);
		return frg; 
	}

	public PlayerFragment getFragment(int position){
		PlayerFragment result = null;
		if (fragmentMap.containsKey(position)) result = fragmentMap.get(position);
		return result;
	}
}
