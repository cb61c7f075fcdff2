/*
 * Shows a modal debug-configuration dialog that collects an app type from a spinner, a numeric app
 * id from a text field and a network toggle. onCreate inflates the layout, binds the views in
 * initUI and only then wires the listeners in initListener. The spinner listener keeps mAppType
 * current. Confirming parses the input into the AppConfigDebugManager singleton and turns debug
 * on. Cancelling turns debug off. Both buttons then notify the OnEventListener, which onClick
 * calls without a null check, so one must be set before a button is pressed.
 */
package com.ximalaya.subting.android.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.modelmanage.AppConfigDebugManager;
import com.ximalaya.subting.android.util.Logger;

public  class AppConfigDialog extends Dialog implements android.view.View.OnClickListener {
	
	protected static final String TAG = AppConfigDialog.class.getSimpleName();

	private  OnEventListener mOnEventListener;
	private Button mCancelButton, mSureButton;
	private Spinner mAppTypeSpinner;
	private EditText mAppidEditText;
	private ToggleButton mNetCtrToggleButton;
	private boolean mIsNetOn;
	
	private Activity mActivity;
	private TextView mNetTv;
	private AppConfigDebugManager mAppConfigDebugManager;
	
	/**
	 * One-based spinner position written by the selection listener; 8 stands for the last entry,
	 * which initConfigDebugData maps to type 7 plus the Kuaiya flag.
	 */
	private int mAppType;
	
	public AppConfigDialog(Activity activity) {
        super(activity,R.style.customBackground);
		mActivity = activity;
    }
	
	 /**
	  * Spinner labels; a label's position plus one becomes mAppType, so reordering these changes
	  * which type is stored.
	  */
	 private String[] types={
				"1: \u591a\u64ad\u4e3b\u5217\u8868\u7c7b\u578b(500/499)",
				"2: \u67d0\u4e2a\u64ad\u4e3b\u7684\u4e13\u8f91\u5217\u8868\u7c7b\u578b(501/875)",
				"3: \u67d0\u4e2a\u4e13\u8f91\u7684\u58f0\u97f3\u5217\u8868\u7c7b\u578b(502/54)",
				"4 :\u591a\u5206\u7c7b\u7c7b\u578b(498/493)",
				"5: \u5355\u5206\u7c7b\u7c7b\u578b(495/749)",
				"6:\u5168\u5206\u7c7b\u7c7b\u578b(514/635)",
				"7: \u542c\u4e66\u795e\u5668(\u6709\u53d1\u73b0\u9875)\u7c7b\u578b(583/943)",
				"7: \u5feb\u7259\u968f\u8eab\u542c(\u6709\u53d1\u73b0\u9875)\u7c7b\u578b(583/984)"
		};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched before any button can be clicked, since both onClick branches and
		// initConfigDebugData use it.
		mAppConfigDebugManager = AppConfigDebugManager.getInstance();
		
		setContentView(R.layout.app_config_main_layout);
		setCanceledOnTouchOutside(false);
		// Back key and outside touches are ignored, so only the two buttons lead out of the
		// dialog.
		setCancelable(false);
		initUI();
		initListener();
	}
	
	private void initUI() {
		mNetTv = (TextView) findViewById(R.id.config_net_tv);
		mAppTypeSpinner = (Spinner) findViewById(R.id.config_type_spinner);
		mAppidEditText = (EditText) findViewById(R.id.config_id_edit);
		mNetCtrToggleButton = (ToggleButton) findViewById(R.id.config_net_switch);
		mSureButton = (Button) findViewById(R.id.config_sure_btn);
		mCancelButton = (Button) findViewById(R.id.config_cancel_btn);
	}
	
	private void initListener() {
		
		mAppTypeSpinner.setAdapter(new ArrayAdapter(mActivity,android.R.layout.simple_spinner_item, types));
		mAppTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 gives type 1, and position 7, the last label, gives 8.
				mAppType = position + 1;
				Logger.e(TAG, "App type:" + mAppType);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			   // With no selection the type falls back to 7 without the Kuaiya flag.
			   mAppType = 7;
			}
		});
		
		mSureButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
	}
	
	public AppConfigDialog setOnEventListener(OnEventListener onEventListener) {
		mOnEventListener = onEventListener;
		// Returns the dialog so the call can be chained after construction.
		return this;
	}

	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.config_sure_btn:
			// A bad app id keeps the dialog open, leaves debug mode unchanged and skips the
			// listener.
			if (!initConfigDebugData()) {
				break;
			}
			mAppConfigDebugManager.setDebug(true);
			mOnEventListener.onSureClick(this);
			break;
		case R.id.config_cancel_btn:
			// Cancel only clears the debug flag; values stored by an earlier confirm stay in the
			// manager.
			mAppConfigDebugManager.setDebug(false);
			mOnEventListener.onCancelClick(this);
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * Returns false when the app id cannot be parsed; otherwise it stores the app id, the test
	 * flag, the app type and the Kuaiya flag, and returns true.
	 */
	private boolean initConfigDebugData() {
		int appid;
		try {
			// Empty, non-numeric or out-of-int-range text such as "" or "abc" throws here and
			// leads to the toast.
			appid = Integer.valueOf(mAppidEditText.getEditableText().toString());
		} catch (Exception e) {
			Toast.makeText(mActivity, "填写的appid有误", Toast.LENGTH_SHORT).show();
			return false;
		}
		mAppConfigDebugManager.setAppId(appid);
		// Test mode is the inverse of the toggle: checked means setTest(false).
		mAppConfigDebugManager.setTest(!mNetCtrToggleButton.isChecked());
		// the last spinner entry is type 7 with the Kuaiya flag set
		if(mAppType == 8) {
			mAppConfigDebugManager.setIsKuaiya(true);
			mAppConfigDebugManager.setAppType(7);
		} else {
			// Types 1 to 7 pass through unchanged.
			mAppConfigDebugManager.setAppType(mAppType);
			mAppConfigDebugManager.setIsKuaiya(false);
		}
		return true;
	}

	/**
	 * Callbacks receive the dialog itself; nothing in this class dismisses it, so closing it is
	 * left to the implementer.
	 */
	public  interface OnEventListener {
		abstract void onSureClick(AppConfigDialog paramDialog);

		abstract void onCancelClick(AppConfigDialog paramDialog);
	}

}
