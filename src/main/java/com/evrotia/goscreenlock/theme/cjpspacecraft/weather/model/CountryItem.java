/*
 * Second level of the city browser: a fixed id, name and display name, plus a list of states
 * filled in after construction.
 */
package com.evrotia.goscreenlock.theme.cjpspacecraft.weather.model;

import java.util.ArrayList;

/**
 * 国家, 浏览城市的第二级
 */
public class CountryItem {

	private final int id;
	private final String name;
	private final String displayName;
	/** 该国家的省, 由BrowseCityActivity填充 */
	private final ArrayList states = new ArrayList();

	public CountryItem(int id, String name, String displayName) {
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
	 * The field itself is returned; changes made through it change this item.
	 */
	public ArrayList getStates() {
		return states;
	}
}
