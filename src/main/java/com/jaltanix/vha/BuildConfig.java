package com.jaltanix.vha;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
