/*
 * An Application subclass. In onCreate it stores the application context, package name, internal
 * and external files directories, and itself in static fields for global access. It then sets up
 * injection from a RootModule and initializes the HTTP client. Every static getter returns null
 * until onCreate has run. The extra constructors attach either a given context or an
 * instrumentation's target context as the base context.
 */
package com.cymenex.app;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cymenex.AWHTTPClient;
import com.cymenex.background.CymenexService;
import com.github.kevinsawicki.http.HttpRequest;
import com.googlecode.android_scripting.BaseApplication;

import java.io.File;

public class CymenexApplication extends BaseApplication
{

    private static Context context = null;
    private static String thePackageName = null;
    private static String theFilesDir = null;
    private static File filesDir = null;
    private static File extFilesDir = null;
    private static CymenexApplication instance;
	
    public static Context getAppContext() {
        return context;
    }
    
    public static String getThePackageName() {
    	return thePackageName;
    }
    
    public static String getTheFilesDir() {
    	return theFilesDir;
    }
    
    public static File getFilesDirFile() {
    	return filesDir;
    }
    
    public static File getExtFilesDir() {
    	return extFilesDir;
    }
    
    public CymenexApplication() {
    	// Disable HTTP keep-alive on API level 8 and earlier.
		if(Build.VERSION.SDK_INT <= 8)
			HttpRequest.keepAlive(false);
	}
	public CymenexApplication(Context context) {
		this();
		attachBaseContext(context);
	}
	public CymenexApplication(Instrumentation instrumentation) {
		this();
		attachBaseContext(instrumentation.getTargetContext());
	}
    
    @Override
    public void onCreate() {
        CymenexApplication.context = getApplicationContext();
        CymenexApplication.theFilesDir = this.getFilesDir().getAbsolutePath();
        CymenexApplication.filesDir = this.getFilesDir();
        CymenexApplication.thePackageName = this.getPackageName();
        // Android returns null here when shared storage is unavailable, so getExtFilesDir can
        // return null.
        CymenexApplication.extFilesDir = this.getExternalFilesDir(null);

        instance = this;

        // The instance field is set before injection setup, so getInstance is already non-null
        // while the root module is initialized.
        Injector.init(getRootModule(), this);


        AWHTTPClient.initialize(getApplicationContext());
    }
    
	private Object getRootModule()
	{
		return new RootModule();
	}

    /**
     * Relies on the context cached in onCreate; if called earlier, getAppContext returns null.
     */
    public static void stopEverything() {
        CymenexApplication.getAppContext().stopService(new Intent(CymenexApplication.getAppContext(), CymenexService.class));
    }

    public static CymenexApplication getInstance()
    {
        return instance;
    }
}
