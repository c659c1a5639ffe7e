/*
 * Keeps a static reference to the application object, set in its constructor and returned by
 * getInstance. It is null until that constructor runs.
 */
package com.xyz.iconv;

import android.app.Application;
import android.util.Log;

public class App extends Application {
 
    private static App instance;
 
    public static App getInstance() {
        return instance;
    }
 
    public App() {
    	Log.i("App", "App ctor");
        this.instance = this;
    }
}
