package com.jalvenix.base;

/**
 * The shared helpers under the name some screens use; all of them are GroupsHelper's.
 */
public class ResponseUtils extends GroupsHelper
{
}
