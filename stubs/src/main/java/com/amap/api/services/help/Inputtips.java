// Stand-in for the old AMap search SDK (com.amap.api.services), which no registry serves: input
// tips from the names of the local places (LocalPlaces) that match the typed text, told on the
// main thread.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LocalPlaces;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {
	public interface InputtipsListener {
		void onGetInputtips(List<Tip> tipList, int rCode);
	}

	private final InputtipsListener listener;

	public Inputtips(Context context, InputtipsListener listener) {
		this.listener = listener;
	}

	public void requestInputtips(String keyword, String cityCode) throws AMapException {
		if (keyword == null || keyword.isEmpty()) {
			throw new AMapException("no keyword");
		}
		final List<Tip> tips = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (PoiItem place : LocalPlaces.find(keyword, "", cityCode)) {
			if (!names.contains(place.getTitle())) {
				names.add(place.getTitle());
				tips.add(new Tip(place.getTitle()));
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onGetInputtips(tips, 0);
			}
		});
	}
}
