/* Stand-in for the WeChat SDK (not served by any registry): only the members this app calls. No WeChat here. */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	/** a WXMusicObject or a WXWebpageObject */
	public Object mediaObject;
}
