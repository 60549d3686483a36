/*
 * Builds the locale and SDK parameters sent with each request, and reads a whole response stream
 * into a UTF-8 string.
 */
package com.evrotia.goscreenlock.theme.cjpspacecraft.weather.common;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 请求及响应的工具方法
 */
public class ResponseUtils {

	/**
	 * @return 客户端的基本信息: 语言、国家及Android的SDK版本, 作为请求参数
	 */
	public static Map getBasicInfo(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		// Insertion order is kept, so these parameters appear as lang, country, sdk when
		// HttpRequest appends them to a URL.
		Map info = new LinkedHashMap();
		info.put("lang", locale.getLanguage());
		info.put("country", locale.getCountry());
		info.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
		return info;
	}

	/**
	 * @return 流的全部内容, 按UTF-8解码
	 */
	public static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		// Decoding once at the end keeps a multi-byte character intact even when read splits it
		// across two buffers.
		return out.toString("UTF-8");
	}
}
