package com.welterex.stubs;

import android.app.Application;

/** The host app under Robolectric: like a Cordova app's manifest, it gives the app a label. */
public class HostApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        getApplicationInfo().nonLocalizedLabel = "TruckXBLE Host";
    }
}
