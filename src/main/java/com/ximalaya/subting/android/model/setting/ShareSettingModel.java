package com.ximalaya.subting.android.model.setting;

/**
 *  Reourse : app
{
    ret : 0,
    msg : null,
    tpUerInfo : [
        {
          thirdpartyId : 3(分享开关id),
          thirdpartyName : xinlang(该第三方的name，用于调图标之用),
          mobileAll : true,
          webComment : true,
          webTrack : true,
          webAlbum : true,
          relay : true,
          webFavorite : true,
          id : 0,
          thirdpartyUid : (第三方uid),
         },
     ]

}
 */
public class ShareSettingModel {
	public int thirdpartyId;
	public String thirdpartyName;
	public boolean mobileAll;
	public boolean webTrack;
	public boolean webComment;
	public boolean webAlbum;
	public boolean relay;
	public boolean webFavorite;
	public long id;
    public long thirdpartyUid;
}
