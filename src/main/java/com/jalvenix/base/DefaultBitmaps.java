/*
 * Lazily decodes a fixed set of drawable resources into shared Bitmaps, decoding each on its first
 * request and then handing the cached instance to every later caller. Decoding uses the
 * application context held by IKanApplication, so that must be set before any getter runs. Callers
 * share one instance per resource, so recycling or changing a returned bitmap affects every other
 * user of it.
 */
package com.jalvenix.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

public class DefaultBitmaps
{
	/**
	 * Each field stays null until its getter first decodes it; if decoding yields null, the next
	 * call decodes again.
	 */
	private static Bitmap homepageAvatarBitmap = null;
	private static Bitmap transparentBitmap = null;
	private static Bitmap groupDefaultHeadBitmap = null;
	private static Bitmap avatarNullBitmap = null;
	private static Bitmap companyIconBitmap = null;
	private static Bitmap companyDefaultIconBitmap = null;
	private static Bitmap webAppDefaultIconBitmap = null;
	
	public static Bitmap getAvatarNull()
	{
		if (avatarNullBitmap == null)
			avatarNullBitmap = BitmapFactory.decodeResource(IKanApplication.appContext.getResources(), R.drawable.avatar_null);
		return avatarNullBitmap;
	}
	
	public static Bitmap getCompanyIcon()
	{
		if (companyIconBitmap == null)
			companyIconBitmap = BitmapFactory.decodeResource(IKanApplication.appContext.getResources(), R.drawable.icon_company);
		return companyIconBitmap;
	}
	
	public static Bitmap getCompanyDefaultIcon()
	{
		if (companyDefaultIconBitmap == null)
			companyDefaultIconBitmap = BitmapFactory.decodeResource(IKanApplication.appContext.getResources(), R.drawable.company_default_icon);
		return companyDefaultIconBitmap;
	}
	
	public static Bitmap getGroupDefaultHead()
	{
		if (groupDefaultHeadBitmap == null)
			groupDefaultHeadBitmap = BitmapFactory.decodeResource(IKanApplication.appContext.getResources(), R.drawable.groups_default_group_head);
		return groupDefaultHeadBitmap;
	}
	
	public static Bitmap getHomepageAvatar()
	{
		if (homepageAvatarBitmap == null)
			homepageAvatarBitmap = BitmapFactory.decodeResource(IKanApplication.appContext.getResources(), R.drawable.default_homepage_avatar);
		return homepageAvatarBitmap;
	}
	
	public static Bitmap getTransparent()
	{
		if (transparentBitmap == null)
			transparentBitmap = BitmapFactory.decodeResource(IKanApplication.appContext.getResources(), R.drawable.transparent);
		return transparentBitmap;
	}

	public static Bitmap getWebAppDefaultIcon()
	{
		if (webAppDefaultIconBitmap == null)
			webAppDefaultIconBitmap = BitmapFactory.decodeResource(IKanApplication.appContext.getResources(), R.drawable.ic_default_web_app);
		return webAppDefaultIconBitmap;
	}
}
