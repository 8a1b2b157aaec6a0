package com.evvidor.melonclient;

public final class BuildConfig {

	public static final boolean DEBUG = false;

}
