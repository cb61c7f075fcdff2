/*
 * Shows a subject's detail page as a list: arguments give the subject id and content type,
 * initView builds a header (cover, title, intro, editor), an owner footer, a loading footer and a
 * spacer, and loadData then fetches the subject over HTTP. The response's "info" fills the header,
 * and its "list" is parsed into album or sound items according to the subject's server-side
 * contentType, replacing mSubjectItems, which the adapter shares. Tapping an item opens an album
 * page or starts playback of the whole sound list. When the argument content type is 2, the
 * fragment listens to the play service so rows redraw on play-state or sound changes.
 */
package com.ximalaya.subting.android.fragment.findings;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.adapter.SubjectDetailAdapter;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.fragment.album.AlbumNewFragment;
import com.ximalaya.subting.android.http.HttpCallback;
import com.ximalaya.subting.android.http.HttpUtilNew;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.album.AlbumModelNew;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.model.sound.SoundInfoNew;
import com.ximalaya.subting.android.model.subject.SubjectModel;
import com.ximalaya.subting.android.modelmanage.AlbumCollectManager;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.OnPlayerStatusUpdateListenerProxy;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubjectFragment extends BaseActivityLikeFragment implements LocalMediaService.OnPlayServiceUpdateListener{
	/**
	 * Content type from the fragment arguments; it selects player-listener registration and is
	 * passed to the adapter, while parsing and click handling use mSubject.contentType from the
	 * server instead.
	 */
	private int mContentType;
	private long mSubjectId;
	private SubjectDetailAdapter mAdapter;
	/**
	 * The same list object is handed to the adapter, so it is only ever cleared and refilled,
	 * never reassigned; it holds only AlbumModelNew or only SoundInfoNew items for one response.
	 */
	private ArrayList<Object> mSubjectItems = new ArrayList<Object>();
	private TingMediaPlayer.OnPlayerStatusUpdateListener mOnPlayerStatusUpdateListener;
	private View mHeader, mFooter,mMessageToOwner ;
	private Activity mActivity ;
	private AlbumCollectManager mManager ;
	private SubjectModel mSubject ;
	private ImageView mSubjectCover, mEditorIcon, mOwnerIcon, mEmptyView;
	private TextView mSubjectTitle, mSubjectIntro, mSubjectEditor, mOwnerName, mPersonalSignature;
	/**
	 * Cached playback list built from the sound items, rebuilt in the click handler when missing
	 * or when its size no longer matches mSubjectItems.
	 */
	private List<SoundInfo> mSoundInfos = null;
	private RelativeLayout mFooterViewLoading; 
	private ProgressBar mLoadingProgress ;
	/**
	 * Set in onStart and cleared in onFinish of the request; while true, loadData starts no new
	 * request.
	 */
	private boolean mIsLoading = false ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.frg_subject_detail, null);
		return fragmentBaseContainerView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Bundle.getLong returns 0 when the key is absent, so a missing id still builds a URL
			// ending in subject id 0.
			mSubjectId = args.getLong("subjectId");
			mContentType = args.getInt("contentType");
		}
		mActivity = getActivity() ;
		mCon = mActivity.getApplicationContext();
		mListView = (ListView) findViewById(R.id.list);
		/** 初始化manager，列表中有album需要isfavorite字段 */
		mManager = AlbumCollectManager.getInstance(mActivity);
		
		super.onActivityCreated(savedInstanceState);
		// initView needs mActivity, mCon and mListView assigned above and mContentType already
		// read, since the adapter is created with it.
		initView();
		registePlayerListener();
		setTitleText("专题详情");
		// Must run after initView: the request callbacks use mLoadingProgress, the loading footer
		// and mAdapter.
		loadData();
	}
	
	private void initView() {
		mEmptyView = (ImageView) findViewById(R.id.empty_view);
		mLoadingProgress = (ProgressBar) findViewById(R.id.list_loading_progress);

		// add list header
		mHeader = LayoutInflater.from(mActivity).inflate(R.layout.subject_detail_header, mListView, false);
		mSubjectCover = (ImageView) mHeader.findViewById(R.id.subject_cover);
		mSubjectTitle = (TextView) mHeader.findViewById(R.id.subject_title);
		mSubjectIntro = (TextView) mHeader.findViewById(R.id.subject_intro);
		mSubjectEditor = (TextView) mHeader.findViewById(R.id.subject_create_info2);
		mEditorIcon = (ImageView) mHeader.findViewById(R.id.editor_icon);
		int width = ToolUtil.getScreenWidth(mActivity);
		int i = (int) (width * 0.46875f) + ToolUtil.dp2px(mActivity, 50);
		// Cover height is 0.46875 of the screen width, e.g. a 720 px wide screen gives (int) 337.5
		// = 337 px.
		int height = (int) (width * 0.46875f);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(width, height);
		mSubjectCover.setLayoutParams(lp2);
		// The header stays hidden until updateSubjectHeader runs with parsed subject data.
		ToolUtil.setVisibility(mHeader, View.GONE);
		mListView.addHeaderView(mHeader);
		mListView.setHeaderDividersEnabled(false);
		
		// add list footer
		mFooter  = View.inflate(mActivity, R.layout.subject_detail_footer, null);
		mOwnerIcon = (ImageView) mFooter.findViewById(R.id.owner_icon);
		mOwnerName = (TextView) mFooter.findViewById(R.id.owner_name);
		mMessageToOwner = mFooter.findViewById(R.id.send_msg_to_owner);
		mPersonalSignature = (TextView) mFooter.findViewById(R.id.send_msg_to_owner_tv);
		
		ToolUtil.setVisibility(mFooter, View.GONE);
		mListView.addFooterView(mFooter);
		
		// Footer View Loading
		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(mCon).inflate(R.layout.view_list_view_loading, null);
		// This footer shows the loading, no-data and no-connection states set by showFooterView,
		// and doubles as a retry button.
		mListView.addFooterView(mFooterViewLoading);
		showFooterView(BaseFragment.FooterView.HIDE_ALL);
		View view = new View(mActivity) ;
		AbsListView.LayoutParams lp3 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ToolUtil.dp2px(mActivity, 60));
		view.setLayoutParams(lp3);
		// A blank 60 dp footer added last, so the list always ends with that much empty space
		// below the loading footer.
		mListView.addFooterView(view);
		
		mAdapter = new SubjectDetailAdapter(mActivity,mListView, mContentType, mSubjectItems);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// ListView positions count header rows, so the header count is subtracted; taps on
				// footers give pos >= size and fall outside the range check.
				int pos =  position - mListView.getHeaderViewsCount();
				if(pos >= 0 && pos < mSubjectItems.size()){
						Object o = mSubjectItems.get(pos);
						SoundInfoNew snf = null ;
						AlbumModelNew amn = null ;
						
						if(o instanceof AlbumModelNew ){
							amn = (AlbumModelNew) o ;
						}else if (o instanceof SoundInfoNew){
							snf = (SoundInfoNew)o ;
						}
						
						Bundle args = new Bundle();
						// mSubject is non-null here because items are only added after the
						// response's subject parsed successfully; for type 1 the cast holds since
						// the list was parsed as AlbumModelNew.
						if (mSubject.contentType == 1) { // 跳转至专辑详情
							AlbumModelNew album = (AlbumModelNew) o;
							AlbumModel m = new AlbumModel();
							m.albumId = album.id ;
							args.putString("album", JSON.toJSONString(m));
							startFragment(AlbumNewFragment.class, args);
						} else if (mSubject.contentType == 2) { // 直接播放声音
							// toArray into SoundInfoNew[] works because a type 2 list was parsed
							// as SoundInfoNew, so every element has that type.
							if(mSoundInfos == null || mSoundInfos.size() != mSubjectItems.size()){
								mSoundInfos = ModelHelper.toSoundInfo(Arrays.asList(mSubjectItems.toArray(new SoundInfoNew[0])));
							}
							// The tapped row's index becomes the start position within the full
							// converted sound list.
							PlayTools.gotoPlay(0, mSoundInfos, pos, mActivity);
						}
				}
				
			}
		});
		
		mMessageToOwner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                if (mSubject == null || mActivity ==  null) {
                    return;
                }
			}
		});
		

        mFooterViewLoading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry by tapping the footer; loadData itself ignores the tap while a request is
                // in flight.
                loadData();
            }
        });
	}

	private void loadData() {
		if(!mIsLoading){
		// URL shape: sub-app host + "explore/" + the AppDataModelManage id + "/subject/" +
		// mSubjectId, sent with empty params.
		String url = ApiUtil.getSubAppHost() + "explore/" + AppDataModelManage.getInstance().getId() + "/subject/" + mSubjectId;
		RequestParams params = new RequestParams();
		HttpUtilNew.getInstance().get(url, params, new HttpCallback() {
			@Override
			public void onStart() {
				super.onStart();
				mLoadingProgress.setVisibility(View.VISIBLE);
				mIsLoading = true ;
				showFooterView(BaseFragment.FooterView.LOADING);
			}
			
			@Override
			public void onSuccess(String responseContent) {
				// The response can arrive after the fragment is detached; touching views or
				// showing toasts then is skipped.
				if(!isAdded()) return ;
				if (TextUtils.isEmpty(responseContent)) {
                    String msg = "无网络数据！";
					showToast(msg);
					showFooterView(BaseFragment.FooterView.NO_DATA);
					return;
				}
				JSONObject json = null;
				try {
					// A parse failure leaves json null, which falls into the else branch below:
					// toast plus NO_DATA footer.
					json = JSON.parseObject(responseContent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (json != null && json.getIntValue("ret") == 0) {
					String subjectStr = json.getString("info");
					if (!TextUtils.isEmpty(subjectStr)) {
						// mSubject is replaced only when "info" is non-empty; otherwise an earlier
						// subject is kept, and if none exists the footer shows NO_DATA.
						mSubject = JSON.parseObject(subjectStr, SubjectModel.class);
						updateSubjectHeader();
					}
					if (mSubject == null) {
						showFooterView(BaseFragment.FooterView.NO_DATA);
						return;
					}
					/** 解析列表 */
					String itemStr = json.getString("list");
					Class clazz;
					// The element class for parsing follows the server's contentType; any other
					// value parses plain Objects, which the click handler ignores.
					if (mSubject.contentType == 2) {
						clazz = SoundInfoNew.class;
					} else if (mSubject.contentType == 1) {
						clazz = AlbumModelNew.class;
					} else {
						clazz = Object.class;
						Log.e("", "Xm wrong content type on parse json");
					}
					List<Object> list = null;
					try {
						list = JSON.parseArray(itemStr, clazz);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A null or empty list keeps the previous items on screen rather than clearing
					// them.
					if (list != null && list.size() > 0) {
						mSubjectItems.clear();
						mSubjectItems.addAll(list);
						mAdapter.notifyDataSetChanged();
						// Runs after the items are in place, because it walks mSubjectItems to set
						// each album's favorite flag.
						loadRSSStatus();
					}
					showFooterView(BaseFragment.FooterView.HIDE_ALL);
				} else {
                    String msg = "无网络数据！";
					showToast(msg);
					showFooterView(BaseFragment.FooterView.NO_DATA);
				}
			}
			
			@Override
			public void onNetError(int statusCode, String errorMessage) {
                String msg = "亲，网络错误，请稍候再试试！";
				showToast(msg);
				// The NO_CONNECTION footer is clickable, so the user can retry through loadData.
				showFooterView(BaseFragment.FooterView.NO_CONNECTION);
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				mLoadingProgress.setVisibility(View.GONE);
				// Cleared here so a later loadData call, such as a retry tap, can start a new
				// request.
				mIsLoading = false ;
			}
		});
		}
	}
	
    /**
     * Every call first makes the footer visible, then sets clickability, the text and the spinner
     * for the state; HIDE_ALL hides both children and then the footer itself.
     */
    public void showFooterView(BaseFragment.FooterView footerView) {
        mListView.setFooterDividersEnabled(false);
        mFooterViewLoading.setVisibility(View.VISIBLE);
        if (footerView == BaseFragment.FooterView.MORE) {
            mFooterViewLoading.setClickable(true);
            mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
            ((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("点击载入更多...");
            mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
        } else if (footerView == BaseFragment.FooterView.LOADING) {
            mFooterViewLoading.setClickable(false);
            mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
            mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.VISIBLE);
            ((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("努力加载中...");
        } else if (footerView == BaseFragment.FooterView.NO_CONNECTION) {
            mFooterViewLoading.setClickable(true);
            mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
            mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
            ((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("网络状态不佳,点击重新载入");
        } else if (footerView == BaseFragment.FooterView.NO_DATA) {
            mFooterViewLoading.setClickable(true);
            mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
            mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
            ((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("获取数据失败");
        } else if (footerView == BaseFragment.FooterView.HIDE_ALL) {
            mFooterViewLoading.setClickable(true);
            mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
            mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.GONE);
            mFooterViewLoading.setVisibility(View.GONE);
        }
    }
    
	/**
	 * Albums carry no reliable favorite state from this request, so each one is checked against
	 * the local collect manager after conversion to AlbumModel; sound lists are left untouched.
	 */
	private void loadRSSStatus() {
		/** 只有列表是album的才手动检查订阅状态 */
		if (mSubject.contentType == 1) {
			for(Object o : mSubjectItems){
				if(o instanceof AlbumModelNew){
					AlbumModelNew album = (AlbumModelNew) o ;
					album.isFavorite = mManager.isCollected(ModelHelper.toAlbumModel(album));
				}
			}
			mAdapter.notifyDataSetChanged();
		}
		
	}
	
	private void updateSubjectHeader() {
		ToolUtil.setVisibility(mHeader, View.VISIBLE);
		// The cover is loaded from coverPathBig; the editor and owner icons below both use
		// smallLogo, and both name fields use nickname.
		ImageManager2.from(mActivity).displayImage(mSubjectCover, mSubject.coverPathBig, -1);
        mSubjectTitle.setText(mSubject.title);
        mSubjectIntro.setText(mSubject.intro);
        mSubjectEditor.setText(mSubject.nickname);
        mEditorIcon.setTag(R.id.default_in_src, true);
        ImageManager2.from(mActivity).displayImage(mEditorIcon, mSubject.smallLogo, R.drawable.image_default_01);
        mOwnerIcon.setTag(R.id.default_in_src, true);
        ImageManager2.from(mActivity).displayImage(mOwnerIcon, mSubject.smallLogo, R.drawable.image_default_01);
        mOwnerName.setText(mSubject.nickname);
        mPersonalSignature.setText(mSubject.personalSignature);
	}
	
	@Override
	public void onDestroyView() {
		// Runs before super so listener cleanup happens while the view still exists.
		unregistePlayerListener();
		super.onDestroyView();
	}
	
	
	private void registePlayerListener() {
		// Only sound subjects, by argument type, register; the proxy is created once and reused if
		// the view is rebuilt.
		if (mContentType == 2) {
			if (mOnPlayerStatusUpdateListener == null) {
				mOnPlayerStatusUpdateListener = new OnPlayerStatusUpdateListenerProxy() {
					@Override
					public void onPlayStateChange() {
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					}
				};
			}
			LocalMediaService service = LocalMediaService.getInstance();
			// If the play service does not exist yet, nothing is registered and rows will not
			// redraw on play changes.
			if (service != null) {
				service.setOnPlayerStatusUpdateListener(mOnPlayerStatusUpdateListener);
				service.setOnPlayServiceUpdateListener(this);
			}
		}
	}
	
	

	
	private void unregistePlayerListener() {
		if (mContentType == 2) {
		}
	}

	@Override
	public void onSoundInfoChanged(int index, SoundInfo soundInfo) {
		// mSubject can still be null before the first response arrives, so it is checked before
		// reading contentType; only sound lists redraw.
		if (mAdapter != null && mSubject != null && mSubject.contentType == 2) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSoundChanged(int index) {
		// Same guard as onSoundInfoChanged: a change of current sound redraws the list only for
		// sound subjects once data is loaded.
		if (mAdapter != null && mSubject != null && mSubject.contentType == 2) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPlayCanceled() {		
	}
}
