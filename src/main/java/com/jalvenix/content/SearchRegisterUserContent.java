package com.jalvenix.content;

/**
 * Registered users found by a search, in the same shape as SeachUserContent.
 */
public class SearchRegisterUserContent extends SeachUserContent
{
}
