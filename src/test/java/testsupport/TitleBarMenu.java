package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.valmedor.www.R;

import org.robolectric.RuntimeEnvironment;

/** The drop-down menu that a screen's title bar button opens. */
public class TitleBarMenu
{
	/** Picks the entry of the title bar's menu. */
	public static void pickMenu(Activity screen, String label)
	{
		screen.findViewById(R.id.groups_titlebar_right_btn).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (label.equals(menu.getAdapter().getItem(i)))
				menu.performItemClick(null, i, i);
	}
}
