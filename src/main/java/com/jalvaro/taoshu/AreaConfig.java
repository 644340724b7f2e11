/*
 * Provides the province, city and district tree read from the raw area JSON resource. The array is
 * loaded lazily into a static field on first use and shared by all lookups. Each level is an array
 * of objects with "id", "text" and a "children" array. Lookups go either by array index or by
 * district id, which GetAddrByDistrictId turns into a display string.
 */
package com.jalvaro.taoshu;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaConfig {
	/**
	 * Stays null if reading or parsing fails, so the next lookup tries the file again.
	 */
	private static JSONArray sArea = null;

	public static JSONArray GetProvinces() {
		if (sArea == null) {
			readAreaFromFile();
		}

		return sArea;
	}

	/**
	 * provinceIndex and cityIndex are array indexes, not the "id" fields. An out-of-range index logs the
	 * error and returns null.
	 */
	public static JSONArray GetCitys(int provinceIndex) {
		if (sArea == null) {
			readAreaFromFile();
		}
		JSONArray jsonCitys = null;
		try {
			jsonCitys = sArea.getJSONObject(provinceIndex).getJSONArray("children");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonCitys;
	}

	public static JSONArray GetDistricts(int provinceIndex, int cityIndex) {
		if (sArea == null) {
			readAreaFromFile();
		}

		JSONArray jsonDistricts = null;
		try {
			// An out-of-range index throws JSONException, which is logged, and the method returns
			// null.
			JSONArray jsonCitys = sArea.getJSONObject(provinceIndex).getJSONArray("children");
			jsonDistricts = jsonCitys.getJSONObject(cityIndex).getJSONArray("children");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonDistricts;
	}

	private static void readAreaFromFile() {
		InputStream fs = MainApplication.scontext.getResources().openRawResource(R.raw.area);
		try {
			// The whole resource is read in one call into a buffer sized by available().
			int length = fs.available();
			byte[] buffer = new byte[length];
			fs.read(buffer);
			String strArea = EncodingUtils.getString(buffer, "UTF-8");
			sArea = new JSONArray(strArea);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			try {
				fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * District ids encode their parents. For dId 110105, pId is 110000 and cId is 110100. Returns
	 * "" when no province, city or district matches.
	 */
	public static String GetAddrByDistrictId(int dId) {
		String addr = "";
		// Integer division drops the lower digits: 110105 / 10000 * 10000 is 110000, and 110105 /
		// 100 * 100 is 110100.
		int pId = dId / 10000 * 10000;
		int cId = dId / 100 * 100;
		if (sArea == null) {
			readAreaFromFile();
		}
		try {
			JSONObject province = null, city = null, district = null;
			JSONArray provinces = GetProvinces();
			for (int i = 0; i < provinces.length(); i++) {
				JSONObject p = provinces.getJSONObject(i);
				if (p == null)
					continue;
				if (p.getInt("id") == pId) {
					province = p;
					break;
				}
			}

			if (province == null) {
				return addr;
			}

			String sp = province.getString("text");
			JSONArray citys = province.getJSONArray("children");
			for (int i = 0; i < citys.length(); ++i) {
				JSONObject c = citys.getJSONObject(i);
				if (c == null)
					continue;
				if (c.getInt("id") == cId) {
					city = c;
					break;
				}
			}

			if (city == null) {
				return addr;
			}

			String sc = city.getString("text");
			JSONArray districts = city.getJSONArray("children");
			for (int i = 0; i < districts.length(); ++i) {
				JSONObject d = districts.getJSONObject(i);
				if (d.getInt("id") == dId) {
					district = d;
					break;
				}
			}

			if (district == null) {
				return addr;
			}

			String sd = district.getString("text");
			if (sp != null && !sp.isEmpty())
				addr += sp;
			// When the city text equals the province text, the name appears once, so the result is
			// province plus district.
			if (sc != null && !sc.isEmpty() // 有可能是直辖市
					&& !sc.equals(sp))
				addr += sc;
			if (sd != null && !sd.isEmpty())
				addr += sd;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return addr;
	}

}
