/*
 * Mutable record of a request's outcome: a state code that is 0 until set and 6 after an
 * HttpFetcher timeout, plus write-only start and end times.
 */
package com.evrotia.goscreenlock.theme.cjpspacecraft.weather.http;

/**
 * 一次网络请求的结果: 状态码及开始、结束时间
 */
public class RequestResult {

	private int state;
	private long startTime;
	private long endTime;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
