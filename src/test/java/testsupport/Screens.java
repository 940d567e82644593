package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Screens seen as a user sees them on a phone of 360 by 740 dp (tests run with native graphics):
 * tap(...) touches a control where it shows, through the window, as a finger does; faults(...) lists
 * the shown controls and texts that are 0 px, off the screen or covered; shot(...) keeps a picture
 * of the screen under target/screens when -Dscreens.dump is set, with each view's size and place.
 */
public final class Screens
{
	private Screens()
	{
	}

	/** Touches the middle of the view's visible part through its window; fails where nothing of it shows. */
	public static void tap(View view)
	{
		Rect shown = new Rect();
		if (!view.isShown() || !view.getGlobalVisibleRect(shown) || shown.isEmpty())
			throw new AssertionError("not shown, so not reached by a touch: " + describe(view));
		View root = view.getRootView(); // the visible rect is in its coordinates
		float x = shown.exactCenterX(), y = shown.exactCenterY();
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		root.dispatchTouchEvent(down);
		root.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The shown controls (clickable, or text with words) that are 0 px, off the screen, under another
	 * view, or that draw nothing that stands out from their background (a word in the colour of its
	 * background, a button with no image and no word).
	 */
	public static List<String> faults(View root)
	{
		List<String> found = new ArrayList<>();
		Rect screen = new Rect(0, 0, root.getWidth(), root.getHeight());
		Bitmap drawn = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(drawn));
		collect(root, root, screen, drawn, found);
		return found;
	}

	/** Whether some pixels of the view's place differ clearly from the colour that most of them have. */
	private static boolean drawsSomething(Bitmap drawn, Rect place)
	{
		Rect r = new Rect(place);
		if (!r.intersect(0, 0, drawn.getWidth(), drawn.getHeight()))
			return false;
		java.util.Map<Integer, Integer> counts = new java.util.HashMap<>();
		int most = 0, mostCount = 0;
		for (int y = r.top; y < r.bottom; y++)
			for (int x = r.left; x < r.right; x++)
			{
				int c = drawn.getPixel(x, y) | 0xff000000;
				int n = counts.merge(c, 1, Integer::sum);
				if (n > mostCount)
				{
					most = c;
					mostCount = n;
				}
			}
		int standing = 0;
		for (java.util.Map.Entry<Integer, Integer> e : counts.entrySet())
		{
			int c = e.getKey();
			int d = Math.abs(Color.red(c) - Color.red(most)) + Math.abs(Color.green(c) - Color.green(most)) + Math.abs(Color.blue(c) - Color.blue(most));
			if (d > 90)
				standing += e.getValue();
		}
		return standing >= 4;
	}

	/** Whether hiding the view changes a pixel of its place (a control with no word: its image, shape or contents show). */
	private static boolean showsItself(View root, View view, Bitmap drawn, Rect place)
	{
		Rect r = new Rect(place);
		if (!r.intersect(0, 0, drawn.getWidth(), drawn.getHeight()))
			return false;
		Bitmap without = Bitmap.createBitmap(drawn.getWidth(), drawn.getHeight(), Bitmap.Config.ARGB_8888);
		view.setVisibility(View.INVISIBLE);
		try
		{
			root.draw(new Canvas(without));
		}
		finally
		{
			view.setVisibility(View.VISIBLE);
		}
		for (int y = r.top; y < r.bottom; y++)
			for (int x = r.left; x < r.right; x++)
				if (without.getPixel(x, y) != drawn.getPixel(x, y))
					return true;
		return false;
	}

	private static void collect(View root, View view, Rect screen, Bitmap drawn, List<String> found)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		boolean matters = view.hasOnClickListeners() || view instanceof TextView && ((TextView) view).getText().length() > 0;
		if (matters && !inScrolling(view))
		{
			int[] at = new int[2];
			view.getLocationInWindow(at);
			Rect place = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
			if (view.getWidth() <= 0 || view.getHeight() <= 0)
				found.add("0 px: " + describe(view));
			else if (!Rect.intersects(place, screen))
				found.add("off the screen: " + describe(view));
			else
			{
				View over = coveredBy(root, view, place);
				if (over != null)
					found.add("covered by " + describe(over) + ": " + describe(view));
				else if (view instanceof TextView && ((TextView) view).getText().length() > 0 ? !drawsSomething(drawn, place) : !showsItself(root, view, drawn, place))
					found.add("draws nothing that shows: " + describe(view));
			}
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(root, group.getChildAt(i), screen, drawn, found);
		}
	}

	private static boolean inScrolling(View view)
	{
		for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent())
			if (p instanceof android.widget.AdapterView || p instanceof android.widget.ScrollView || p instanceof android.widget.HorizontalScrollView
					|| p instanceof androidx.viewpager.widget.ViewPager)
				return true;
		return false;
	}

	/** A later drawn, opaque sibling branch that hides the middle of the view. */
	private static View coveredBy(View root, View view, Rect place)
	{
		int cx = place.centerX(), cy = place.centerY();
		View child = view;
		for (Object p = view.getParent(); p instanceof ViewGroup; child = (View) p, p = ((View) p).getParent())
		{
			ViewGroup group = (ViewGroup) p;
			if (group instanceof android.widget.LinearLayout)
				continue;
			int index = group.indexOfChild(child);
			for (int i = index + 1; i < group.getChildCount(); i++)
			{
				View later = group.getChildAt(i);
				if (later.getVisibility() != View.VISIBLE || !opaque(later))
					continue;
				int[] at = new int[2];
				later.getLocationInWindow(at);
				if (new Rect(at[0], at[1], at[0] + later.getWidth(), at[1] + later.getHeight()).contains(cx, cy))
					return later;
			}
		}
		return null;
	}

	private static boolean opaque(View view)
	{
		Drawable background = view.getBackground();
		if (background instanceof ColorDrawable)
			return Color.alpha(((ColorDrawable) background).getColor()) == 255 && view.getAlpha() == 1f;
		return view.isClickable() || view instanceof TextView && ((TextView) view).getText().length() > 0;
	}

	public static String describe(View view)
	{
		String id = "";
		try
		{
			if (view.getId() > 0)
				id = view.getResources().getResourceEntryName(view.getId());
		}
		catch (Exception ignored)
		{
		}
		int[] at = new int[2];
		view.getLocationInWindow(at);
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		return view.getClass().getSimpleName() + "#" + id + " " + view.getWidth() + "x" + view.getHeight() + "@" + at[0] + "," + at[1] + text;
	}

	/** Keeps a picture and the views' places under target/screens when -Dscreens.dump is set. */
	public static void shot(Activity activity, String name)
	{
		if (System.getProperty("screens.dump") == null)
			return;
		shot(activity.getWindow().getDecorView(), name);
	}

	public static void shot(View root, String name)
	{
		if (System.getProperty("screens.dump") == null)
			return;
		try
		{
			File dir = new File("target/screens");
			dir.mkdirs();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png")))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			StringBuilder tree = new StringBuilder();
			tree(root, "", tree);
			java.nio.file.Files.write(new File(dir, name + ".txt").toPath(), tree.toString().getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static void tree(View view, String indent, StringBuilder out)
	{
		if (view.getVisibility() == View.GONE)
			return;
		out.append(indent).append(view.getVisibility() == View.INVISIBLE ? "(invisible) " : "").append(describe(view)).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				tree(((ViewGroup) view).getChildAt(i), indent + "  ", out);
	}
}
