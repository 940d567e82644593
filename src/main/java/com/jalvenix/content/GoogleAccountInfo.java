package com.jalvenix.content;

/**
 * The signed-in account of a third-party sign-in.
 */
public class GoogleAccountInfo extends BaseContent
{
}
