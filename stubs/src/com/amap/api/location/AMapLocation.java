// Stand-in for the AMap (Gaode) location SDK's AMapLocation: one fix. fromSetting() is the stand-in's
// "device": the place given by the System properties amap.lat, amap.lon, amap.province, amap.city,
// amap.district and amap.address (defaults: a point in Beijing).
package com.amap.api.location;

public class AMapLocation {
	private double latitude;
	private double longitude;
	private String province;
	private String city;
	private String district;
	private String address;

	public static AMapLocation fromSetting() {
		AMapLocation loc = new AMapLocation();
		loc.latitude = Double.parseDouble(System.getProperty("amap.lat", "39.9042"));
		loc.longitude = Double.parseDouble(System.getProperty("amap.lon", "116.4074"));
		loc.province = System.getProperty("amap.province", "北京市");
		loc.city = System.getProperty("amap.city", "北京市");
		loc.district = System.getProperty("amap.district", "东城区");
		loc.address = System.getProperty("amap.address", "北京市东城区东长安街");
		return loc;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getAddress() {
		return address;
	}
}
