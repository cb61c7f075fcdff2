/*
 * Settings screen that builds three option lists and a history switch, sends taps to other
 * screens, shows the combined size of offline downloads and caches, and checks for app upgrades.
 * The layout is set up in onActivityCreated in a fixed order: views, then data, then listeners.
 * Tapping the update row runs UpgradeTask, which fetches version JSON off the main thread and
 * posts a message to uphandler. The handler routes codes 0–4: an optional update dialog that
 * starts UpdateService, or a forced update that downloads on its own thread. During a forced
 * download, progress messages move a ProgressDialog, completion opens the package installer, and a
 * failure closes the dialog.
 */
package com.ximalaya.subting.android.fragment.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.setting.PlanTerminateActivity;
import com.ximalaya.subting.android.activity.setting.UsedSpaceSizeAct;
import com.ximalaya.subting.android.activity.setting.WakeUpSettingActivity;
import com.ximalaya.subting.android.activity.sound.AlbumIntroActivity;
import com.ximalaya.subting.android.adapter.setting.AboutSettingAdapter;
import com.ximalaya.subting.android.adapter.setting.AlarmAdapter;
import com.ximalaya.subting.android.adapter.setting.NetAdapter;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.check_version.CheckVersionResult;
import com.ximalaya.subting.android.model.check_version.MsgCarry;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;
import com.ximalaya.subting.android.view.setting.CornerListView;
import com.ximalaya.ting.android.library.view.switchbtn.SwitchButton;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设置界面
 */
public class SettingFragment extends BaseFragment
{
	private TextView historyName;
	private SwitchButton historySwitch;
	private NetAdapter netAdapter;
	private CornerListView netListView;
	private AlarmAdapter alarAdapter;
	private CornerListView alarmListView;
	private AboutSettingAdapter aboutAdapter;
	private CornerListView aboutListView;
	/**
	 * Row that starts the version check; it is hidden along with the about list when
	 * AppConstants.IS_KUAI_YA is set.
	 */
	public RelativeLayout updataLayout;
	/**
	 * Created only on the forced-update path, so handler cases 3 and 4 check it for null before
	 * use.
	 */
	public ProgressDialog m_pDialog;
	/**
	 * Replaced on every onResume and cancelled in onPause, so at most one pending size refresh
	 * belongs to the visible fragment.
	 */
	private Timer timer;
	/**
	 * Request code passed when opening the space-size screen from the first network row.
	 */
	private final static int GO_SPACESIZE = 0xa2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflated without a parent and kept in the inherited field that is returned as the
		// fragment's root view.
		fragmentBaseContainerView = inflater.inflate(R.layout.setting_layout,
				null);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// initListener must run after initUI, because it attaches handlers to the views and
		// adapters that initUI looks up.
		initUI();
		initData();
		initListener();
	}

	private void initUI()
	{
		retButton = (ImageView) findViewById(R.id.back_img);
		// The back button is shown only when the model's type value is at least 4 and is otherwise
		// removed from layout.
		if (AppDataModelManage.getInstance().getType() >= 4)
		{
			retButton.setVisibility(View.VISIBLE);
		}
		else
		{
			retButton.setVisibility(View.GONE);
		}
		topTextView = (TextView) findViewById(R.id.top_tv);
		nextButton = (ImageView) findViewById(R.id.next_img);
		nextButton.setVisibility(View.INVISIBLE);
		topTextView.setText("设置");

		String[] strNet = getResources().getStringArray(R.array.net_list);
		netListView = (CornerListView) findViewById(R.id.net_list);
		netAdapter = new NetAdapter(getActivity(), strNet);
		netListView.setAdapter(netAdapter);

		alarmListView = (CornerListView) findViewById(R.id.alarm_list);
		String[] strAlarm = getResources().getStringArray(R.array.alram_list);
		alarAdapter = new AlarmAdapter(getActivity(), strAlarm);
		alarmListView.setAdapter(alarAdapter);

		String[] strAbout = getResources().getStringArray(R.array.aboutour_list);
		aboutListView = (CornerListView) findViewById(R.id.aboutsetting_list);
		aboutAdapter = new AboutSettingAdapter(getActivity(), strAbout);
		aboutListView.setAdapter(aboutAdapter);

		historySwitch = (SwitchButton) findViewById(R.id.history_switch);
		historyName = (TextView) findViewById(R.id.history_name);
		// With no saved value the switch starts on, because the stored default is true.
		historySwitch.setChecked(SharedPreferencesUtil.getInstance(getActivity()).getBoolean("historySwitch", true));

		updataLayout = (RelativeLayout) findViewById(R.id.updata__layout);
		
		if(AppConstants.IS_KUAI_YA) {
			aboutListView.setVisibility(View.GONE);
			updataLayout.setVisibility(View.GONE);
		}
		
	}

	private void initData()
	{

	}

	private void initListener()
	{
		// Each toggle is written at once under "historySwitch", the same key initUI reads, so the
		// state survives recreation of the screen.
		historySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SharedPreferencesUtil.getInstance(getActivity()).saveBoolean("historySwitch", isChecked);

			}
		});
		updataLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A new task is built per click because an AsyncTask instance can be executed only
				// once.
				new UpgradeTask().execute();
			}
		});

		netListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Only the first network row responds; other positions do nothing.
				if (position == 0)
				{
					Intent intent = new Intent(getActivity(), UsedSpaceSizeAct.class);
					startActivityForResult(intent, GO_SPACESIZE);
				}
			}
		});
		alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position 0 opens the wake-up settings and position 1 the planned-stop screen;
				// further rows are ignored.
				if(position==0){
					Intent intent = new Intent(getActivity(),WakeUpSettingActivity.class);
					startActivity(intent);
				}else if(position==1){
					Intent intent = new Intent(getActivity(),PlanTerminateActivity.class);
					startActivity(intent);
				}
			}
		});
		aboutListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The blank intent is replaced only for position 0, which opens the intro screen
				// with the about text and a title; other positions start nothing.
				Intent intent = new Intent();
				switch (position)
				{
				case 0:
					intent = new Intent(getActivity(), AlbumIntroActivity.class);
					intent.putExtra("intro",getString(R.string.about_us));
					intent.putExtra("name", "关于");
					startActivity(intent);
					break;
				default:
					break;
				}
			}
		});

	}

	// 设置缓存大小
	@Override
	public void onResume()
	{
		super.onResume();
		// A fresh Timer is needed because onPause cancels the previous one, and a cancelled Timer
		// cannot schedule new tasks.
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// The TimerTask runs on the timer's background thread, so the label update is
				// moved onto the UI thread.
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// UI thread
						if (netListView != null && netListView.getChildAt(0) != null)
						{
							// Each part is rounded to one decimal before the sum is rounded again,
							// for example downloads 12.34 and caches 0.06 become 12.3 and 0.1,
							// shown as "12.4M"; child 0 is the first visible row of the network
							// list.
							float downloadSize = new BigDecimal(getDownloadSize()).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
							float cachesSize = new BigDecimal(getCachesSize()).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
							((TextView) netListView.getChildAt(0).findViewById(R.id.txt_spaceSize)).setText(new BigDecimal(downloadSize + cachesSize).setScale(1, BigDecimal.ROUND_HALF_UP) + "M");
						}

					}
				});
			}
		}, 500);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Guards against onPause arriving without a prior onResume having created a timer.
		if(timer!=null) {
			timer.cancel();
		}
	}
	
	//计算当前离线音频的存储
	private float getDownloadSize() {
		float totalSize = 0;
		// 如果有SD Card
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 下载的音频缓存文件
            File download_dir = new File(AppConstants.DOWNLOAD_DIR);
            if(download_dir!=null && download_dir.isDirectory()) {
            	// Only files directly inside the directory are counted, by their byte lengths.
            	for(File file : download_dir.listFiles()) {
            		totalSize+=file.length();
            	}
            	// Converts bytes to megabytes, for example 3,145,728 bytes gives 3.0.
            	totalSize=totalSize/1024/1024;
            }
    	}
    	
    	return totalSize;
	}
	
	//计算在线音频的缓存
	private float getCachesSize() {
		float totalSize = 0;
		// 如果有SD Card
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // A.在线音频缓存文件
            File download_dir = new File(AppConstants.CACHE_DIR);
            if(download_dir!=null && download_dir.isDirectory()) {
            	for(File file : download_dir.listFiles()) {
            		totalSize+=file.length();
            	}
            }
            // B.边下边播音频缓存文件
            File sound_cacheDir = new File(AppConstants.INCOM_AUDIO_FILE_DIRECTORY);
            if(sound_cacheDir!=null && sound_cacheDir.isDirectory()) {
            	boolean isChunkExisted = false;
        		boolean isIndexExisted = false;
    			String chunkFileName = null;
    			String indexFileName = null;
    			
            	for(File file : sound_cacheDir.listFiles()) {
		    		if(!isChunkExisted || !chunkFileName.equalsIgnoreCase(file.getName())) {
	    				if(!isIndexExisted || !indexFileName.equalsIgnoreCase(file.getName())) {
	    		    		totalSize+=file.length();
	    				}
	    			}
            	}
            }
            // Applied once to the sum of both cache directories, so each directory's bytes are
            // added before the megabyte conversion.
            totalSize=totalSize/1024/1024;
    	}
    	return totalSize;
	}
	
	
	
	
	/**
	 * 有新版本更新时的询问框
	 */
	private void askVersionUpdate(final String serverVersion, final String downloadUrl, String mesasge)
	{
		// The file name is the resource prefix followed by the server version string.
		final String apkName = getApkName(serverVersion);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("软件升级").setMessage("" + mesasge).setPositiveButton("升级新版", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// 开启服务进行更新
				Intent updateIntent = new Intent(getActivity(), UpdateService.class);
				updateIntent.putExtra("apk_name", apkName);
				updateIntent.putExtra("download_url", downloadUrl);
				getActivity().startService(updateIntent);
				// initUI runs again after either button; it re-reads the views and rebuilds the
				// adapters, and the listeners stay attached because the views are the same
				// instances.
				initUI();
			}
		}).setNegativeButton("下次再说", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				initUI();
			}
		});
		// The dialog cannot be dismissed with back, so the user must pick one of the two buttons.
		alert.setCancelable(false);
		alert.create().show();
	}

	/**
	 * 处理强制更新逻辑
	 * @param serverVersion
	 * @param downloadUrl
	 */
	private void forceVersionUpdate(final String serverVersion, final String downloadUrl, String messge)
	{
		final String apkName = getApkName(serverVersion);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("软件升级").setMessage("" + messge).setPositiveButton("升级", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The progress dialog is shown before the download thread starts, so progress
				// messages already have a dialog to update.
				createProgressDialog();
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							UpgradeFileUtil.createFile(apkName);
							// The handler is passed in so the download can report back to this
							// fragment; the target path comes from the file that createFile just
							// prepared.
							UpdateService.downloadFile(uphandler, downloadUrl, UpgradeFileUtil.updateFile.toString());
						}
						catch (Exception e)
						{
							e.printStackTrace();
							// Any failure sends code 4, which only closes the progress dialog.
							uphandler.sendEmptyMessage(4);
						}
					}
				}, "upgradeThread").start();

			}
		}).setNegativeButton("退出", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (dialog != null)
					dialog.dismiss();
			}
		});
		alert.setCancelable(false);
		alert.create().show();

	}
	
	private String getApkName(String version)
	{
		return getResources().getString(R.string.apk_name_prefix) + version;
	}
	
	/**
	 * 创建一个ProgressDialog下载框
	 */
	private void createProgressDialog()
	{
		if (getActivity() != null)
		{
			m_pDialog = new ProgressDialog(getActivity());
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_pDialog.setTitle("软件升级");
			m_pDialog.setMessage("正在为您下载最新版本...");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(false);
			m_pDialog.show();
		}
	}
	
	/**
	 * 更新下载框的进度
	 * 
	 * @param percent
	 */
	private void updateProgressDialog(int percent)
	{
		// Values outside 0–100 are ignored; reaching exactly 100 queues code 3 to open the
		// installer.
		if (m_pDialog != null && percent >= 0 && percent <= 100)
		{
			m_pDialog.setProgress(percent);
			if (100 == percent)
			{
				uphandler.sendEmptyMessage(3);
			}
		}
	}

	/**
	 * 升级处理的Handler
	 */
	final Handler uphandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Codes 3 and 4 are sent as empty messages, so mc is null there and is read only by
			// cases 0–2.
			MsgCarry mc = (MsgCarry) msg.obj;
			switch (msg.what)
			{
			case 0:// 需要有新版本升级
				askVersionUpdate(mc.getServerVersion(), mc.getDownloadUrl(), mc.message);
				break;
			case 1:// 需要强制有新版本升级
				forceVersionUpdate(mc.getServerVersion(), mc.getDownloadUrl(), mc.message);
				break;
			case 2:// 正在下载并更新进度条
				updateProgressDialog(mc.getPercent());
				break;
			case 3:// 处理下载完成后，OPEN APK INSTALL事件
				if (m_pDialog != null)
				{
					m_pDialog.dismiss();
					// The installer is pointed at the same static file the download wrote to.
					Uri uri = Uri.fromFile(UpgradeFileUtil.updateFile);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					startActivity(intent);
				}
				break;
			case 4:// 下载出错
				if (m_pDialog != null)
					m_pDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 检查Subting Radio版本
	 */
	public class UpgradeTask extends AsyncTask<Void, Void, CheckVersionResult>
	{

		@Override
		protected CheckVersionResult doInBackground(Void... params)
		{
			String url = ApiUtil.getApiHost() + "mobile/version";
			HashMap<String, String> map = new HashMap<String, String>();
			// The app id is sent as the "appid" query parameter of a GET request.
			map.put("appid", "" + AppDataModelManage.getInstance().getId());
			String resultJson = new HttpUtil(getActivity()).executeGet(url, map);
			if (resultJson != null)
			{
				try
				{
					CheckVersionResult result = JSON.parseObject(resultJson, CheckVersionResult.class);
					// Only a response whose ret is 0 is kept; a parse error or any other ret falls
					// through to return null.
					if (result.ret == 0)
					{
						return result;
					}
				}
				catch (Exception e)
				{
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(CheckVersionResult cvr)
		{
			// A null result, such as a failed request, and an empty version are both reported with
			// the "already latest" toast.
			if (cvr != null && cvr.version != null && !"".equalsIgnoreCase(cvr.version))
			{
				Message msg = new Message();
				if (cvr.forceUpdate)
				{
					msg.what = 1;
				}
				else
				{
					msg.what = 0;
				}
				// Progress starts at 0; only the version, download link and message are read when
				// the dialog is built.
				msg.obj = new MsgCarry(cvr.version, cvr.download, 0, cvr.msg);
				uphandler.sendMessage(msg);
			}
			else
			{
				Toast.makeText(getActivity(), "您当前已经是最新版本", Toast.LENGTH_LONG).show();
			}

		}
	}

}
