package com.jalvenix.base;

import android.content.Context;

/**
 * The voice message recorder and player under the name some screens use; it is
 * VoiceMessageController.
 */
public class AttachmentController extends VoiceMessageController
{
	public AttachmentController(Context context)
	{
		super(context);
	}
}
