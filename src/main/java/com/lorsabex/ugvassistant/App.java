/*
 * Sets up process-wide state for the app. The OpenCV and ugvlib native libraries load when the
 * class is first loaded. onCreate then publishes the Application instance and a main-thread
 * Handler through static fields. The static accessors read those fields and throw
 * IllegalStateException if called before onCreate has run, while Companion holds the initialized
 * and debug flags.
 */
package com.lorsabex.ugvassistant;

import androidx.multidex.MultiDexApplication;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.getkeepsafe.relinker.ReLinker;

import org.opencv.android.OpenCVLoader;

/**
 * Initializes the application global states and libraries.
 */
public final class App extends MultiDexApplication {
    static {
        // Initialize/Load OpenCV and the native library
        OpenCVLoader.init();
        // Runs once when the class loads, before onCreate, so native methods are ready for any
        // later code.
        System.loadLibrary("ugvlib");
    }

    @SuppressLint("StaticFieldLeak")
    public static Application application;
    @SuppressLint("StaticFieldLeak")
    public static Handler handler;

    /**
     * Volatile, so a value set on one thread is seen by readers on other threads; debug has no
     * such guarantee.
     */
    public static volatile boolean initialized;
    public static boolean debug;

    public static Context getContext() {
        return Companion.getAppContext();
    }

    public static Handler getHandler() {
        if (handler == null)
            throw new IllegalStateException();
        return handler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        handler = new Handler(Looper.getMainLooper());

        try {
            // A failure here is only printed, so startup continues even if this library cannot be
            // loaded.
            ReLinker.force().loadLibrary(this, "opencv_java3");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final class Companion {

        public static void setInitialized(boolean init) {
            initialized = init;
        }

        public static boolean isInitialized() {
            return initialized;
        }

        public static boolean isDebug() {
            return debug;
        }

        public static void setDebug(boolean dbg) {
            debug = dbg;
        }

        public static Context getAppContext() {
            if (application == null)
                throw new IllegalStateException();
            return application.getApplicationContext();
        }
    }
}
