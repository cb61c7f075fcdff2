package com.ximalaya.subting.android.util;

import android.os.Build;
import android.text.TextUtils;

import com.ximalaya.subting.android.communication.AlbumDetailDTO;
import com.ximalaya.subting.android.communication.AlbumHeaderInfo;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.album.AlbumModelNew;
import com.ximalaya.subting.android.model.album.HotAlbum;
import com.ximalaya.subting.android.model.album.HotAlbumNew;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.feed.BaseFeedModel;
import com.ximalaya.subting.android.model.feed.ChildFeedModel;
import com.ximalaya.subting.android.model.feed.FeedData;
import com.ximalaya.subting.android.model.feed.FeedModel;
import com.ximalaya.subting.android.model.message.SoundInCommentModel;
import com.ximalaya.subting.android.model.search.SearchAlbum;
import com.ximalaya.subting.android.model.search.SearchSound;
import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.model.sound.HotSoundModel;
import com.ximalaya.subting.android.model.sound.HotSoundNew;
import com.ximalaya.subting.android.model.sound.RecordingModel;
import com.ximalaya.subting.android.model.sound.SoundDetailModel;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.model.sound.SoundInfoForDownload;
import com.ximalaya.subting.android.model.sound.SoundInfoNew;
import com.ximalaya.subting.android.model.sound.SoundModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ModelHelper {
    
    /**
     * Returns null for a null input; otherwise copies identity, covers, album, owner, duration,
     * creation time and both play paths, with playsCounts and sharesCounts landing in the
     * snake_case counter fields.
     */
    public static SoundInfo toSoundInfo(HotSoundNew sound) {
        SoundInfo model=null;
        if (sound != null) {
            model = new SoundInfo();
            model.trackId = sound.id;
            model.title = sound.title;
            model.coverSmall = sound.coverSmall;
            model.coverLarge = sound.coverLarge;
            model.albumId = sound.albumId;
            model.albumName = sound.albumTitle;
            model.uid = sound.uid;
            model.duration = sound.duration;
            model.plays_counts = sound.playsCounts;
            model.shares_counts = sound.sharesCounts;
            model.create_at = sound.createdAt;
            model.playUrl32 = sound.playPath32;
            model.playUrl64 = sound.playPath64;
        }
        return model;
    }
    
    /**
     * A null list yields null rather than an empty list, and a null element becomes a null entry
     * because toSoundInfo(HotSoundNew) returns null for it; order and length match the input.
     */
    public static List<SoundInfo> toSoundInfoFromHot(List<HotSoundNew> list) {
        List<SoundInfo> sounds = null;
        if (list != null) {
            sounds = new ArrayList<SoundInfo>();
            for (HotSoundNew hot : list) {
                sounds.add(toSoundInfo(hot));
            }
        }
        return sounds;
    }
    
    
    
    /**
     * Null in gives null out. id is set from albumId so both identifiers agree; the owner id comes
     * from albumUid and the update time from lastUptrackAt.
     */
    public static AlbumModel toAlbumModel(HotAlbumNew album) {
        AlbumModel model=null;
        if (album != null) {
            model = new AlbumModel();
            model.albumId = album.albumId;
            model.id = model.albumId;
            model.title = album.title;
            model.coverSmall = album.coverSmall;
            model.coverLarge = album.coverLarge;
            model.intro = album.intro;
            model.uid = album.albumUid;
            model.updatedAt = album.lastUptrackAt;
            model.playCount = album.playsCounts;
            model.shares = album.sharesCounts;
            model.tracks_counts = album.tracksCounts;
        }
        return model;
    }
    
    public static AlbumModel toAlbumModel(AlbumModelNew album) {
        AlbumModel model=null;
        if (album != null) {
            model = new AlbumModel();
            // album_id wins unless it is 0, in which case the plain id is used: album_id 0 with id
            // 42 gives 42, while album_id 7 with id 42 gives 7.
            model.albumId = album.album_id != 0 ? album.album_id : album.id;
            model.id = model.albumId;
            model.categoryId = album.category_id;
            model.title = album.title;
            model.coverSmall = album.coverSmall;
            model.coverLarge = album.coverLarge;
            // The web large cover is filled from the same coverLarge as the regular large cover.
            model.coverWebLarge = album.coverLarge;
            model.createdAt = album.createdAt;
            // maxLong picks the largest of the timestamps passed, so updatedAt 100 with
            // lastUptrackAt 250 gives 250; since maxLong floors at 0, negative timestamps come out
            // as 0.
            model.updatedAt = maxLong(album.updatedAt, album.updatedAt, album.lastUptrackAt);
            model.uid = album.uid;
            model.nickname = album.nickname;
            model.isVerified = album.isVerified;
            model.avatarPath = album.avatar_path;
            model.intro = album.intro;
            model.tags = album.tags;
            model.isFavorite = album.isFavorite;
            model.richIntro = album.rich_intro;
            model.album_cover_path_86 = album.album_cover_path_86;
            // The source carries the play count under two names; the larger is taken and cast to
            // int, so a source that fills only plays_counts = 30 and leaves playsCounts at 0 still
            // yields 30.
            model.playCount = (int) Math.max(album.playsCounts, album.plays_counts);
            // The track count is the largest of four alternative fields and is then copied into
            // totalCount and tracks so the three agree; track_counts 0, tracks 12, tracks_counts 0
            // and tracksCounts 9 give 12 for all three.
            model.tracks_counts = max(album.track_counts, album.tracks, album.tracks_counts, album.tracksCounts);
            model.totalCount = model.tracks_counts;
            model.tracks = model.totalCount;
        }
        return model;
    }
    
    /**
     * Returns the largest argument but never less than 0, because the running result starts at 0
     * rather than at the first element. An empty call or a null array gives 0, and all-negative
     * input such as (-5, -2) also gives 0.
     */
    public static long maxLong(long ... l) {
        if (l == null) {
            return 0;
        }
        long r = 0;
        for (long l1 : l) {
            if (l1 > r) {
                r = l1;
            }
        }
        return r;
    }
    
    /**
     * int counterpart of maxLong with the same floor at 0: max(3, -1, 8) is 8, max() is 0 and
     * max(-4) is 0.
     */
    public static int max(int ... l) {
        if (l == null) {
            return 0;
        }
        int r = 0;
        for (int l1 : l) {
            if (l1 > r) {
                r = l1;
            }
        }
        return r;
    }
    
    
    // 需要在使用的地方处理不同接口下图片尺寸或多或少的问题.
    public static SoundInfo toSoundInfo(SoundInfoNew info) {
        // Null in gives null out, so list callers may receive null entries.
        if (info == null) {
            return null;
        }
        
        SoundInfo sound = new SoundInfo();
        sound.trackId = info.id;
        sound.title = info.title;
        sound.uid = info.uid;
        sound.nickname = info.nickname;
        sound.duration = info.duration;
        sound.plays_counts = info.playsCounts;
        sound.comments_counts = info.commentsCounts;
        sound.shares_counts = info.sharesCounts;
        sound.favorites_counts = info.favoritesCounts;
        sound.playUrl32 = info.playPath32;
        sound.playUrl64 = info.playPath64;
        sound.coverSmall = info.coverSmall;
        sound.albumId = info.albumId;
        sound.albumName = info.albumTitle;
        sound.albumCoverPath = info.albumCoverPath;
        
        // TextUtils.isEmpty treats null and "" alike, so the web-sized small cover is used
        // whenever the regular small cover is missing or empty; a non-empty coverSmall is kept.
        if (TextUtils.isEmpty(sound.coverSmall)) {
            sound.coverSmall = info.coverWebSmall;
        }
        
        sound.user_source = info.userSource;
        sound.create_at = info.createdAt;
        sound.is_favorited = info.isFavorite;
        sound.isRelay = info.isRelay;
        return sound;
    }
    
    /**
     * The result list is created before the null check, but a null input still returns null; a
     * non-null input gives one entry per element in order, with null elements mapped to null.
     */
    public static List<SoundInfo> toSoundInfo(List<SoundInfoNew> list) {
        List<SoundInfo> sounds = new ArrayList<SoundInfo>();
        if (list == null) {
            return null;
        }
        for (SoundInfoNew sin : list) {
            sounds.add(toSoundInfo(sin));
        }
        return sounds;
    }

    /**
     * Needs a non-null feedModel whose datas list has at least one entry; only the first FeedData
     * is read and later entries are ignored. Track fields come from that entry, while uploader id,
     * nickname and avatar come from the outer FeedModel; filesize and orderNum are set to 0
     * explicitly.
     */
    public static SoundInfo toSoundInfo(FeedModel feedModel) {
        SoundInfo soundInfo = new SoundInfo();
        FeedData feedData = feedModel.datas.get(0);
        soundInfo.trackId = feedData.toTid;
        soundInfo.title = feedData.title;
        soundInfo.playUrl32 = feedData.mUrl;
        soundInfo.playUrl64 = feedData.url;
        soundInfo.coverSmall = feedData.mtImagePath;
        soundInfo.filesize = 0;
        soundInfo.duration = feedData.duration;
        soundInfo.create_at = feedData.createdAt;
        soundInfo.orderNum = 0;
        soundInfo.uid = feedModel.uid;
        soundInfo.nickname = feedModel.nickName;
        soundInfo.userCoverPath = feedModel.imagePath;
        soundInfo.albumId = feedData.albumID;
        soundInfo.albumName = feedData.albumName;
        soundInfo.albumCoverPath = feedData.albumImage;
        soundInfo.plays_counts = feedData.playtimes;
        soundInfo.favorites_counts = feedData.likes;
        soundInfo.is_favorited = feedData.isLike;
        soundInfo.isRelay = feedData.isRelay;
        soundInfo.comments_counts = feedData.comments;
        soundInfo.shares_counts = feedData.shares;
        soundInfo.user_source = feedData.userSource;
        return soundInfo;
    }

    /**
     * ChildFeedModel holds several values as text or boxed types, so each is converted with a
     * default when missing; the model itself must be non-null.
     */
    public static SoundInfo toSoundInfo(ChildFeedModel cfd) {
        SoundInfo soundInfo = new SoundInfo();
        // A blank toTid gives 0; otherwise Long.valueOf parses it and throws NumberFormatException
        // on non-numeric text such as "abc".
        soundInfo.trackId = Utilities.isBlank(cfd.toTid) ? 0 : Long.valueOf(cfd.toTid);
        soundInfo.title = cfd.title;
        soundInfo.playUrl32 = cfd.mUrl;
        soundInfo.playUrl64 = cfd.url;
        soundInfo.coverSmall = cfd.mtImagePath;
        soundInfo.filesize = 0;
        soundInfo.duration = cfd.duration;
        soundInfo.create_at = cfd.createdAt;
        soundInfo.orderNum = 0;
        soundInfo.uid = cfd.toUid;
        soundInfo.nickname = cfd.toNickName;
        soundInfo.userCoverPath = cfd.toImage;
        // albumID is a boxed value here; null maps to 0 so unboxing cannot throw
        // NullPointerException.
        soundInfo.albumId = cfd.albumID == null ? 0 : cfd.albumID;
        // A blank album name becomes the empty string.
        soundInfo.albumName = Utilities.isBlank(cfd.albumName) ? "" : cfd.albumName;
        soundInfo.albumCoverPath = cfd.albumImage;
        soundInfo.plays_counts = cfd.playtimes;
        soundInfo.favorites_counts = cfd.likes;
        // Boolean.valueOf gives true only for "true" in any letter case, so "1" or "yes" give
        // false, as does a blank value.
        soundInfo.is_favorited = Utilities.isBlank(cfd.isLike) ? false : Boolean.valueOf(cfd.isLike);
        // A null isRelay counts as false.
        soundInfo.isRelay = cfd.isRelay != null ? cfd.isRelay : false;
        soundInfo.comments_counts = cfd.comments;
        soundInfo.shares_counts = cfd.shares;
        // A blank userSource falls back to 2; any other text must parse as an int or
        // Integer.valueOf throws NumberFormatException.
        soundInfo.user_source = Utilities.isBlank(cfd.userSource) ? 2 : Integer.valueOf(cfd.userSource);
        return soundInfo;
    }

    /**
     * Copies track, album, counters, order number and playing state from a SoundModel; shares,
     * user source, album cover and avatar are not copied. RecordingModel items also reach this
     * overload through recordingModelToSoundInfoList, which holds them in a SoundModel variable.
     */
    public static final SoundInfo toSoundInfo(SoundModel soundModel) {
        SoundInfo soundInfo = new SoundInfo();
        soundInfo.trackId = soundModel.trackId;
        soundInfo.title = soundModel.title;
        soundInfo.playUrl32 = soundModel.playUrl32;
        soundInfo.playUrl64 = soundModel.playUrl64;
        soundInfo.duration = soundModel.duration;
        soundInfo.create_at = soundModel.createdAt;
        soundInfo.plays_counts = soundModel.playtimes;
        soundInfo.favorites_counts = soundModel.likes;
        soundInfo.nickname = soundModel.nickname;
        soundInfo.orderNum = soundModel.orderNum;
        soundInfo.albumId = soundModel.albumId;
        soundInfo.albumName = soundModel.albumTitle;
        soundInfo.uid = soundModel.uid;
        soundInfo.comments_counts = soundModel.comments;
        soundInfo.is_playing = soundModel.isPlaying;
        soundInfo.is_favorited = soundModel.isLike;
        soundInfo.isRelay = soundModel.isRelay;
        soundInfo.coverSmall = soundModel.coverSmall;
        return soundInfo;
    }

    /**
     * Maps the snake_case fields of HotSoundModel, with album_cover_path_86 becoming the album
     * cover and avatar_path the user cover; the model must be non-null.
     */
    public static final SoundInfo toSoundInfo(HotSoundModel hsm) {
        SoundInfo soundInfo = new SoundInfo();
        soundInfo.trackId = hsm.id;
        soundInfo.title = hsm.title;
        soundInfo.playUrl32 = hsm.play_path_32;
        soundInfo.playUrl64 = hsm.play_path_64;
        soundInfo.duration = hsm.duration;
        soundInfo.create_at = hsm.createdAt;
        soundInfo.plays_counts = hsm.plays_counts;
        soundInfo.favorites_counts = hsm.favorites_counts;
        soundInfo.nickname = hsm.nickname;
        soundInfo.orderNum = hsm.order_num;
        soundInfo.albumId = hsm.album_id;
        soundInfo.albumName = hsm.album_title;
        soundInfo.uid = hsm.uid;
        soundInfo.comments_counts = hsm.comments_counts;
        soundInfo.coverSmall = hsm.coverSmall;
        soundInfo.albumCoverPath = hsm.album_cover_path_86;
        soundInfo.userCoverPath = hsm.avatar_path;
        soundInfo.is_playing = hsm.is_playing;
        soundInfo.is_favorited = hsm.is_favorited;
        soundInfo.isRelay = hsm.isRelay;
        return soundInfo;
    }
    
    /**
     * A comment payload describes its track only by id, title, owner, cover and nickname, so
     * everything else, including both play URLs, stays as new SoundInfo() holds it.
     */
    public static final SoundInfo toSoundInfo(SoundInCommentModel hsm) {
    	SoundInfo soundInfo = new SoundInfo();
    	soundInfo.trackId = hsm.trackId;
    	soundInfo.title = hsm.trackTitle;
    	soundInfo.uid = hsm.trackUid;
    	soundInfo.coverSmall = hsm.trackCoverPath;
    	soundInfo.nickname = hsm.trackNickname;
    	return soundInfo;
    }

    /**
     * Near one-to-one copy of a stored download task, including filesize, order number and playing
     * state, so download entries can be handed to code that takes SoundInfo.
     */
    public static SoundInfo toSoundInfo(DownloadTask downloadTask) {
        SoundInfo soundInfo = new SoundInfo();
        soundInfo.trackId = downloadTask.trackId;
        soundInfo.title = downloadTask.title;
        soundInfo.playUrl32 = downloadTask.playUrl32;
        soundInfo.playUrl64 = downloadTask.playUrl64;
        soundInfo.coverSmall = downloadTask.coverSmall;
        soundInfo.filesize = downloadTask.filesize;
        soundInfo.duration = downloadTask.duration;
        soundInfo.create_at = downloadTask.create_at;
        soundInfo.orderNum = downloadTask.orderNum;
        soundInfo.uid = downloadTask.uid;
        soundInfo.nickname = downloadTask.nickname;
        soundInfo.userCoverPath = downloadTask.userCoverPath;
        soundInfo.albumId = downloadTask.albumId;
        soundInfo.albumName = downloadTask.albumName;
        soundInfo.albumCoverPath = downloadTask.albumCoverPath;
        soundInfo.plays_counts = downloadTask.plays_counts;
        soundInfo.favorites_counts = downloadTask.favorites_counts;
        soundInfo.is_favorited = downloadTask.is_favorited;
        soundInfo.isRelay = downloadTask.isRelay;
        soundInfo.comments_counts = downloadTask.comments_counts;
        soundInfo.shares_counts = downloadTask.shares_counts;
        soundInfo.user_source = downloadTask.user_source;
        soundInfo.is_playing = downloadTask.is_playing;
        soundInfo.isRelay = downloadTask.isRelay;
        return soundInfo;
    }

    /**
     * Album-less variant used by the deprecated list converter: the owner id comes from the
     * track's albumUid and coverLarge is copied, while album name, nickname and album cover are
     * not set. The model must be non-null.
     */
    public static SoundInfo toSoundInfo(AlbumSoundModel asm) {
        SoundInfo soundInfo = new SoundInfo();
        soundInfo.trackId = asm.trackId;
        soundInfo.title = asm.title;
        soundInfo.coverSmall = asm.coverSmall;
        soundInfo.coverLarge = asm.coverLarge;
        soundInfo.plays_counts = asm.playtimes;
        soundInfo.playUrl32 = asm.playUrl32;
        soundInfo.playUrl64 = asm.playUrl64;
        soundInfo.albumId = asm.albumId;
        soundInfo.duration = asm.duration;
        soundInfo.create_at = asm.createdAt;
        soundInfo.filesize = 0;
        soundInfo.orderNum = 0;
        soundInfo.uid = asm.albumUid;
        return soundInfo;
    }

    // 更新SoundInfo中的Album的信息
    public static SoundInfo toSoundInfo(AlbumSoundModel asm, AlbumModel mAlbumModel) {
        // A null track gives an empty SoundInfo rather than null, so the list builders calling
        // this never add null entries.
        if (asm == null) {
            return new SoundInfo();
        }
        SoundInfo soundInfo = new SoundInfo();
        soundInfo.trackId = asm.trackId;
        soundInfo.title = asm.title;
        soundInfo.coverSmall = asm.coverSmall;
        soundInfo.plays_counts = asm.playtimes;
        soundInfo.playUrl32 = asm.playUrl32;
        soundInfo.playUrl64 = asm.playUrl64;
        soundInfo.albumId = asm.albumId;
        soundInfo.duration = asm.duration;
        soundInfo.create_at = asm.createdAt;
        soundInfo.filesize = 0;
        soundInfo.orderNum = 0;
        // Owner, avatar and album title come from the album only when one is given; with a null
        // album the track fields are still filled. Unlike the single-argument overload, uid is
        // never read from the track and coverLarge is not copied.
        if(mAlbumModel != null) {
            soundInfo.uid = mAlbumModel.uid;
            soundInfo.nickname = mAlbumModel.nickname;
            soundInfo.userCoverPath = mAlbumModel.smallLogo;
            soundInfo.albumName = mAlbumModel.title;
        }
        // The track's small cover also serves as the album cover, whatever the album model holds.
        soundInfo.albumCoverPath = asm.coverSmall;
        return soundInfo;
    }


    /**
     * Iterates the argument directly with no null check, so a null list throws
     * NullPointerException, while an empty list gives an empty result.
     */
    public static final List<SoundInfo> soundInCommentModelToSoundInfoList(
    		List<SoundInCommentModel> smList) {
    	List<SoundInfo> soundInfoList = new ArrayList<SoundInfo>();
    	Iterator<SoundInCommentModel> itr = smList.iterator();
        while (itr.hasNext()) {
        	SoundInCommentModel hsm = itr.next();
        	soundInfoList.add(ModelHelper.toSoundInfo(hsm));
        }
        return soundInfoList;
    }
    
    /**
     * Order-preserving map through toSoundInfo(SoundModel); the list must be non-null.
     */
    public static final List<SoundInfo> soundModelToSoundInfoList(
            List<SoundModel> smList) {
        List<SoundInfo> soundInfoList = new ArrayList<SoundInfo>();
        Iterator<SoundModel> itr = smList.iterator();
        while (itr.hasNext()) {
            SoundModel hsm = itr.next();
            soundInfoList.add(ModelHelper.toSoundInfo(hsm));
        }
        return soundInfoList;
    }

    /**
     * Keeps only recordings whose processState equals 2 and drops the rest, so the result can be
     * shorter than the input: states [2, 0, 2] yield two entries.
     */
    public static final List<SoundInfo> recordingModelToSoundInfoList(
            List<RecordingModel> smList) {
        List<SoundInfo> soundInfoList = new ArrayList<SoundInfo>();
        Iterator<RecordingModel> itr = smList.iterator();
        while (itr.hasNext()) {
            // Held as SoundModel, so the SoundModel overload of toSoundInfo is chosen at compile
            // time.
            SoundModel hsm = itr.next();
            if(hsm.processState == 2) soundInfoList.add(ModelHelper.toSoundInfo(hsm));
        }
        return soundInfoList;
    }

    /**
     * Converts every child returned by getChildFeedList() through the ChildFeedModel overload; bfm
     * and that list must be non-null.
     */
    public static final List<SoundInfo> baseFeedToSoundInfoList(BaseFeedModel bfm) {
        List<SoundInfo> soundInfoList = new ArrayList<SoundInfo>();
        List<ChildFeedModel> cfm = bfm.getChildFeedList();
        Iterator<ChildFeedModel> itr = cfm.iterator();
        while (itr.hasNext()) {
            ChildFeedModel hsm = itr.next();
            soundInfoList.add(ModelHelper.toSoundInfo(hsm));
        }
        return soundInfoList;
    }

    /**
     * Order-preserving map through toSoundInfo(HotSoundModel); the list must be non-null.
     */
    public static final List<SoundInfo> hotlistToSoundInfoList(
            List<HotSoundModel> hotSoundList) {
        List<SoundInfo> soundInfoList = new ArrayList<SoundInfo>();
        Iterator<HotSoundModel> itr = hotSoundList.iterator();
        while (itr.hasNext()) {
            HotSoundModel hsm = itr.next();
            soundInfoList.add(ModelHelper.toSoundInfo(hsm));
        }
        return soundInfoList;
    }

    /**
     * Each FeedModel must have at least one datas entry, since the feed overload reads
     * datas.get(0).
     */
    public static final List<SoundInfo> feedlistToSoundInfoList(
            List<FeedModel> feedSoundList) {
        List<SoundInfo> soundInfoList = new ArrayList<SoundInfo>();
        Iterator<FeedModel> itr = feedSoundList.iterator();
        while (itr.hasNext()) {
            FeedModel fm = itr.next();
            soundInfoList.add(ModelHelper.toSoundInfo(fm));
        }
        return soundInfoList;
    }

    /**
     * Order-preserving map through toSoundInfo(DownloadTask), whatever each task's download
     * status; the list must be non-null.
     */
    public static final List<SoundInfo> downloadlistToSoundInfoList(
            List<DownloadTask> downloadList) {
        List<SoundInfo> soundInfoList = new ArrayList<SoundInfo>();
        Iterator<DownloadTask> itr = downloadList.iterator();
        while (itr.hasNext()) {
            DownloadTask dt = itr.next();
            soundInfoList.add(ModelHelper.toSoundInfo(dt));
        }
        return soundInfoList;
    }

    /**
     * Builds a playlist from the tasks whose downloadStatus is 4, together with the position of
     * downloadTask within that filtered list. i counts only kept tasks, so the position indexes
     * the returned list, not downloadList: with statuses [4, 1, 4] and the target as the third
     * task, retPos is 1. If the target is not among the kept tasks retPos stays -1, and if several
     * kept tasks share its trackId the last one wins.
     */
    public static final PlaylistFromDownload downloadlistToPlayList(
            DownloadTask downloadTask, List<DownloadTask> downloadList) {
        List<SoundInfo> soundInfoList = new ArrayList<SoundInfo>();
        int retPos = -1;
        int i = 0;
        Iterator<DownloadTask> itr = downloadList.iterator();
        while (itr.hasNext()) {
            DownloadTask dt = itr.next();
            if (dt.downloadStatus == 4) {
                soundInfoList.add(ModelHelper.toSoundInfo(dt));
                // Matching is by trackId, not by object identity.
                if (dt.trackId == downloadTask.trackId)
                    retPos = i;
                i++;
            }
        }
        PlaylistFromDownload playlist = new PlaylistFromDownload(retPos,
                soundInfoList);
        return playlist;
    }

    //将AlbumSoundModel的数组转换为SoundInfo类型
    public static final List<SoundInfo> albumSoundlistToSoundInfoList(
            List<AlbumSoundModel> aSoundList, AlbumModel albumModel) {
        // Each element goes through the two-argument overload, so null elements become empty
        // SoundInfo objects and the album, which may be null, supplies owner and album name.
        List<SoundInfo> soundInfoList = new ArrayList<SoundInfo>();
        Iterator<AlbumSoundModel> itr = aSoundList.iterator();
        while (itr.hasNext()) {
            AlbumSoundModel asm = itr.next();
            soundInfoList.add(ModelHelper.toSoundInfo(asm, albumModel));
        }
        return soundInfoList;
    }

    //将AlbumSoundModel的数组转换为SoundInfo类型
    @Deprecated
    public static final List<SoundInfo> albumSoundlistToSoundInfoList(
            List<AlbumSoundModel> aSoundList) {
        // Uses the album-less single-argument overload, which dereferences each element, so the
        // list must hold no nulls.
        List<SoundInfo> soundInfoList = new ArrayList<SoundInfo>();
        Iterator<AlbumSoundModel> itr = aSoundList.iterator();
        while (itr.hasNext()) {
            AlbumSoundModel asm = itr.next();
            soundInfoList.add(ModelHelper.toSoundInfo(asm));
        }
        return soundInfoList;
    }

    /**
     * Returns null for a null model. Otherwise copies track, owner, category, counters,
     * publication and relay fields along with the comment fields commentContent, commentId,
     * trackBlocks and firstComment; the owner's smallLogo becomes userCoverPath.
     */
    public static final SoundDetails toSoundDetail(
            SoundDetailModel soundDetailModel) {
        SoundDetails soundDetails = new SoundDetails();
        if (soundDetailModel == null) {
            soundDetails = null;
        } else {
            soundDetails.trackId = soundDetailModel.trackId;
            soundDetails.tags = soundDetailModel.tags;
            soundDetails.title = soundDetailModel.title;
            soundDetails.uid = soundDetailModel.uid;
            soundDetails.nickname = soundDetailModel.nickname;
            soundDetails.userCoverPath = soundDetailModel.smallLogo;
            soundDetails.coverLarge = soundDetailModel.coverLarge;
            soundDetails.coverSmall = soundDetailModel.coverSmall;
            soundDetails.albumId = soundDetailModel.albumId;
            soundDetails.albumName = soundDetailModel.albumTitle;
            soundDetails.categoryId = soundDetailModel.categoryId;
            soundDetails.categoryName = soundDetailModel.categoryName;
            soundDetails.intro = soundDetailModel.intro;
            soundDetails.playUrl32 = soundDetailModel.playUrl32;
            soundDetails.playUrl64 = soundDetailModel.playUrl64;
            soundDetails.create_at = soundDetailModel.createdAt;
            soundDetails.processState = soundDetailModel.processState;
            soundDetails.duration = soundDetailModel.duration;
            soundDetails.is_favorited = soundDetailModel.isLike;
            soundDetails.favorites_counts = soundDetailModel.likes;
            soundDetails.comments_counts = soundDetailModel.comments;
            soundDetails.plays_counts = soundDetailModel.playtimes;
            soundDetails.shares_counts = soundDetailModel.shares;

            soundDetails.isRelay = soundDetailModel.isRelay;
            soundDetails.isPublic = soundDetailModel.isPublic;
            soundDetails.opType = soundDetailModel.opType;
            soundDetails.refUid = soundDetailModel.refUid;
            soundDetails.refNickname = soundDetailModel.refNickname;
            soundDetails.refSmallLogo = soundDetailModel.refSmallLogo;
            soundDetails.commentContent = soundDetailModel.commentContent;
            soundDetails.commentId = soundDetailModel.commentId;
            soundDetails.trackBlocks = soundDetailModel.trackBlocks;
            soundDetails.firstComment = soundDetailModel.firstComment;
        }
        return soundDetails;
    }

    /**
     * Gives the same result as the two-argument albumSoundlistToSoundInfoList, written with an
     * enhanced for loop; albums must be non-null.
     */
    public static final List<SoundInfo> toSoundInfoforAlbum(List<AlbumSoundModel> albums, AlbumModel albumModel) {
        List<SoundInfo> infos = new ArrayList<SoundInfo>();
        for(AlbumSoundModel album : albums) {
            infos.add(toSoundInfo(album, albumModel));
        }
        return infos;
    }


    /**
     * A search hit carries a single cover_path, mapped to coverSmall. Only albumId is set here,
     * not id, and no counts or coverLarge are copied.
     */
    public static final AlbumModel toAlbumModel(SearchAlbum searchAlbum) {
        AlbumModel albumModel = new AlbumModel();
        albumModel.albumId = searchAlbum.id;
        albumModel.title = searchAlbum.title;
        albumModel.updatedAt = searchAlbum.updated_at;
        albumModel.createdAt = searchAlbum.created_at;
        albumModel.categoryId = searchAlbum.category_id;
        albumModel.coverSmall = searchAlbum.cover_path;
        albumModel.intro = searchAlbum.intro;
        albumModel.uid = searchAlbum.uid;
        albumModel.isVerified = searchAlbum.is_v;
        albumModel.nickname = searchAlbum.nickname;
        albumModel.avatarPath = searchAlbum.avatar_path;
        return albumModel;
    }

    /**
     * Always sets selected to true and copies album_counts, which the search converter does not.
     */
    public static final AlbumModel toAlbumModelForSelected(HotAlbum hotAlbum) {
        AlbumModel albumModel = new AlbumModel();
        albumModel.albumId = hotAlbum.id;
        albumModel.title = hotAlbum.title;
        albumModel.updatedAt = hotAlbum.updatedAt;
        albumModel.createdAt = hotAlbum.createdAt;
        albumModel.categoryId = hotAlbum.category_id;
        albumModel.coverSmall = hotAlbum.coverSmall;
        albumModel.intro = hotAlbum.intro;
        albumModel.uid = hotAlbum.uid;
        albumModel.isVerified = hotAlbum.is_v;
        albumModel.nickname = hotAlbum.nickname;
        albumModel.coverLarge = hotAlbum.coverLarge;
        albumModel.selected = true;
        albumModel.album_counts = hotAlbum.album_counts;
        return albumModel;
    }

    /**
     * Maps back to HotAlbum: albumId fills both id and album_id, categoryId is cast to int, and
     * the selected flag is carried over rather than forced.
     */
    public static final HotAlbum toHotAlbumModelForSelected(AlbumModel hotAlbum) {
        HotAlbum albumModel = new HotAlbum();
        albumModel.id = hotAlbum.albumId;
        albumModel.album_id=hotAlbum.albumId;
        albumModel.title = hotAlbum.title;
        albumModel.updatedAt = hotAlbum.updatedAt;
        albumModel.createdAt = hotAlbum.createdAt;
        albumModel.category_id = (int) hotAlbum.categoryId;
        albumModel.cover_path = hotAlbum.coverSmall;
        albumModel.intro = hotAlbum.intro;
        albumModel.uid = hotAlbum.uid;
        albumModel.is_v = hotAlbum.isVerified;
        albumModel.nickname = hotAlbum.nickname;
        albumModel.cover_path_86 = hotAlbum.avatarPath;
        albumModel.selected = hotAlbum.selected;
        return albumModel;
    }

    /**
     * Order-preserving map through toSoundInfo(SearchSound); the list must be non-null.
     */
    public static final List<SoundInfo> searchSoundToSoundInfoList(
            List<SearchSound> searchSoundList) {
        List<SoundInfo> soundInfoList = new ArrayList<SoundInfo>();
        Iterator<SearchSound> itr = searchSoundList.iterator();
        while (itr.hasNext()) {
            SearchSound fm = itr.next();
            soundInfoList.add(ModelHelper.toSoundInfo(fm));
        }
        return soundInfoList;
    }

    /**
     * Search hits use the count_* counters and smallLogo as the track cover; shares, relay and
     * favourite state are not copied.
     */
    public static SoundInfo toSoundInfo(SearchSound hsm) {
        SoundInfo soundInfo = new SoundInfo();
        soundInfo.trackId = hsm.id;
        soundInfo.title = hsm.title;
        soundInfo.playUrl32 = hsm.play_path_32;
        soundInfo.playUrl64 = hsm.play_path_64;
        soundInfo.duration = hsm.duration;
        soundInfo.create_at = hsm.created_at;
        soundInfo.plays_counts = hsm.count_play;
        soundInfo.favorites_counts = hsm.count_like;
        soundInfo.nickname = hsm.nickname;
        soundInfo.albumId = hsm.album_id;
        soundInfo.albumName = hsm.album_title;
        soundInfo.uid = hsm.uid;
        soundInfo.comments_counts = hsm.count_comment;
        soundInfo.coverSmall = hsm.smallLogo;
        soundInfo.albumCoverPath = hsm.album_cover_path;
        soundInfo.userCoverPath = hsm.avatar_path;
        soundInfo.is_playing = hsm.is_playing;
        return soundInfo;
    }

    /**
     * One DownloadTask per SoundInfo through the DownloadTask(SoundInfo) constructor, in input
     * order; infos must be non-null.
     */
    public static List<DownloadTask> toDownloadTask(List<SoundInfo> infos) {
        List<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
        for(SoundInfo soundInfo : infos) {
            DownloadTask dt = new DownloadTask(soundInfo);
            downloadTasks.add(dt);
        }
        return downloadTasks;
    }

    // 从接口的包装类型AlbumHeaderInfo得到用于下载任务列表的对象列表.
    public static List<DownloadTask> toDownloadList(AlbumHeaderInfo header, AlbumModel album) {
        // Returns an empty list unless the header is non-null, ret is 0 and data is non-null.
        // Before the loop the header is modified: a missing album is replaced by the given album,
        // and an empty album title is filled from it, so album must be non-null whenever the
        // header lacks an album or its title.
        List<DownloadTask> infos = new ArrayList<DownloadTask>();
        if (header != null && header.ret == 0 && header.data != null) {
            if (header.album == null) {
                header.album = album;
            } else {
                if (TextUtils.isEmpty(header.album.title)) {
                    header.album.title = album.title;
                }
            }
            // Each entry passes through toSoundInfo(SoundInfoForDownload) before the DownloadTask
            // is built, so the task starts with that method's field mapping.
            for (SoundInfoForDownload data : header.data) {
                DownloadTask task = new DownloadTask(toSoundInfo(data));
                if (task != null) {
                    // On devices reporting SDK_INT 10 the 64 play URL is used for downloading; on
                    // every other API level the entry's own downloadUrl is used.
                    if (Build.VERSION.SDK_INT == 10) {
                        task.downLoadUrl = task.playUrl64;
                    } else {
                        task.downLoadUrl = data.downloadUrl;
                    }
                    // Album name and cover come from header.album, which the earlier step has
                    // filled, so every task gets the same album info; the header's sequenceId is
                    // copied to each task as well.
                    task.albumName = header.album.title;
                    task.albumCoverPath = header.album.coverSmall;
                    task.sequnceId = header.sequenceId;
                    infos.add(task);
                }
            }
        }
        return infos;
    }
    
    /**
     * Returns null for a null input or a trackId of 0 or less, such as -1. Both play URL slots
     * receive the single downloadUrl the entry carries.
     */
    public static SoundInfo toSoundInfo(SoundInfoForDownload sound) {
        SoundInfo info = null;
        if (sound != null && sound.trackId > 0) {
            info = new SoundInfo();
            info.trackId = sound.trackId;
            info.title = sound.title;
            info.coverSmall = sound.coverSmall;
            info.duration = sound.duration;
            info.plays_counts = sound.playtimes;
            info.playUrl32 = sound.downloadUrl;
            info.playUrl64 = sound.downloadUrl;
            info.albumId = sound.albumId;
            info.orderNum = sound.orderNum;
            info.create_at = sound.createdAt;
        } 
        return info;
    }
    
    // 根据返回的AlbumDetailDTO做填充数据.
    public static List<DownloadTask> toDownloadList(AlbumDetailDTO albumDetailDTO, AlbumModel album) {
        // Returns an empty list for a null DTO, a non-zero ret, or null or empty data. Otherwise
        // builds each DownloadTask directly, without going through SoundInfo, so entries with
        // trackId 0 or less are kept here. album must be non-null, because its cover and title are
        // read for every entry.
        List<DownloadTask> infos = new ArrayList<DownloadTask>();
        if (albumDetailDTO == null || albumDetailDTO.ret != 0 || albumDetailDTO.data == null || albumDetailDTO.data.size() == 0 ) {
            return infos;
        } 
        Iterator<SoundInfoForDownload> itr = albumDetailDTO.data.iterator();
        while (itr.hasNext()) {
            SoundInfoForDownload tiba = itr.next();
            DownloadTask dt = new DownloadTask();
            dt.trackId = tiba.trackId;
            dt.title = tiba.title;
            dt.duration = tiba.duration;
            dt.create_at = tiba.createdAt;
            dt.plays_counts = tiba.playtimes;
            dt.orderNum = tiba.orderNum;
            dt.downloaded = 0;
            dt.coverSmall = tiba.coverSmall;
            // The entry's album id wins when positive; 0 or a negative value falls back to the
            // given album, so albumId 0 with album.albumId 88 gives 88.
            if (tiba.albumId > 0) {
                dt.albumId = tiba.albumId;
            } else {
                dt.albumId = album.albumId;
            }
            dt.albumCoverPath = album.coverSmall;
            dt.albumName = album.title;
            
            dt.playUrl64 = tiba.playUrl64;
            // Same download URL rule as the header-based variant: SDK_INT 10 uses playUrl64, every
            // other level uses the entry's downloadUrl.
            if (Build.VERSION.SDK_INT == 10) {
               dt.downLoadUrl = dt.playUrl64;
            } else {
               dt.downLoadUrl = tiba.downloadUrl;
            }
            // New tasks start not playing, with downloaded at 0 and isRunning set to true.
            dt.is_playing = false;
            dt.isRunning = true;
            infos.add(dt);
        }
        return infos;
    }

    public static List<DownloadTask> toDownloadListForAlbum(List<AlbumSoundModel> albumSoundlist) {
        return null;
    }
}
