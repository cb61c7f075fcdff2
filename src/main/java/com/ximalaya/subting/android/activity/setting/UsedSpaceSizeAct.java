/*
 * Shows a three-row list of storage use (total, downloads, cache), each in megabytes, and lets the
 * user clear the download or cache directory after confirming in a dialog. SpaceAdapter's
 * constructor computes both sizes once and rounds them to one decimal place. It stores them in the
 * activity fields downloadSize and cachesSize, which the adapter rows, the click handlers and
 * finish all read. Clearing deletes the directory's files, sets the matching field to zero and
 * refreshes the adapter. When the screen closes, finish hands the remaining total back to the
 * caller as the float extra "curSize".
 */
package com.ximalaya.subting.android.activity.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.StorageUtils;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;
import com.ximalaya.subting.android.view.setting.CornerListView;

import java.io.File;
import java.math.BigDecimal;

/**
 * 设置 - 已使用空间
 */
public class UsedSpaceSizeAct extends BaseActivity {

    /**
     * Hosts SpaceAdapter; its positions 0, 1 and 2 are the total, download and cache rows that the
     * click switch and getView both rely on.
     */
    private CornerListView spacesize_list;

    /**
     * Download size, shown with an "M" suffix and rounded to one decimal by the SpaceAdapter
     * constructor. It is set back to 0 after clearing. The click handler reads it to decide
     * whether to offer clearing, and finish reports it.
     */
    float downloadSize = 0;
    /**
     * Cache size, with the same rounding, reset and reporting rules as downloadSize.
     */
    float cachesSize = 0;
    /**
     * Used by the download clear to stop playback and by the cache clear to find the file now
     * playing, which must be kept.
     */
    private LocalMediaService localMediaService = null;
    /**
     * Filled in during each cache clear: headName is the name of the playing incomplete audio
     * file, and chunkFileName and indexFileName are the two files to skip while deleting.
     */
    String headName = null;
    String chunkFileName = null;
    String indexFileName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.space_size);

        // findViews must run before initViews, because initViews attaches the adapter and listener
        // to spacesize_list.
        initDatas();
        findViews();
        initViews();
    }

    private void initDatas() {
        localMediaService = LocalMediaService.getInstance();
    }

    private void findViews() {
        spacesize_list = (CornerListView) findViewById(R.id.spacesize_list);
    }

    private void initViews() {
        retButton = (ImageView) findViewById(R.id.back_img);
        topTextView = (TextView) findViewById(R.id.top_tv);
        nextButton = (ImageView) findViewById(R.id.next_img);
        // The right-hand title button has no use on this screen, so it is hidden but keeps its
        // layout space.
        nextButton.setVisibility(View.INVISIBLE);

        topTextView.setText("清理占用空间");

        retButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Creating the adapter is what computes the sizes, so the fields are filled before any row
        // can be tapped.
        spacesize_list.setAdapter(new SpaceAdapter());
        spacesize_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0, the total row, has no case, so tapping it does nothing.
                switch (pos) {
                case 1:
                    // A size that rounded to 0.0 opens no dialog, so a tiny download size such as
                    // 0.04 cannot be cleared from here.
                    if (downloadSize > 0) { // 下载文件
                        new AlertDialog.Builder(UsedSpaceSizeAct.this)
                                .setPositiveButton("清空", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 删除文件
                                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                                            // 如果正在播放的文件是下载的,则停止
                                            if (localMediaService != null) {
                                                // If the current playback URL contains the download
                                                // directory path, playback stops before that file is
                                                // deleted.
                                                String currentUrl = localMediaService.getCurrentUrl();
                                                if (currentUrl != null
                                                        && currentUrl.contains(AppConstants.DOWNLOAD_DIR)) {
                                                    localMediaService.stopPlayTask();
                                                }
                                            }

                                            File download_dir = new File(AppConstants.DOWNLOAD_DIR);
                                            if (download_dir != null && download_dir.isDirectory()) {
                                                // Only direct children are removed; File.delete
                                                // cannot remove a subdirectory that still holds
                                                // files, so such a subdirectory stays.
                                                for (File file : download_dir.listFiles()) {
                                                    file.delete();
                                                }

                                                // A zero makes the row show 0.0M with its delete
                                                // icon hidden, and it is the value finish reports.
                                                downloadSize = 0;

                                                // 删除下载管理器中的数据
                                                new AsyncTask<Void, Void, Void>() {

                                                    @Override
                                                    protected Void doInBackground(Void... params) {

                                                        // The application context is used because the task
                                                        // may outlive this activity.
                                                        Context ctx = getApplicationContext();

                                                        if (ctx != null) {
                                                            DownloadHandler.getInstance(ctx).delAllDownloadTask();
                                                        }

                                                        return null;
                                                    }
                                                }.execute();

                                            }

                                            ((BaseAdapter) spacesize_list.getAdapter()).notifyDataSetChanged();

                                        } else {
                                            Toast.makeText(UsedSpaceSizeAct.this, "请检查SD卡是否正常", Toast.LENGTH_LONG).show();
                                        }
                                        // The dialog closes on both the mounted and the unmounted
                                        // path.
                                        dialog.cancel();
                                    }

                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).setTitle("亲，是否需要清除已下载文件?").create().show();
                    }

                    break;
                case 2: // 缓存文件
                    // Same rule as the download row: clearing is offered only for a non-zero
                    // rounded size.
                    if (cachesSize > 0) {
                        new AlertDialog.Builder(UsedSpaceSizeAct.this)
                                .setPositiveButton("清空", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                            // 删除缓存目录中的文件
                                            File download_dir = new File(AppConstants.CACHE_DIR);
                                            // Empties the general cache directory first; the
                                            // incomplete-audio directory is handled below with
                                            // exceptions.
                                            if (download_dir != null && download_dir.isDirectory()) {
                                                for (File file : download_dir.listFiles()) {
                                                    file.delete();
                                                }
                                            }

                                            // 删除声音缓存，保留正在播放的文件
                                            File sound_cacheDir = new File(AppConstants.INCOM_AUDIO_FILE_DIRECTORY);
                                            // The audio cache keeps the two files of the track now
                                            // playing so playback is not cut off.
                                            if (sound_cacheDir != null && sound_cacheDir.isDirectory()) {
                                                // Reset on every clear so names kept during an
                                                // earlier clear do not protect other files.
                                                chunkFileName = null;
                                                indexFileName = null;
                                                if (localMediaService != null) {
                                                    headName = null;
                                                    // For a playing name "abc", the files "abc.chunk"
                                                    // and "abc.index" are kept; a blank name leaves both
                                                    // null and every file is deleted.
                                                    headName = ToolUtil
                                                            .getIncomPlayingAudioFilename(localMediaService);

                                                    if (Utilities.isNotBlank(headName)) {
                                                        chunkFileName = headName + ".chunk";
                                                        indexFileName = headName + ".index";
                                                    }
                                                }

                                                // File names are compared case-insensitively, so
                                                // "ABC.CHUNK" is also kept.
                                                for (File file : sound_cacheDir.listFiles()) {

                                                    if (chunkFileName != null
                                                            && chunkFileName.equalsIgnoreCase(file.getName())) {
                                                        continue;
                                                    }

                                                    if (indexFileName != null
                                                            && indexFileName.equalsIgnoreCase(file.getName())) {
                                                        continue;
                                                    }

                                                    file.delete();
                                                }
                                            }

                                            // Set to zero even though the playing track's files
                                            // were kept.
                                            cachesSize = 0;

                                            ((BaseAdapter) spacesize_list.getAdapter()).notifyDataSetChanged();
                                        } else {
                                            Toast.makeText(UsedSpaceSizeAct.this, "请检查SD卡是否正常", Toast.LENGTH_LONG).show();
                                        }
                                        dialog.cancel();
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).setTitle("亲，是否需要清除缓存?").create().show();
                    }
                    break;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes false to the base class's now-playing button toggle each time the screen comes to
        // the front.
        showOrHideNowPlayingBtn(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes directly and consumes the event; finish still sets the result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the raw value; SpaceAdapter rounds it to one decimal.
     */
    private float getCachesSize() {
        return StorageUtils.getCachesSize();
    }

    /**
     * 计算下载文件
     */
    private float getDownloadSize() {
        // Returns the raw value; SpaceAdapter rounds it to one decimal.
        return StorageUtils.getTotalDownloadSize();
    }

    @Override
    public void finish() {
        // "curSize" is the sum of the current fields, so after a clear it drops. For example, 12.3
        // + 4.5 with downloads cleared reports 4.5.
        Intent data = new Intent();
        data.putExtra("curSize", downloadSize + cachesSize);
        // The result code is always RESULT_CANCELED, so a caller must read the extra rather than
        // test for RESULT_OK.
        setResult(RESULT_CANCELED, data);
        super.finish();
    }

    class SpaceAdapter extends BaseAdapter {

        /**
         * Row labels; each index must match the position cases in getView and the item click
         * switch.
         */
        String[] arrays = new String[] { "总占用空间", "下载占用", "缓存占用" };

        /**
         * Rounds half up to one decimal from the float's exact binary value: 3.46 becomes 3.5 and
         * 0.04 becomes 0.0.
         */
        public SpaceAdapter() {
            downloadSize = getDownloadSize();
            downloadSize = new BigDecimal(downloadSize).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

            cachesSize = getCachesSize();
            cachesSize = new BigDecimal(cachesSize).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        }

        @Override
        public int getCount() {
            return arrays.length;
        }

        @Override
        public String getItem(int position) {
            return arrays[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler switches on position instead.
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Inflates a row only when there is no recycled view, and caches its views in a
            // ViewHolder stored as the tag.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = getLayoutInflater().inflate(R.layout.space_size_item, null);

                holder.txt_spaceName = (TextView) convertView.findViewById(R.id.txt_spaceName);
                holder.txt_spaceSize = (TextView) convertView.findViewById(R.id.txt_spaceSize);
                holder.img_delIcon = convertView.findViewById(R.id.img_delIcon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String spaceName = arrays[pos];
            holder.txt_spaceName.setText(spaceName);
            switch (pos) {
            case 0: // 总计
                holder.img_delIcon.setVisibility(View.INVISIBLE);
                // The total is computed from the two rounded fields and rounded again to hide
                // float noise in the sum: 1.2 + 3.4 displays "4.6M".
                holder.txt_spaceSize.setText(new BigDecimal(downloadSize + cachesSize).setScale(1,
                        BigDecimal.ROUND_HALF_UP)
                        + "M");
                break;
            case 1: // 下载
                // The delete icon shows exactly when tapping the row would open a dialog.
                if (downloadSize > 0) {
                    holder.img_delIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.img_delIcon.setVisibility(View.INVISIBLE);
                }

                // Uses Float's own string form, so 12.3 shows as "12.3M" and zero as "0.0M".
                holder.txt_spaceSize.setText(downloadSize + "M");
                break;
            case 2: // 缓存
                if (cachesSize > 0) {
                    holder.img_delIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.img_delIcon.setVisibility(View.INVISIBLE);
                }

                holder.txt_spaceSize.setText(cachesSize + "M");
                break;
            }

            return convertView;
        }

        /**
         * Holds a row's views so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView txt_spaceName;
            TextView txt_spaceSize;
            View img_delIcon;
        }
    }

}
