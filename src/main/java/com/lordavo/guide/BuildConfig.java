package com.lordavo.guide;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
