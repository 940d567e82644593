package com.jalvenix.base;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Intents that open a file on the device with an app that shows its kind of file.
 */
public class FileIntentFactory
{
	/**
	 * A view intent for the local file, typed by its extension ("*&#47;*" when the extension names
	 * no type); null when the path is empty or the file is not there. It starts a new task, so a
	 * plain context may start it.
	 */
	public static Intent createOpenIntent(String path)
	{
		if (path == null || path.equals("") || !new File(path).exists())
			return null;

		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(GroupsHelper.getFileExtension(path));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(Uri.fromFile(new File(path)), type == null ? "*/*" : type);
		return intent;
	}
}
