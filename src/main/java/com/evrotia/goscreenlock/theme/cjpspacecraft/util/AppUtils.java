/*
 * Static helpers that hand a URI to whatever activity handles ACTION_VIEW and ask PackageManager
 * whether a package is installed; gotoBrowser goes through gotoMarket and drops its result.
 */
package com.evrotia.goscreenlock.theme.cjpspacecraft.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * 打开市场、浏览器及查询已安装应用
 */
public class AppUtils {

	/**
	 * @return 是否有应用打开了该地址
	 */
	public static boolean gotoMarket(Context context, String uri) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			return true;
		} catch (ActivityNotFoundException e) {
			// False means only that no activity resolved the intent; any other exception from
			// startActivity reaches the caller.
			return false;
		}
	}

	/** 用浏览器打开网页, 与市场地址一样以ACTION_VIEW打开 */
	public static void gotoBrowser(Context context, String url) {
		gotoMarket(context, url);
	}

	public static boolean isAppExist(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
