/*
 * A list adapter for hot albums: each row shows the cover, title, play count, finish badge and
 * last update date, plus a collect toggle. Clicking the toggle collects or cancels the album
 * through AlbumCollectManager and flips the model's isFavorite flag. updateItem redraws only the
 * toggle of one visible row in the ListView passed to the constructor, without a full refresh. The
 * context comes from that ListView, so the ListView must not be null.
 */
package com.ximalaya.subting.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.album.AlbumModelNew;
import com.ximalaya.subting.android.model.holder.AlbumItemHolder;
import com.ximalaya.subting.android.modelmanage.AlbumCollectManager;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

public class HotAlbumAdapter extends BaseAdapter implements View.OnClickListener {

    private Context mActivity;
    private BaseFragment mFragment;
    private ListView mListView;

    private List<AlbumModelNew> mAlbums;
    private AlbumCollectManager mManager;

    public HotAlbumAdapter(BaseFragment frg, ListView listView, List<AlbumModelNew> list) {
        mFragment = frg;
        mListView = listView;
        mActivity = mListView.getContext();
        mAlbums = list;
        mManager = AlbumCollectManager.getInstance(mActivity);
    }

    @Override
    public int getCount() {
        return mAlbums == null ? 0 : mAlbums.size();
    }

    @Override
    public Object getItem(int position) {
        return mAlbums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // The click listener is attached only when a row is first created; recycled rows keep
            // it.
            convertView = AlbumItemHolder.getView(mActivity);
            AlbumItemHolder holder = (AlbumItemHolder) convertView.getTag();
            holder.collect.setOnClickListener(this);
        }

        AlbumItemHolder holder = (AlbumItemHolder) convertView.getTag();
        AlbumModelNew model = mAlbums.get(position);

        // Sets a boolean tag on the cover under the default_in_src key before the image load.
        holder.cover.setTag(R.id.default_in_src, true);
        // Uses coverLarge unless it is empty, then falls back to coverSmall.
        ImageManager2.from(mActivity).displayImage(holder.cover, TextUtils.isEmpty(model.coverLarge)?model.coverSmall:model.coverLarge, R.drawable.image_default_album_l);

        // Either finish field equal to 2 shows the completed badge.
        if (model.is_finished == 2 || model.finished == 2) {
            holder.complete.setVisibility(View.VISIBLE);
        } else {
            holder.complete.setVisibility(View.GONE);
        }

        holder.name.setText(model.title);
        holder.playCount.setText(model.plays_counts + "");
        holder.collectCount.setVisibility(View.GONE);
        holder.updateAt.setText("最后更新  " + ToolUtil.formatTime(model.updatedAt, "yyyy-MM-dd"));

        holder.collect.setChecked(model.isFavorite);
        // The model is stored under the app_name key, so onClick can find the row's album without
        // a position.
        holder.collect.setTag(R.string.app_name, model);
        return convertView;
    }

    public void updateItem(int position) {
        if (position >= 0 && position < getCount()) {
            // Converts the adapter position to a child index. For example, with first visible 3
            // and one header, firstPos is 2, so position 5 maps to child 3.
            int firstPos = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
            View v = mListView.getChildAt(position - firstPos);
            // Rows scrolled off screen have no child view and are skipped; they pick up the new
            // state on their next getView.
            if (v != null) {
                AlbumItemHolder holder = (AlbumItemHolder) v.getTag();
                if (holder != null) {
                    AlbumModelNew model = mAlbums.get(position);
                    holder.collect.setVisibility(View.VISIBLE);
                    holder.collect.setChecked(model.isFavorite);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A null tag means the view was not bound by getView, so nothing happens.
        AlbumModelNew model = (AlbumModelNew) v.getTag(R.string.app_name);
        if (model != null) {
            if (model.isFavorite) {
                mManager.cancelAlbum(ModelHelper.toAlbumModel(model));
            } else {
                mManager.collectAlbum(ModelHelper.toAlbumModel(model));
            }
            // The flag is flipped after the manager call. The toggle is then re-set to match the
            // model, whatever state the click itself left it in.
            model.isFavorite = !model.isFavorite;
            if(v instanceof ToggleButton){
                ToggleButton collect = (ToggleButton) v;
                collect.setChecked(model.isFavorite);
            }
        }
    }

}
