/*
 * Gives full-screen pages hosted inside MainTabActivity the back, home and title behaviour of a
 * standalone activity. BaseFragment runs initCommon from onActivityCreated. This override records
 * the creation time and wires the back and home buttons. When MainTabActivity is the host, those
 * buttons act on it; otherwise back finishes the activity and home does nothing. Most helpers
 * check attachment or the host type first and otherwise do nothing.
 */
package com.ximalaya.subting.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;

public class BaseActivityLikeFragment extends BaseFragment{
    /**
     * Length in milliseconds of the animation window, measured from createTime; see
     * getAnimationLeftTime.
     */
    private final int totalTime = 600;
    public long createTime;
    
    /**
     * These fields hide BaseFragment's fields of the same names, so base-class code such as
     * BaseFragment.setTitleText sees the base fields, while this class's overrides use these.
     */
    public View top_bar;
    public View retButton;
    public TextView topTextView;
    public ImageView nextButton;
    public View homeButton;
    

    public BaseActivityLikeFragment() {
        super();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    }

    /**
     * 获取动画剩余时间
     */
    public long getAnimationLeftTime()
    {
        // Milliseconds left in the 600 ms window: 200 ms after initCommon sets createTime this
        // returns 400, and after 600 ms it goes negative. Before initCommon runs, createTime is 0,
        // so the result is a large negative number.
        return totalTime + createTime - System.currentTimeMillis();
    }
    
    @Override
    protected void initCommon()
    {
        // Replaces the base initCommon without calling super, so BaseFragment's own view lookups,
        // click listeners and play animation are not set up for instances of this class.
        createTime  = System.currentTimeMillis();
        retButton = findViewById(R.id.back_img);
        if(retButton != null)
        {
            retButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The click may arrive after the fragment was detached, when getActivity()
                    // would be null, so nothing happens unless it is still added.
                    if(isAdded())
                    {
	                    if(getActivity() instanceof MainTabActivity)
	                    {
	                    	((MainTabActivity)getActivity()).onBack();
	                    }else{
		                    getActivity().finish();
	                    }
                    
                    }
                }
            });
        }
        
        topTextView = (TextView) findViewById(R.id.top_tv);
        top_bar = findViewById(R.id.rl_top_bar);
        homeButton = findViewById(R.id.home_img) == null ? null : findViewById(R.id.home_img);
        if (homeButton != null) {
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isAdded() )
                    {
 	                    // Home clears every fragment MainTabActivity manages and then refreshes
 	                    // its bottom bar; under any other host the click does nothing.
 	                    if(getActivity() instanceof MainTabActivity)
 	                    {
 	                    	((MainTabActivity)getActivity()).clearAllFramentFromManageFragment();
 							((MainTabActivity) getActivity()).updateButtomLayout();
 	                    }
                     }
                }
            });
        }
    };
    
    @Override
    public void setTitleText(String text) {
        if(topTextView != null
                )
        {
            // Null or empty text falls back to the placeholder title instead of leaving the bar
            // blank.
            if(TextUtils.isEmpty(text))
                topTextView.setText("无标题");
            else
                topTextView.setText(text);
        }
    };
    
    @Override
    public void onRefresh()
    {
        //do nothing ,to be override
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onDestroy()
    {
        mCon = null;
        super.onDestroy();
    }
    
	public boolean onBackPressed()
	{
	    // Always returns false, replacing BaseFragment's version that pops the child back stack.
	    return false;
	}
    
    public void finish()
    {
        // Unlike Activity.finish, this only asks MainTabActivity to remove this fragment from the
        // fragments it manages; when not added, or when hosted elsewhere, it does nothing.
        if(isAdded())
        if(getActivity() instanceof MainTabActivity)
        {
            ((MainTabActivity) getActivity()).removeFramentFromManageFragment(this);
        }
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        // Starting through the activity means the result is delivered to the activity's
        // onActivityResult rather than routed to this fragment.
        if(getActivity() != null )
            getActivity().startActivityForResult(intent, requestCode);
    }
    
    public void showToast(String textContent)
    {
        if(isAdded())
            Toast.makeText(getActivity(), textContent, Toast.LENGTH_SHORT).show();
    }
    
    public void hidePlayButton()
    {
    	if(getActivity() != null && getActivity() instanceof MainTabActivity)
    		((MainTabActivity)getActivity()).hidePlayButton();
    }
    
    public void showPlayButton()
    {
    	if(getActivity() != null && getActivity() instanceof MainTabActivity)
    		((MainTabActivity)getActivity()).showPlayButton();
    }
    /**
     * 判断当前fragment, 是否进行下一步操作
     */
    public boolean canGoon(){
    	// True only while the fragment is attached and neither being removed nor detached; async
    	// callbacks can check this before touching the UI.
    	return isAdded() && !isRemoving() && !isDetached();
    }
}
