package com.cymenex.app;

import android.app.Application;

/**
 * Holds the application's module graph, set once when the application is created.
 */
public class Injector {
	private static Object module;
	private static Application application;

	public static void init(Object rootModule, Application app) {
		module = rootModule;
		application = app;
	}
}
