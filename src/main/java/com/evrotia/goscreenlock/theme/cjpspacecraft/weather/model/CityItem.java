/*
 * Immutable value holding the six strings of one chosen city, in the same order as the columns
 * CityAddHelper writes.
 */
package com.evrotia.goscreenlock.theme.cjpspacecraft.weather.model;

/**
 * 城市, 浏览城市的最后一级, 选中后加入数据库
 */
public class CityItem {

	/**
	 * CityAddHelper stores this as the table's primary key, so a second city with the same id
	 * replaces the first row.
	 */
	private final String cityId;
	private final String cityName;
	private final String state;
	private final String country;
	private final String timeZone;
	private final String localizedName;

	public CityItem(String cityId, String cityName, String state,
			String country, String timeZone, String localizedName) {
		this.cityId = cityId;
		this.cityName = cityName;
		this.state = state;
		this.country = country;
		this.timeZone = timeZone;
		this.localizedName = localizedName;
	}

	public String getCityId() {
		return cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public String getState() {
		return state;
	}

	public String getCountry() {
		return country;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public String getLocalizedName() {
		return localizedName;
	}
}
