/*
 * First level of the city browser: an id, a name and a display name fixed at construction, plus a
 * country list filled in afterwards.
 */
package com.evrotia.goscreenlock.theme.cjpspacecraft.weather.model;

import java.util.ArrayList;

/**
 * 洲, 浏览城市的第一级
 */
public class ContinentItem {

	private final int id;
	private final String name;
	private final String displayName;
	/** 该洲的国家, 由BrowseCityActivity填充 */
	private final ArrayList countries = new ArrayList();

	public ContinentItem(int id, String name, String displayName) {
		this.id = id;
		this.name = name;
		this.displayName = displayName;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns the field itself, so callers fill and read one shared list.
	 */
	public ArrayList getCountries() {
		return countries;
	}
}
