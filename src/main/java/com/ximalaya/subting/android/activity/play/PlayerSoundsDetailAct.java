/*
 * Detail screen that reads intro, lyric and rich_intro strings from the launching Intent and shows
 * them in two text views, using "无" for blank values.
 */
package com.ximalaya.subting.android.activity.play;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseFragmentActivity;
import com.ximalaya.subting.android.util.Utilities;

/***
 * 声音详情页面
 */
public class PlayerSoundsDetailAct extends BaseFragmentActivity {

	private TextView lyricTV,introTV;
	private String intro,lyric,rich_intro;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sounds_detail_layout);
		initCommon();
		// initUI must run before initData, because initData writes into the two text views that
		// initUI looks up.
		initUI();
		initData();
	}

	private void initData() {
		Intent intent = getIntent();
		intro = intent.getStringExtra("intro");
		lyric = intent.getStringExtra("lyric");
		rich_intro = intent.getStringExtra("rich_intro");
		introTV.setText(Utilities.isBlank(intro)?"无":intro);
		// The second view prefers plain lyric text, then rich_intro rendered as HTML, and only
		// then the placeholder; the intro view has no HTML fallback.
		if (!Utilities.isBlank(lyric)) {
			lyricTV.setText(lyric);
		}else if (!Utilities.isBlank(rich_intro)) {
			lyricTV.setText(Html.fromHtml(rich_intro));
		}else {
			lyricTV.setText("无");
		}
	}

	private void initUI() {
		topTextView.setText("详情");
		introTV = (TextView) findViewById(R.id.sound_intro);
		lyricTV = (TextView) findViewById(R.id.lrc);
		nextButton.setVisibility(View.INVISIBLE);
	}
}
