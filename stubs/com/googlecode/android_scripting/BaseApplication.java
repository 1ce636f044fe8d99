// Stand-in for SL4A's com.googlecode.android_scripting.BaseApplication (not served by any registry): the
// Application class the app's own CymenexApplication extends.
package com.googlecode.android_scripting;

import android.app.Application;

public class BaseApplication extends Application {
}
