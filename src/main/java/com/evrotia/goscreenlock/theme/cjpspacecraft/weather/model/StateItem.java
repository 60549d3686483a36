/*
 * Third level of the city browser: a fixed id, name and display name, plus mutable city and letter
 * lists and a hasLetters flag that is set separately from the letters list.
 */
package com.evrotia.goscreenlock.theme.cjpspacecraft.weather.model;

import java.util.ArrayList;

/**
 * 省, 浏览城市的第三级
 */
public class StateItem {

	private final int id;
	private final String name;
	private final String displayName;
	/** 该省的城市, 由BrowseCityActivity填充 */
	private final ArrayList cities = new ArrayList();
	/** 服务器给出的城市首字母, 城市过多时代替城市列表 */
	private final ArrayList letters = new ArrayList();
	/**
	 * False until setHasLetters is called; nothing here ties it to whether letters is empty.
	 */
	private boolean hasLetters;

	public StateItem(int id, String name, String displayName) {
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

	public ArrayList getCities() {
		return cities;
	}

	public ArrayList getLetters() {
		return letters;
	}

	public boolean hasLetters() {
		return hasLetters;
	}

	public void setHasLetters(boolean hasLetters) {
		this.hasLetters = hasLetters;
	}
}
