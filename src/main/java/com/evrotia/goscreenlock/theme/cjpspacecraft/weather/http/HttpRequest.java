/*
 * Collects a base address and named parameters and renders them as a GET URL, with each name and
 * value UTF-8 encoded.
 */
package com.evrotia.goscreenlock.theme.cjpspacecraft.weather.http;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个GET请求: 地址及其参数
 */
public class HttpRequest {

	private final String url;
	/**
	 * Insertion order sets the query order; adding a name again replaces its value but keeps its
	 * first position.
	 */
	private final LinkedHashMap params = new LinkedHashMap();

	public HttpRequest(String url) {
		this.url = url;
	}

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	/**
	 * 把客户端的基本信息加入参数
	 * 
	 * @param info
	 *            ResponseUtils.getBasicInfo的结果
	 */
	public void setBasicInfo(Context context, Map info) {
		params.putAll(info);
	}

	/**
	 * @return 带参数的地址, 参数以UTF-8编码
	 */
	public String getUrl() throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder(url);
		// The first parameter follows '?' and each later one '&': stateid=112 then alphabet "São &
		// Z" give ?stateid=112&alphabet=S%C3%A3o+%26+Z.
		char separator = '?';
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry param = (Map.Entry) it.next();
			builder.append(separator)
					.append(URLEncoder.encode((String) param.getKey(), "UTF-8"))
					.append('=')
					.append(URLEncoder.encode((String) param.getValue(), "UTF-8"));
			separator = '&';
		}
		return builder.toString();
	}
}
