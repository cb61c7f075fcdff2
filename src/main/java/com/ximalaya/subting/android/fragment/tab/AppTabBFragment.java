/*
 * Wraps a DownloadFragmentGroup as this tab's only content. The group is created on this
 * fragment's child manager in onCreateView and added into R.id.download_layout. After that, the
 * resume, pause and activity-result callbacks reach it only through the forwarding overrides here.
 */
package com.ximalaya.subting.android.fragment.tab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.fragment.download.DownloadFragmentGroup;

public class AppTabBFragment extends BaseFragment {

	private DownloadFragmentGroup downloadFragmentGroup;
	private RelativeLayout container_layout;
	private FragmentManager manager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container_layout = (RelativeLayout) inflater.inflate(
				R.layout.app_tab_a_second_screen, container, false);
		// Stored so pushFragments can open transactions on it, so it must be set before
		// pushFragments runs.
		manager = getChildFragmentManager();
		downloadFragmentGroup = new DownloadFragmentGroup(manager);
		pushFragments(downloadFragmentGroup);
		return container_layout;
	}

	public void pushFragments(Fragment fragment) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(R.id.download_layout, fragment);
		// Each add goes on the back stack. commitAllowingStateLoss lets the commit proceed even
		// after state has been saved, and in that case this add is not restored with that state.
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (downloadFragmentGroup != null)
			downloadFragmentGroup.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
		if (downloadFragmentGroup != null){
			downloadFragmentGroup.onPause();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (downloadFragmentGroup != null)
			downloadFragmentGroup.onActivityResult(requestCode, resultCode, data);
	}

	

}
