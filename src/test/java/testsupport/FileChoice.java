package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.jalvenix.filechooser.FileChooser;
import com.jalvenix.filechooser.FileItem;
import com.valmedor.www.R;

import org.robolectric.Robolectric;

/**
 * Picks a file in the app's file chooser, which the screen has just started, by its name; the
 * screen gets the result that the chooser itself returns.
 */
public final class FileChoice {
	private FileChoice() {
	}

	public static void choose(Activity screen, String name) {
		Intent choosing = SignedIn.nextStarted();
		FileChooser chooser = Robolectric.buildActivity(FileChooser.class, choosing).setup().get();
		ListView entries = chooser.findViewById(R.id.list);
		for (int i = 0; i < entries.getAdapter().getCount(); i++)
			if (((FileItem) entries.getAdapter().getItem(i)).getName().equals(name))
				entries.performItemClick(null, i, i);
		shadowOf(screen).receiveResult(choosing, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}
}
