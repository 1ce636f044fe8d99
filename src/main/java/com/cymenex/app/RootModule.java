package com.cymenex.app;

/**
 * The application's root module: the objects that the injector hands out app-wide. The app holds none yet.
 */
public class RootModule {
}
