/*
 * Fetches a URL over HttpURLConnection: openStream returns the body only for HTTP 200 and marks
 * timeouts in the result, and release disconnects the connection that openStream last opened.
 */
package com.evrotia.goscreenlock.theme.cjpspacecraft.weather.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 用HttpURLConnection访问网络
 */
public class HttpFetcher implements NetworkFetcher {

	/** 连接及读取的超时, 毫秒 */
	private static final int TIMEOUT = 10000;

	/**
	 * Holds the connection from the latest openStream so that release can disconnect it once the
	 * caller has read the stream.
	 */
	private HttpURLConnection connection;

	@Override
	public boolean checkNetwork(RequestResult result, Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	@Override
	public InputStream openStream(String url, HttpRequest request,
			RequestResult result) {
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// getResponseCode sends the request; any code other than 200 falls through to null
			// without touching the result's state.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return connection.getInputStream();
			}
		} catch (SocketTimeoutException e) {
			// State 6 covers both connect and read timeouts, each capped at TIMEOUT milliseconds.
			result.setState(6);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void release() {
		if (connection != null) {
			connection.disconnect();
		}
	}
}
