/*
 * Shows the user's score and a list holding one WeChat sharing task. initData builds that task,
 * marking it used up if a share was recorded today, then refreshes the adapter and score header;
 * it reruns on every onResume so returning from WeChat rereads both. Tapping a row opens a dialog
 * choosing WeChat friends or timeline, and sendWXShare records the choice on the application
 * object and sends a webpage message through the WeChat SDK.
 */
package com.ximalaya.subting.android.activity.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.model.setting.ScoreTask;
import com.ximalaya.subting.android.pm.ScoreManage;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.dialog.PlayMoreDiaolog;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的积分界面
 *
 */
public class MyScoreActivity extends BaseActivity {
	private static final String TAG = MyScoreActivity.class.getSimpleName();

	private ListView mListView;
	private TaskAdapter mAdapter;
	private ScoreManage mScoreManage;
	private TextView mScoreTv;
	
	private PlayMoreDiaolog mPlayMoreDiaolog;
	
	/**
	 * The adapter holds this same list, so initData's clear-and-add is seen after
	 * notifyDataSetChanged without calling freshData.
	 */
	private ArrayList<ScoreTask> tasks = new ArrayList<ScoreTask>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_score_fragment);
		super.initCommon();
		initView();
		// initData calls freshUi, which uses mAdapter and mScoreTv, so initView must come first.
		initData();
		mScoreManage = ScoreManage.getInstance(getApplicationContext());
		
		setTitleText("我的积分");
	}

	private void initData() {
		mScoreManage = ScoreManage.getInstance(getApplicationContext());
		if(mScoreManage != null){
			ScoreTask scoreTask ;
			scoreTask = new ScoreTask();
			scoreTask.drawableImg = R.drawable.playshare_weixin;			
			scoreTask.title = "推荐给微信朋友们";
			scoreTask.comment = "每天第一次发送到微信朋友圈或者微信群发完返回即得分";
			scoreTask.score = 100;
			scoreTask.operatePerDay = 1;
			// restTimes is 0 once today's share is recorded and 1 otherwise; 0 blanks the score
			// label in the adapter.
			scoreTask.restTimes = (mScoreManage.isHasShareToday("invite_wx")?0:1);
			tasks.clear();
			tasks.add(scoreTask);
			freshUi();
		}
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.my_score_listview);
		
		RelativeLayout headerLayout = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.my_score_list_header, null);
		mScoreTv = (TextView) headerLayout.findViewById(R.id.my_score_tv);
		
		RelativeLayout footerLayout = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.my_score_list_footer, null);
		
		// An empty 50dp footer view adds space below the real footer.
		View blankFooter = new View(this);

		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				ToolUtil.dp2px(this, 50));
		blankFooter.setLayoutParams(lp);
		// Header and footers are added before setAdapter.
		mListView.addHeaderView(headerLayout);
		mListView.addFooterView(footerLayout);
		mListView.addFooterView(blankFooter);
		mListView.setDividerHeight(0);
		mAdapter = new TaskAdapter(tasks, getApplicationContext());
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On first start initData runs twice, once from onCreate and once here.
		initData();
	}

	private void freshUi() {
		mAdapter.notifyDataSetChanged();
		setScore(mScoreManage.getScore());
	}

	private void openShareDialog() {
		List<String> mTitles = new ArrayList<String>();
		mTitles.add("微信好友");
		mTitles.add("微信朋友圈");
		mTitles.add("取消");
		// The dialog is reused if present; the click listener clears the reference, so the next
		// open builds a fresh dialog.
		if (mPlayMoreDiaolog == null) {
			mPlayMoreDiaolog = new PlayMoreDiaolog(this, mTitles);
		} else {
			mPlayMoreDiaolog.setmTitles(mTitles);
		}
		mPlayMoreDiaolog.setTitle("分享到");
		mPlayMoreDiaolog
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						// Position 0 shares to friends, 1 to the timeline, and 2 ("取消") only
						// dismisses.
						switch (position) {
						case 0:
							sendWXShare(false);
							break;
						case 1:
							sendWXShare(true);
							break;
						default:
							break;
						}
						if (mPlayMoreDiaolog != null) {
							mPlayMoreDiaolog.dismiss();
						}
						mPlayMoreDiaolog = null;
					}
				});
		mPlayMoreDiaolog.show();
	}

	private void setScore(int score) {
		// A negative score is shown as "未获取" instead of a number.
		if (score < 0) {
			mScoreTv.setText("未获取");
		} else {
			mScoreTv.setText("我的分数:" + score);
		}
	}

	class TaskAdapter extends BaseAdapter {
		ArrayList<ScoreTask> mmTasks;
		Context mContext;

		public TaskAdapter(ArrayList<ScoreTask> tasks, Context context) {
			mmTasks = tasks;
			mContext = context;
			if (mmTasks == null) {
				mmTasks = new ArrayList<ScoreTask>(0);
			}
		}

		public void freshData(ArrayList<ScoreTask> tasks) {
			mmTasks = tasks;
			if (mmTasks == null) {
				mmTasks = new ArrayList<ScoreTask>(0);
			}
		}

		@Override
		public int getCount() {
			return mmTasks.size();
		}

		@Override
		public Object getItem(int position) {
			return mmTasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView addScoreTv;
			TextView taskContentTv;
			String times;
			if (convertView == null) {
				// convertView is null here, so the inflater gets no root and returns the inflated
				// row itself.
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.my_score_list_item, (RelativeLayout) convertView, true);
				// The listener is set once per new row view, and every row opens the same share
				// dialog whatever its position.
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openShareDialog();
					}
				});
			}
			
			ScoreTask task = mmTasks.get(position);
			if (task == null) {
				convertView = null;
			} else {
				addScoreTv = (TextView) convertView.findViewById(R.id.add_score);
				taskContentTv = (TextView) convertView.findViewById(R.id.item_content);
				// For example operatePerDay 3 gives "前3次"; 1 or less gives "首次".
				if (task.operatePerDay > 1) {
					times = "前" + task.operatePerDay + "次";
				} else {
					times = "首次";
				}
				taskContentTv.setText(Html.fromHtml("每天" + times + "发送到微信朋友圈或者微信群发完返回即得分"));
				if(task.score < 0){
					addScoreTv.setText("未获取");				
				}else{
					addScoreTv.setText("+" + task.score + "分");
				}

				// A used-up task overrides the score text with an empty label.
				if (task.restTimes == 0) {
					addScoreTv.setText("");
				}
			}
			return convertView;
		}
	}
	
	/**
	 * 分享到微信好友或朋友圈
	 * 
	 * @param isToWXGroup
	 */
	public void sendWXShare(boolean isToWXGroup) {
		WXWebpageObject webpage = new WXWebpageObject();
		WXMediaMessage msg = new WXMediaMessage();

		if (isToWXGroup) {// 如果是微信群
			((MyApplication) getApplication()).flagShareToWX = 4;
			webpage.webpageUrl = "http://m.app.example/?src=myscore_invite_weixingroup";
		} else {// 如果是微信好友
			((MyApplication) getApplication()).flagShareToWX = 2;
			webpage.webpageUrl = "http://m.app.example/?src=myscore_invite_weixin";
		}
		
		msg.title = "声音盒子";
		msg.description = "这是个打发无聊的神器，我最近天天用，真8错，你试试看";
		Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ximalaya_app_icon_130);
		// The thumbnail is the app icon passed through ToolUtil.imageZoom32.
		msg.thumbData = ToolUtil.imageZoom32(bitmap);
		msg.mediaObject = webpage;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is "webpage" followed by the current time in milliseconds.
		req.transaction = buildTransaction("webpage");
		req.message = msg;

		if (isToWXGroup) {// 如果是微信群
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else {// 如果是微信好友
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(),
				"YOUR_WEIXIN_APP_ID", false);
		api.registerApp("YOUR_WEIXIN_APP_ID");
		boolean isSend = api.sendReq(req);
		// sendReq returning false is shown as a prompt to install WeChat.
		if(!isSend){
			showToast("分享失败，请先安装微信");
		}
	}
	
	private String buildTransaction(final String type) {
		// A null type yields only the millisecond count.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
}
