// Stand-in for the old AMap search SDK (com.amap.api.services), which no registry serves: the
// small list of places that PoiSearch and Inputtips search in place of AMap's server.
package com.amap.api.services.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class LocalPlaces {
	private static final List<PoiItem> PLACES = Arrays.asList(
			place("天安门", "北京市东城区东长安街", "景点", "010", 39.908722, 116.397499),
			place("故宫博物院", "北京市东城区景山前街4号", "景点", "010", 39.916345, 116.397155),
			place("北京饭店", "北京市东城区东长安街33号", "住宿", "010", 39.909950, 116.410120),
			place("王府井百货大楼", "北京市东城区王府井大街255号", "购物", "010", 39.914329, 116.411189),
			place("北京协和医院", "北京市东城区帅府园1号", "医疗", "010", 39.912289, 116.417160),
			place("全聚德前门店", "北京市东城区前门大街30号", "餐饮", "010", 39.899116, 116.398038),
			place("北京站", "北京市东城区毛家湾胡同甲13号", "交通", "010", 39.902779, 116.427040),
			place("北京西站", "北京市丰台区莲花池东路118号", "交通", "010", 39.894915, 116.321592),
			place("中关村软件园", "北京市海淀区东北旺西路8号", "公司", "010", 40.044400, 116.283900),
			place("国家体育场", "北京市朝阳区国家体育场南路1号", "体育", "010", 39.992907, 116.396450),
			place("东方明珠广播电视塔", "上海市浦东新区世纪大道1号", "景点", "021", 31.239689, 121.499755),
			place("上海虹桥站", "上海市闵行区申贵路1500号", "交通", "021", 31.194050, 121.320480));

	private LocalPlaces() {
	}

	private static PoiItem place(String title, String snippet, String type, String cityCode, double latitude, double longitude) {
		return new PoiItem(title, snippet, type, cityCode, new LatLonPoint(latitude, longitude));
	}

	/**
	 * The places whose name or address holds the keyword, whose kind is one of the "|"-separated
	 * types and that lie in the city; an empty keyword, type list or city limits nothing.
	 */
	public static List<PoiItem> find(String keyword, String types, String cityCode) {
		List<String> typeList = types == null || types.isEmpty() ? null : Arrays.asList(types.split("\\|"));
		List<PoiItem> found = new ArrayList<>();
		for (PoiItem place : PLACES) {
			if (keyword != null && !keyword.isEmpty() && !place.getTitle().contains(keyword) && !place.getSnippet().contains(keyword)) {
				continue;
			}
			if (typeList != null && !typeList.contains(place.getTypeDes())) {
				continue;
			}
			if (cityCode != null && !cityCode.isEmpty() && !cityCode.equals(place.getCityCode())) {
				continue;
			}
			found.add(place);
		}
		return found;
	}
}
