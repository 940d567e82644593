package testsupport;

import android.view.View;
import android.widget.GridView;

import com.jalvenix.activity.SmartCoverTabActivity;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.valmedor.www.R;

import java.util.ArrayList;

/**
 * The app grid of the main tab screen's application tab, where a user finds the tile of an app.
 */
public class AppGrid
{
	/** The grid of the application tab, once its tiles are laid out. */
	public static GridView open(SmartCoverTabActivity tabs) throws ClassNotFoundException
	{
		GridView grid = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_APPLICATION).findViewById(R.id.drag_view);
		SignedIn.runUntil(() -> grid.getChildCount() > 0);
		return grid;
	}

	/**
	 * The tile of the app in the section, as AppListFragment tags it ("section-index"); the grid
	 * is scrolled to its end when the section lies below what it shows.
	 */
	public static View tile(GridView grid, String section, String name)
	{
		ArrayList<ApplicationConfigItem> apps = AppSettingsStore.buildAppGroups().get(section);
		int index = 0;
		while (!apps.get(index).getName().equals(name))
			index++;
		String tag = section + "-" + index;
		if (grid.findViewWithTag(tag) == null)
			grid.setSelection(grid.getCount() - 1);
		SignedIn.runUntil(() -> grid.findViewWithTag(tag) != null);
		return grid.findViewWithTag(tag);
	}
}
