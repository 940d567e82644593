package com.jalvenix.base;

/**
 * The progress dialogs under the name most screens use; they are ProgressDialogs'.
 */
public class DialogUtils extends ProgressDialogs
{
}
