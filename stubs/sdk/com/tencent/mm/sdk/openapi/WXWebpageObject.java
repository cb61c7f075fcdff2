/* Stand-in for the WeChat SDK (not served by any registry): only the members this app calls. No WeChat here. */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
	public String webpageUrl;
}
