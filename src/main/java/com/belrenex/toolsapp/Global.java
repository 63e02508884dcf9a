/*
 * The application object. It keeps a static reference to itself for getInstance and builds a
 * single Volley RequestQueue on the first addToRequestQueue. Every request is tagged before it is
 * queued.
 */
package com.belrenex.toolsapp;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: tells whether a network is up and holds the one Volley queue the activities
 * send their requests through.
 */
public class Global extends Application {

    private static Global instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // The reference is set only here, so getInstance returns null until the application has
        // been created.
        instance = this;
    }

    public static Global getInstance() {
        return instance;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network gives null and so false; a network that exists but is not connected is
        // also false.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        if (requestQueue == null) {
            // Built on first use from the application context, so the queue is not tied to any
            // activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }
}
