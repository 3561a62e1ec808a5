package com.mivorio.dev674080.app1023586;

import android.content.Context;

/**
 * The station (app) name that share texts name.
 */
final class AppInfo {

    private AppInfo() {
    }

    /** The id of the station this app is. */
    static int getDefaultStationId(Context context) {
        return R.string.app_name;
    }

    static String getStationName(Context context, int stationId) {
        return context.getString(stationId);
    }
}
