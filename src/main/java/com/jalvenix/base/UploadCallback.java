package com.jalvenix.base;

/**
 * The voice message callbacks under the name most screens implement; they are AttachmentHost's.
 */
public interface UploadCallback extends AttachmentHost
{
}
