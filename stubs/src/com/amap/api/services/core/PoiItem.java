// Stand-in for the AMap (Gaode) search SDK's PoiItem: one place found by PoiSearch.
package com.amap.api.services.core;

public class PoiItem {
	/**
	 * poiId has no getter here, unlike AMap, whose getPoiId returns it.
	 */
	private String poiId;
	private LatLonPoint point;
	private String title;
	private String snippet;
	private String provinceName;
	private String cityName;
	private String adName;

	public PoiItem(String poiId, LatLonPoint point, String title, String snippet) {
		this.poiId = poiId;
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	/** 区县名 */
	public String getAdName() {
		return adName;
	}

	public void setAdName(String adName) {
		this.adName = adName;
	}
}
