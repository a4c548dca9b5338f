/*
 * Filters requested permissions down to those not yet granted. The application context is kept, so
 * no activity is held.
 */
package com.obtatra.kuaiyao.tool;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限检测
 */
public class PermissionsChecker {
	private final Context mContext;

	public PermissionsChecker(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * 返回还未授予的权限
	 */
	public String[] judgePermissions(String... permissions) {
		List<String> lacks = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
				lacks.add(permission);
			}
		}
		// An empty array means every requested permission is already granted.
		return lacks.toArray(new String[lacks.size()]);
	}
}
