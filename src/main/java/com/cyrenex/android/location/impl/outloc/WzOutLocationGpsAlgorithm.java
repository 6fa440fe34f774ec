/*
 * Adapts the platform LocationManager GPS provider to the out-location interface: start()
 * registers this object for GPS updates, stop() removes it, and each fix or status change is
 * passed to the callback set beforehand.
 */
package com.cyrenex.android.location.impl.outloc;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.alibaba.pop.client.service.sdk.core.Track;
import com.cyrenex.android.location.api.outloc.WzOutLocation;

public class WzOutLocationGpsAlgorithm implements LocationListener,WzOutLocationAlgorithm {

    private static final String LOG_TAG = "WzOutLocationGps";

    private Context context;
    private LocationManager locationManager;
    private WzOutLocationChangedCallback locationCallback;

    public WzOutLocationGpsAlgorithm(Context context){
        this.context = context.getApplicationContext();
        initLocationManager();
    }

    private void initLocationManager(){
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void setLocationChangedCallback(WzOutLocationChangedCallback callback){
        locationCallback = callback;
    }

    @Override
    public void start(Track track) {
        // A minimum interval of 1 ms and distance of 0 m ask for every fix the provider delivers;
        // without location permission the platform throws a SecurityException here.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0, this);
    }

    @Override
    public void stop() {
        locationManager.removeUpdates(this);
    }

    public void onLocationChanged(Location location) {
        // Fixes arriving while no callback is set are dropped.
        if(null != locationCallback) {
            // Truncates the fix time to whole seconds, e.g. 1234567 ms becomes 1234000 ms, on the
            // platform's Location object before it is wrapped.
            location.setTime( (location.getTime()/1000)*1000 );
            locationCallback.onLocationChanged(new WzOutLocation(location));
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        if(null != locationCallback) {
            locationCallback.onStatusChanged(status);
        }
    }

    public void onProviderEnabled(String provider) {

    }

    public void onProviderDisabled(String provider) {

    }
}
