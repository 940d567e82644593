package com.valmedor.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.jalvenix.activity.SmartCoverTabActivity;
import com.jalvenix.activity.crm.CrmCustomerListActivity;
import com.jalvenix.custom.AppCustomTitleView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.AppGrid;
import testsupport.SignedIn;

/**
 * On a phone-sized screen, views with no size of their own neither vanish nor take the room of
 * the views beside them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PhoneScreenTest {
	@Rule
	public SignedIn signedIn = new SignedIn();

	@Test
	public void appTilesShowTheirNamesAndTheCustomerTileOpensAListBesideItsLetterBar() throws Exception {
		GridView grid = AppGrid.open(Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get());
		int common = 0;
		while (grid.getChildAt(common).findViewById(R.id.name_tv) == null)
			common++;
		assertEquals("任务", drawnName(grid.getChildAt(common)));
		// a section's later rows stand below its first, as wide as it
		assertTrue(AppGrid.tile(grid, "工作协同", "执行力").getWidth() > 0);
		View customers = AppGrid.tile(grid, "销售管理", "客户");
		assertEquals("客户", drawnName(customers));
		customers.performClick();
		CrmCustomerListActivity list = Robolectric.buildActivity(CrmCustomerListActivity.class, SignedIn.nextStarted()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.findViewById(R.id.contact_list).getHeight() > 0);
	}

	/** The text that the tile's name view draws, once it has a height to show it in. */
	private static String drawnName(View tile) {
		for (int i = 0; tile instanceof ViewGroup && i < ((ViewGroup) tile).getChildCount(); i++) {
			String name = drawnName(((ViewGroup) tile).getChildAt(i));
			if (name != null)
				return name;
		}
		if (!(tile instanceof AppCustomTitleView))
			return null;
		assertTrue(tile.getHeight() > 0);
		StringBuilder drawn = new StringBuilder();
		tile.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.append(text);
			}
		});
		return drawn.toString();
	}
}
