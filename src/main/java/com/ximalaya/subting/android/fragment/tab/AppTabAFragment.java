/*
 * Hosts one child screen chosen by the type held in the AppDataModelManage singleton. onCreateView
 * only inflates the layout that holds R.id.container_layout. onActivityCreated then builds the
 * child for that type and pushes it through the child fragment manager into that container.
 * onResume forwards the resume call to the child kept in the fragment field.
 */
package com.ximalaya.subting.android.fragment.tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.fragment.album.AlbumAllFragment;
import com.ximalaya.subting.android.fragment.album.AlbumNewFragment;
import com.ximalaya.subting.android.fragment.findings.CategoryTagFragment;
import com.ximalaya.subting.android.fragment.findings.FindingsFragment;
import com.ximalaya.subting.android.fragment.sound.CategoryTagParentFragment;
import com.ximalaya.subting.android.fragment.sound.PeopleListFragment;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;

public class AppTabAFragment extends BaseFragment {
	
	/**
	 * Bundle key set to true in the arguments of the type 3 and type 5 children.
	 */
	public static String IS_FIRST_PAGE = "isFirstPage";
	private int category;
	/**
	 * Child pushed in onActivityCreated; it stays null when the type matches no branch, so
	 * onResume then forwards nothing.
	 */
	private BaseFragment fragment;	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		fragmentBaseContainerView  = inflater.inflate(R.layout.app_tab_a_first_screen, container, false);
		
		return fragmentBaseContainerView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Read once per activity creation. Types 1 to 7 each map to one child class, with 4 and 6
		// sharing CategoryTagParentFragment. Any other value leaves the container empty.
		int type = AppDataModelManage.getInstance().getType();
		
		if (type == 1) {
			
			fragment = new PeopleListFragment();

			pushFragments(fragment, getChildFragmentManager(), R.id.container_layout);
			
		//全部专辑列表
		}else if (type == 2 ) {
			fragment = new AlbumAllFragment();
			pushFragments(fragment, getChildFragmentManager(), R.id.container_layout);
			
		// 最新专辑
		}else if (type == 3) {
			fragment = new AlbumNewFragment();

			Bundle bundle = new Bundle();
			bundle.putBoolean(IS_FIRST_PAGE, true);
			fragment.setArguments(bundle);
			pushFragments(fragment, getChildFragmentManager(), R.id.container_layout);

			
		}else if( type == 4 || type == 6) {
			fragment = new CategoryTagParentFragment();
			
			pushFragments(fragment, getChildFragmentManager(), R.id.container_layout);
		//有分类
		}else if (type == 5) {
			fragment = new CategoryTagFragment();

			Bundle bundle = new Bundle();
			bundle.putBoolean(IS_FIRST_PAGE, true);
			// Besides the first-page flag, type 5 passes the singleton's title under the key
			// "title".
			bundle.putString("title", AppDataModelManage.getInstance().getTitle());
			fragment.setArguments(bundle);
			pushFragments(fragment, getChildFragmentManager(), R.id.container_layout);
			
		//发现首页
		}else if (type == 7){
			fragment = new FindingsFragment();

			pushFragments(fragment, getChildFragmentManager(), R.id.container_layout);
			
		}
		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (fragment != null)
			fragment.onResume();
		
	}
}
