package com.jalvenix.base;

/**
 * The signed-in user's session under the name most screens use; all of it is UserSession.
 */
public class SessionManager extends UserSession
{
}
