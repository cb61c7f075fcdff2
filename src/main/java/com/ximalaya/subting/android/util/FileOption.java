/*
 * Reads an asset file or a raw resource into a UTF-8 string, with both readers using
 * inputStream2String to decode. Both readers return an empty string rather than null on a null
 * context or any failure. Both close the stream in a finally block.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class FileOption {
	
	private static final String ENCODE = "UTF-8";
	/**
	 * 读取Assets文件中的数据，以UTF8获取进制数据
	 */
	public static String readAssetFileData(Context context,String filePath) {
		String result = null;
		if (context == null) {
			return "";
		}
		AssetManager am = context.getResources().getAssets();
		InputStream is = null;//InputStream类是一个定义流输入的比特的所有类的超类,是一个表示输入字节流的抽象类
		try {
			//获取指定资源的输入流，用于资源读取
			is = am.open(filePath);
			result = inputStream2String(is, ENCODE);
		} catch (Exception e) {
			Logger.log("readCategoryTagMenuData getAssets 发生异常:" + e.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Logger.log("readCategoryTagMenuData close getAssets 发生异常:" + e.toString());
				}
			}
		}
		
		// inputStream2String returns "" itself on IOException. So null here means opening the
		// asset, or decoding, threw some other exception.
		if(result == null) {
			result = "";
		}
		return result;
	}
	
	/**
	 * 读取raw文件数据
	 */
	public static String readRawFileData(Context context, int rawId) {
		String result = null;
		if (context == null) {
			return "";
		}
		InputStream is = null;
		try {
			is = context.getResources().openRawResource(rawId);
			result = inputStream2String(is,ENCODE);
		} catch (Exception e) {
			Logger.log("readRawFileData 发生异常:" + e.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Logger.log("readRawFileData close 发生异常:" + e.toString());
				}
			}
		}
		
		if(result == null) {
			result = "";
		}
		return result;
	}
	
	public static String inputStream2String(InputStream in,String encode) {
		String result = "";
		try {
			// The buffer is sized from available() and filled by a single read call. An empty
			// stream gives a zero-length buffer and an empty string.
			int lenght = in.available();
			byte[]  buffer = new byte[lenght];
			in.read(buffer);
			result = EncodingUtils.getString(buffer, encode);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(result == null) {
			result = "";
		}
		return result;
	}
}
