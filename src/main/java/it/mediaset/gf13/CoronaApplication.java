/*
 * Stores the application context in a static field when the process starts; getAppContext returns
 * null until onCreate has run.
 */
package it.mediaset.gf13;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application class. It keeps the application context for code that has no other
 * context at hand, such as the plug-in's LuaLoader.
 */
public class CoronaApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getAppContext() {
		return context;
	}
}
