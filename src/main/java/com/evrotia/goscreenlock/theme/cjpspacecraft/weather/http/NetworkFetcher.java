package com.evrotia.goscreenlock.theme.cjpspacecraft.weather.http;

import android.content.Context;

import java.io.InputStream;

/**
 * 网络访问工具
 */
public interface NetworkFetcher {

	/** @return 是否有可用的网络 */
	boolean checkNetwork(RequestResult result, Context context);

	/** @return 响应内容, 失败时为null; 超时时result的状态为6 */
	InputStream openStream(String url, HttpRequest request, RequestResult result);

	/** 释放网络连接 */
	void release();
}
