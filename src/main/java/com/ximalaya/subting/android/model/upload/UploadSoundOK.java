/*
 * A plain holder of public boxed fields describing an uploaded sound file, so any field may be
 * null.
 */
package com.ximalaya.subting.android.model.upload;

public class UploadSoundOK {
    public Double fileSize;
    public Long   id;
    public String ip;
    public Long   uid;
    public String contentType;
    public String fileName;
}
