package com.jalvenix.base;

import com.jalvenix.content.UploadFileResultContent;

/**
 * What a screen hears from a VoiceMessageController about the voice messages it records, uploads
 * and plays. Each call carries the tag the screen gave the recording or message. A screen takes
 * the calls it needs; the others do nothing.
 */
public interface AttachmentHost
{
	/**
	 * A recording of seconds is done and goes up; returns the tag its upload calls will carry.
	 */
	default Object startUpload(String path, int seconds, int extra)
	{
		return null;
	}

	default void onProgress(Object tag, int progress)
	{
	}

	default void onUploadResult(Object tag, UploadFileResultContent result, String path)
	{
	}

	default void onSuccess(Object tag)
	{
	}

	default void onFailure(Object tag)
	{
	}

	/**
	 * Playback of the tagged message stopped.
	 */
	default void onPlaybackStopped(Object tag)
	{
	}

	/**
	 * The tagged message was fetched and starts playing.
	 */
	default void onPlaybackStarted(Object tag)
	{
	}

	/**
	 * The tagged message could not be fetched or played.
	 */
	default void onPlaybackFailed(Object tag)
	{
	}

	/**
	 * The tagged message is not on the device and is being fetched.
	 */
	default void onDownloadStarted(Object tag)
	{
	}

	/**
	 * The recording stopped.
	 */
	default void onRecordingStopped(Object tag)
	{
	}

	/**
	 * The recording failed.
	 */
	default void onError(Object tag)
	{
	}

	default void onPlayStart(Object tag)
	{
	}

	default void onPlayStop(Object tag)
	{
	}

	default void onUploadProgress(Object tag, int progress)
	{
	}

	default void onUploadCancel(Object tag)
	{
	}

	default void onUploadFailed(Object tag)
	{
	}

	default void onRecordStart(Object tag)
	{
	}

	default void onRecordFinish(Object tag)
	{
	}

	default void onRecordCancel(Object tag)
	{
	}
}
