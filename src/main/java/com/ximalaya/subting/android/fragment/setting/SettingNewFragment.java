/*
 * Builds a settings screen whose rows open the about page, open the storage page with the summed
 * download and cache size, toggle a saved resume-playback flag, and ask the server for a newer app
 * version. UpgradeTask runs the version check and turns its result into a message for uphandler.
 * Code 0 offers an optional upgrade that hands the download to UpdateService. Code 1 offers a
 * forced upgrade that is downloaded on a worker thread. That worker reports through the same
 * handler, which moves the shared progress dialog and, at 100 percent, opens the package installer
 * on the downloaded file.
 */
package com.ximalaya.subting.android.fragment.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.setting.AboutActivity;
import com.ximalaya.subting.android.activity.setting.UsedSpaceSizeAct;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.model.check_version.CheckVersionResult;
import com.ximalaya.subting.android.model.check_version.MsgCarry;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.StorageUtils;
import com.ximalaya.subting.android.util.UpgradeFileUtil;
import com.ximalaya.ting.android.library.view.switchbtn.SwitchButton;

import java.util.HashMap;

public class SettingNewFragment  extends BaseActivityLikeFragment {
 
    /**
     * Kept as a field so onResume can redraw this row's size text after the user returns from the
     * storage page.
     */
    RelativeLayout mDownloadSettingLayout;
    SharedPreferencesUtil mSharedPreferencesUtil;
    /**
     * Shared between createProgressDialog and uphandler. It stays null until a forced upgrade is
     * accepted while the fragment is attached, and the handler skips progress, install and dismiss
     * steps while it is null.
     */
    ProgressDialog mPDialog;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Inflated with no parent, so the view is returned unattached and the host attaches it; it
        // is also stored for the base class's findViewById lookups.
        fragmentBaseContainerView = inflater.inflate(R.layout.setting_main_v2, null);
        return fragmentBaseContainerView;
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be assigned before initUI, because continueTingSetting reads the saved switch state
        // through this instance while building its row.
        mSharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity.getApplicationContext());
        initUI();
        initData();
        initListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the row setup so the size text reflects files removed or added on the storage
        // page. Each call also installs a fresh click listener, which replaces the earlier one.
        downloadSetting(mDownloadSettingLayout);
    }
    
    private void initData() {
    }

    private void initListener() {

    }

    private void initUI() {
        retButton = (ImageView) findViewById(R.id.back_img);
        topTextView = (TextView) findViewById(R.id.top_tv);
        nextButton = (ImageView) findViewById(R.id.next_img);
        // The shared title bar has no action on this screen, so the right button is hidden.
        // INVISIBLE keeps its space so the title stays where it is.
        nextButton.setVisibility(View.INVISIBLE);
        
        topTextView.setText("设置");

        //网络和下载
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.setting_3g);
        //断点续听
        RelativeLayout mContinuePlayLayout = (RelativeLayout) findViewById(R.id.setting_continue_ting);
        //下载和缓存设置
        mDownloadSettingLayout = (RelativeLayout) findViewById(R.id.setting_download);
        //检查更新
        RelativeLayout mUpgdatelayout = (RelativeLayout) findViewById(R.id.setting_update);
        //关于
        RelativeLayout mAboutLayout = (RelativeLayout) findViewById(R.id.setting_about);
        
        mAboutLayout.setBackgroundResource(R.drawable.setting_item_v2_selector);
        mDownloadSettingLayout.setBackgroundResource(R.drawable.setting_item_v2_selector);
        mUpgdatelayout.setBackgroundResource(R.drawable.setting_item_v2_selector);
        
        // Each helper fills one row of the included item layout by looking up the same child ids
        // (setting_image, setting_name, and so on) inside that row. This only works because every
        // row reuses one item layout.
        continueTingSetting(mContinuePlayLayout);
        downloadSetting(mDownloadSettingLayout);
        updateSetting(mUpgdatelayout);
        aboutSetting(mAboutLayout);
        
    }

    
    /**
     * Shows only the arrow, hides the flag icon, and opens AboutActivity on tap.
     */
    private void aboutSetting(RelativeLayout layout) {

        ((ImageView) layout.findViewById(R.id.setting_image)).setImageResource(R.drawable.setting_aboutour);
        ((TextView) layout.findViewById(R.id.setting_name)).setText("关于");
        ((ImageView) layout.findViewById(R.id.settingflag_image)).setVisibility(View.GONE);
        ((ImageView) layout.findViewById(R.id.img_menext)).setVisibility(View.VISIBLE);
        
        layout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity,AboutActivity.class);
                startActivity(intent);
            };
        });
    }

    /**
     * Tapping starts a new UpgradeTask each time. A repeated tap before the first finishes runs a
     * second check in parallel.
     */
    private void updateSetting(RelativeLayout layout) {

        ((ImageView) layout.findViewById(R.id.setting_image)).setImageResource(R.drawable.setting_updata_newversion);
        ((TextView) layout.findViewById(R.id.setting_name)).setText("检查更新");
        ((ImageView) layout.findViewById(R.id.settingflag_image)).setVisibility(View.GONE);
        ((ImageView) layout.findViewById(R.id.img_menext)).setVisibility(View.GONE);
        
        layout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                new UpgradeTask().execute();
            };
        });
    }

    /**
     * The info text is the raw sum from getCacheSize with "M" appended, with no unit conversion.
     * For example, sizes of 12 and 3 display as "15M".
     */
    private void downloadSetting(RelativeLayout layout) {

        ((ImageView) layout.findViewById(R.id.setting_image)).setImageResource(R.drawable.net_img);
        ((TextView) layout.findViewById(R.id.setting_name)).setText("下载和缓存设置");
        ((TextView) layout.findViewById(R.id.setting_info)).setText(getCacheSize()+"M");
        ((SwitchButton) layout.findViewById(R.id.switch_btn)).setVisibility(View.GONE);
        
        layout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
               Intent intent = new Intent(mActivity,UsedSpaceSizeAct.class);
               startActivity(intent);
            };
        });
    }

    /**
     * The switch starts from the saved "historySwitch" value, which defaults to on. Each toggle
     * writes the new value on a new background thread, so the preference write never blocks the UI
     * thread.
     */
    private void continueTingSetting(RelativeLayout layout) {
        
        ((ImageView) layout.findViewById(R.id.setting_image)).setImageResource(R.drawable.setting_duandian);
        ((TextView) layout.findViewById(R.id.setting_name)).setText("断点续听");
        
        layout.findViewById(R.id.setting_info).setVisibility(View.INVISIBLE);
        SwitchButton slipSwitch = (SwitchButton) layout.findViewById(R.id.switch_btn);
        slipSwitch.setVisibility(View.VISIBLE);
        // Sets the initial state before the listener is attached, so loading the saved value does
        // not trigger a redundant save.
        slipSwitch.initCheckedState(getHistorySwitchState());
        slipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    final boolean isChecked) {
                new Thread(){
                    public void run() {
                        mSharedPreferencesUtil.saveBoolean("historySwitch", isChecked);
                    };
                }.start();
            }
        });
    }

    /**
     * Same pattern as the resume row, but bound to the "is_download_enabled_in_3g" preference,
     * which defaults to off when never saved.
     */
    private void netLayoutSetting(RelativeLayout layout) {

        ((ImageView) layout.findViewById(R.id.setting_image)).setImageResource(R.drawable.setting_net_work_icon);
        ((TextView) layout.findViewById(R.id.setting_name)).setText("2G/3G播放和下载");
        layout.findViewById(R.id.setting_info).setVisibility(View.INVISIBLE);
        SwitchButton slipSwitch = (SwitchButton) layout.findViewById(R.id.switch_btn);
        slipSwitch.initCheckedState(getNetWorkState());
        slipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    final boolean isChecked) {
                new Thread(){
                    public void run() {
                        mSharedPreferencesUtil.saveBoolean(
                                "is_download_enabled_in_3g", isChecked);
                    };
                }.start();
                
            }
        });
    }

    private boolean getHistorySwitchState(){
        return mSharedPreferencesUtil.getBoolean("historySwitch", true);
    }
     
    private boolean getNetWorkState(){
        return SharedPreferencesUtil.getInstance(mCon).getBoolean(
                "is_download_enabled_in_3g", false);
    }
    
    
    /**
     * Sums the total download size and the cache size reported by StorageUtils. Both locals start
     * at 0, so both lookups always run.
     */
    private long getCacheSize() {
        long downloadSize = 0;
        long cacheSize = 0;
        
        if (downloadSize == 0)
            downloadSize = StorageUtils.getTotalDownloadSize();
        if (cacheSize == 0)
            cacheSize = StorageUtils.getCachesSize();
        
        return downloadSize+cacheSize;
    }
    
    /**
     * 使用Handler传递升级相关消息
     */
    @SuppressLint("HandlerLeak")
    final Handler uphandler = new Handler() {
        // The handler is built on the thread that creates the fragment, so messages posted from
        // the download thread and from onPostExecute are all handled here on that thread. Empty
        // messages carry a null obj; casting null succeeds, and codes 3 and 4 never touch mc.
        public void handleMessage(final Message msg) {
            MsgCarry mc = ((MsgCarry) msg.obj);
            switch (msg.what) {
                case 0:
                    // Code 0 is an optional update and code 1 a forced one. Both take the version,
                    // download link and server message packed by onPostExecute.
                    askVersionUpdate(mc.getServerVersion(), mc.getDownloadUrl(), mc.message);
                    break;
                case 1:
                    forceVersionUpdate(mc.getServerVersion(), mc.getDownloadUrl(), mc.message);
                    break;
                case 2:
                    // Code 2 carries download progress as a percent in the MsgCarry.
                    updateProgressDialog(mc.getPercent());
                    break;
                case 3:
                    // 开始对软件进行安装
                    if (mPDialog != null) {
                        mPDialog.dismiss();
                        Uri uri = Uri.fromFile(UpgradeFileUtil.updateFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        startActivity(intent);
                    }
                    break;
                case 4:
                    // Code 4 is sent when the forced download throws, closing the non-cancelable
                    // dialog so the screen is usable again.
                    if (mPDialog != null) {
                        mPDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /** 检查升级AsyncTask */
    public class UpgradeTask extends AsyncTask<Void, Void, CheckVersionResult> {

        @Override
        protected CheckVersionResult doInBackground(Void... arg0) {
           // Sends a GET to the host's mobile/version endpoint with the app id as "appid". Any
           // null response, parse exception or nonzero ret collapses to a null result.
           String url = ApiUtil.getApiHost() + "mobile/version";
           HashMap<String, String> map = new HashMap<String, String>();
           map.put("appid", AppDataModelManage.getInstance().getId()+"");
           
           String resultJson = new HttpUtil(mActivity).executeGet(url, map);
           if (resultJson != null) {
               try {
                   CheckVersionResult result = JSON.parseObject(resultJson, CheckVersionResult.class);
                   if (result.ret == 0) {
                       return result;
                   }
               } catch (Exception e) {

               }
           }
           return null;
        }

        @Override
        protected void onPostExecute(CheckVersionResult cvr) {
            // A null result, whether from a failed request or a rejected reply, is treated the
            // same as an empty version string: the user is told the app is already current.
            if (cvr == null || cvr.version == null || "".equalsIgnoreCase(cvr.version)) {
                Toast.makeText(mActivity, "您当前已经是最新版本", Toast.LENGTH_LONG).show();
            } else {// 需要更新
                // The result is relayed through uphandler instead of opening the dialog directly,
                // so both update paths share one entry point in handleMessage. The percent field
                // is 0 because no download has started yet.
                Message msg = new Message();
                if (cvr.forceUpdate) {
                    msg.what = 1;
                } else {
                    msg.what = 0;
                }
                msg.obj = new MsgCarry(cvr.version, cvr.download, 0, cvr.msg);
                uphandler.sendMessage(msg);
            }
        }
    }

    /** 询问是否更新版本 */
    private void askVersionUpdate(final String serverVersion, final String downloadUrl,
            String mesasge) {
        // The file name is derived once here and captured by the button listener, so UpdateService
        // receives the same name the dialog was built with.
        final String apkName = getApkName(serverVersion);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setTitle("软件升级").setMessage("" + mesasge)
                .setPositiveButton("升级新版", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 启动升级服务
                        Intent updateIntent = new Intent(mActivity, UpdateService.class);
                        updateIntent.putExtra("apk_name", apkName);
                        updateIntent.putExtra("download_url", downloadUrl);
                        mActivity.startService(updateIntent);
                        // Both buttons rebuild the settings rows after the choice. The dialog
                        // cannot be dismissed by back or outside taps, so one of the two buttons
                        // must be chosen.
                        initUI();
                    }
                }).setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        initUI();
                    }
                });

        alert.setCancelable(false);
        alert.create().show();
    }

    /** 强制更新版本 */
    private void forceVersionUpdate(final String serverVersion, final String downloadUrl,
        String messge) {
        final String apkName = getApkName(serverVersion);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setTitle("软件升级").setMessage("" + messge)
                .setPositiveButton("升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // The progress dialog must exist before the thread starts, because
                        // progress, install and failure messages all check mPDialog and otherwise
                        // do nothing.
                        createProgressDialog();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Prepares UpgradeFileUtil.updateFile for the given name. The
                                    // download then writes to that same file, and the install step
                                    // in code 3 later reads from it.
                                    UpgradeFileUtil.createFile(apkName);
                                    UpdateService.downloadFile(uphandler, downloadUrl,
                                            UpgradeFileUtil.updateFile.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any failure in file creation or download sends code 4, so
                                    // the dialog is dismissed instead of being left open.
                                    uphandler.sendEmptyMessage(4);
                                }
                            }
                        }, "upgradeThread").start();
                    }
                }).setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This button only closes the dialog; no download is started and the
                        // screen stays as it was.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

        alert.setCancelable(false);
        alert.create().show();
    }

    /** 获取服务器端版本对应的apk文件名 */
    private String getApkName(String version) {
        // Appends the server version directly to the string resource prefix. For example, a prefix
        // of "app_" and a version of "2.1" give "app_2.1".
        return getResources().getString(R.string.apk_name_prefix) + version;
    }

    /** 创建下载进度对话框 */
    private void createProgressDialog() {
        // Skipped when the fragment is detached. mPDialog then keeps its previous value, and a
        // null mPDialog makes the handler ignore progress and install messages.
        if (mActivity != null && isAdded()) {
            mPDialog = new ProgressDialog(mActivity);
            mPDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mPDialog.setTitle("软件升级");
            mPDialog.setMessage("正在为您下载最新版本...");
            mPDialog.setIndeterminate(false);
            mPDialog.setCancelable(false);
            mPDialog.show();
        }
    }

    /** 对下载进度条做更新 */
    private void updateProgressDialog(int percent) {
        // Values outside 0 to 100 are dropped. For example, 57 moves the bar to 57, and exactly
        // 100 fills it and queues code 3 to dismiss the dialog and start the install.
        if (mPDialog != null && percent >= 0 && percent <= 100) {
            mPDialog.setProgress(percent);
            if (100 == percent) {
                uphandler.sendEmptyMessage(3);
            }
        }
    }
    
}
