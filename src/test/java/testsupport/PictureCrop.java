package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvenix.custom.cropimage.CropImage;
import com.valmedor.www.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Chooses a new picture on a screen's picture row as a user does: the row, then "从相册选择"; the
 * photo selector (an outside library's screen) answers with the picked file; the app's own crop
 * screen is confirmed and the row's screen gets the result that the crop screen itself returns.
 */
public final class PictureCrop {
	private PictureCrop() {
	}

	public static void choose(Activity screen, int rowId, File picture) throws IOException {
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			BitmapFactory.decodeResource(screen.getResources(), R.drawable.groups_user_head_pic1).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		screen.findViewById(rowId).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(screen).receiveResult(SignedIn.nextStarted(), Activity.RESULT_OK,
				new Intent().putExtra("key_photos", new ArrayList<String>(List.of(picture.getPath()))));
		Intent cropping = SignedIn.nextStarted();
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropping).setup().get();
		crop.findViewById(R.id.crop_confirm).performClick();
		shadowOf(screen).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}
}
