// Stand-in for the AMap (Gaode) POI search SDK. There is no map server here: the places searched are read
// from the file named by the System property "amap.pois" (UTF-8, one place a line:
// title|snippet|lat|lon|province|city|district, '#' starts a comment), or, without that setting, the one
// place the location setting describes (see com.amap.api.location.AMapLocation). A search keeps the places
// whose title or snippet holds the keyword (an empty keyword keeps all) and, with a bound, those within
// its radius, nearest first; the query's category and city are not used; page numbers start at 0.
// Results come back on the main thread with AMapException.CODE_AMAP_SUCCESS.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);
	}

	public static class Query {
		private String query;
		private String ctgr;
		private String city;
		private int pageSize = 20;
		private int pageNum = 0;

		public Query(String query, String ctgr, String city) {
			this.query = query;
			// ctgr and city are stored but search() never reads them, whereas AMap narrows results
			// by category and city.
			this.ctgr = ctgr;
			this.city = city;
		}

		public String getQueryString() {
			return query;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public int getPageSize() {
			return pageSize;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}

		public int getPageNum() {
			return pageNum;
		}
	}

	public static class SearchBound {
		private LatLonPoint center;
		private int radius;

		public SearchBound(LatLonPoint center, int radiusInMeters) {
			this.center = center;
			this.radius = radiusInMeters;
		}

		public LatLonPoint getCenter() {
			return center;
		}

		public int getRange() {
			return radius;
		}
	}

	private Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void searchPOIAsyn() {
		final Query q = query;
		// The search itself runs here on the main thread, unlike AMap, which searches in the
		// background and only delivers the result there.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				PoiResult result = search(q);
				if (listener != null) {
					// The code is always success here, whereas AMap passes an error code when a
					// search fails.
					listener.onPoiSearched(result, AMapException.CODE_AMAP_SUCCESS);
				}
			}
		});
	}

	public PoiResult searchPOI() throws AMapException {
		return search(query);
	}

	private PoiResult search(Query q) {
		String key = q.getQueryString() == null ? "" : q.getQueryString().trim();
		final LatLonPoint center = bound == null ? null : bound.getCenter();
		List<PoiItem> found = new ArrayList<PoiItem>();
		for (PoiItem item : places()) {
			if (!key.isEmpty() && !contains(item.getTitle(), key) && !contains(item.getSnippet(), key)) {
				continue;
			}
			if (center != null && distance(center, item.getLatLonPoint()) > bound.getRange()) {
				continue;
			}
			found.add(item);
		}
		if (center != null) {
			Collections.sort(found, new Comparator<PoiItem>() {
				@Override
				public int compare(PoiItem a, PoiItem b) {
					return Double.compare(distance(center, a.getLatLonPoint()), distance(center, b.getLatLonPoint()));
				}
			});
		}
		int size = q.getPageSize() > 0 ? q.getPageSize() : 20;
		int from = Math.min(q.getPageNum() * size, found.size());
		int to = Math.min(from + size, found.size());
		return new PoiResult(new ArrayList<PoiItem>(found.subList(from, to)));
	}

	private static boolean contains(String text, String key) {
		return text != null && text.contains(key);
	}

	private static List<PoiItem> places() {
		List<PoiItem> list = new ArrayList<PoiItem>();
		String file = System.getProperty("amap.pois");
		if (file == null || file.isEmpty()) {
			AMapLocation loc = AMapLocation.fromSetting();
			PoiItem item = new PoiItem("0", new LatLonPoint(loc.getLatitude(), loc.getLongitude()),
					loc.getAddress(), loc.getCity() + loc.getDistrict());
			item.setProvinceName(loc.getProvince());
			item.setCityName(loc.getCity());
			item.setAdName(loc.getDistrict());
			list.add(item);
			return list;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#")) {
						continue;
					}
					String[] f = line.split("\\|", -1);
					PoiItem item = new PoiItem(String.valueOf(list.size()), new LatLonPoint(
							Double.parseDouble(f[2]), Double.parseDouble(f[3])), f[0], f[1]);
					item.setProvinceName(f[4]);
					item.setCityName(f[5]);
					item.setAdName(f[6]);
					list.add(item);
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			// A missing or malformed places file ends in a RuntimeException, even from
			// searchPOI(), where AMap signals failures with AMapException.
			throw new RuntimeException("amap.pois: " + file, e);
		}
		return list;
	}

	/** 两点间距离（米） */
	private static double distance(LatLonPoint a, LatLonPoint b) {
		double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude());
		double dLat = lat2 - lat1, dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
