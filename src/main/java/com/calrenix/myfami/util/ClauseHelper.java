package com.calrenix.myfami.util;

import java.util.HashSet;
import java.util.Set;

/**
 * The app ids whose clause the user has accepted in this run; setPassAppIds takes them joined
 * by commas.
 */
public class ClauseHelper {

	private static final Set<String> passAppIds = new HashSet<String>();

	public static boolean checkPass(String appId) {
		return passAppIds.contains(appId);
	}

	public static void addPass(String appId) {
		passAppIds.add(appId);
	}

	public static void setPassAppIds(String joined) {
		passAppIds.clear();
		if (joined != null) {
			for (String id : joined.split(",")) {
				if (id.trim().length() > 0)
					passAppIds.add(id.trim());
			}
		}
	}
}
