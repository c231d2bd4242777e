/*
 * Decides whether a remote version counts as newer than a local one. Versions are compared either
 * as dotted names, part by part, or as plain integer codes.
 */
package cn.com.garsator.utils;

import java.io.Serializable;

public class ComparisonAppVersionUtils implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * appVersionNew:远程appVersionName appVersionOld:本地appVersionName
	 * 
	 * @param appVersionNameNew
	 *            远程appVersionName
	 * @param appVersionNameOld
	 *            本地appVersionName
	 * @return
	 */
	public static boolean comparisonAppVersionName(String appVersionNameNew, String appVersionNameOld) {
		// "3" means the remote is newer, "4" that it is not, and "1" that every part of a shorter
		// local name equals the remote's. Only "4" makes the method return false, and equal names
		// end as "4", so "1.0" against "1.0" gives false. Non-numeric parts throw
		// NumberFormatException.
		String flag = "0";
		String[] numS = appVersionNameOld.split("\\.");
		// 1.0.2
		String[] numS2 = appVersionNameNew.split("\\.");
		int nums11 = numS.length;
		int nums22 = numS2.length;
		outer:
		for (int i = 0; i < numS.length; i++) {
			// Only i == j does any work, so each position of the shorter name is compared once. A
			// longer local name's extra parts are never read, so local "3.1.8" against remote
			// "3.1" gives false.
			for (int j = 0; j < numS2.length; j++) {
				if (nums11 == nums22 && i == j) {
					if (Integer.parseInt(numS[i]) < Integer.parseInt(numS2[j])) {
						flag = "3";
						break outer;
					} else {
						flag = "4";
						if (Integer.parseInt(numS[i]) > Integer.parseInt(numS2[j])) {
							break outer;
						}
					}
					// 拼接到last，按照正常逻辑，3.1.8是比3.1要高的，这里需要处理该逻辑
				} else if (nums11 > nums22 && i == j) {
					if (Integer.parseInt(numS[i]) < Integer.parseInt(numS2[j])) {
						flag = "3";
						break outer;
					} else {
						flag = "4";
						if (Integer.parseInt(numS[i]) > Integer.parseInt(numS2[j])) {
							break outer;
						}
					}
				} else if (nums11 < nums22 && i == j) {
					if (Integer.parseInt(numS[i]) < Integer.parseInt(numS2[j])) {
						flag = "3";
						break outer;
					} else if (Integer.parseInt(numS[i]) > Integer.parseInt(numS2[j])) {
						flag = "4";
						break outer;
					} else {
						flag = "1";
					}
				}
			}
		}
		int versionLength = 3;
		int versionLengthFinal = 4;
		String identity = "1";
		String identityFinal = "4";

		// A local name that is a prefix of the remote counts as older only when the remote has
		// three or four parts. Local "1.0" against "1.0.1" gives true, but "1" against "1.0" gives
		// false.
		if (nums11 < nums22) {
			if (identity.equals(flag)) {
				if (nums22 == versionLength) {
					//1.0.1 版本比 1.0 版本要新
					if (Integer.parseInt(numS[nums11 - 1]) == Integer.parseInt(numS2[nums11 - 1])) {
						flag = "3";
					} else {
						flag = "4";
					}
				} else if(nums22 == versionLengthFinal){
					//1.2.3.1 版本比 1.2.3 版本要新
					if (Integer.parseInt(numS[nums11 - 1]) == Integer.parseInt(numS2[nums11 - 1])) {
						flag = "3";
					} else {
						flag = "4";
					}
				} else {
					flag = "4";
				}
			}
		}
		if (identityFinal.equals(flag)) {
			return false;
		}
		return true;
	}
	
	public static boolean comparisonAppVersion(String appVersionNew, String appVersionOld) {
		// Unlike the name comparison, equal codes return true here; only a smaller remote code
		// returns false.
		if (Integer.parseInt(appVersionNew) < Integer.parseInt(appVersionOld)) {
			return false;
		}
		return true;
	}
}
