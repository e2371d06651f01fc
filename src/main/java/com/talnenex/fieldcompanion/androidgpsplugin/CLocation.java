/*
 * Reads the phone's or tablet's own GPS for Unity. It registers itself with LocationManager as a
 * location listener and as an NMEA listener on the GPS provider, and forwards each NMEA sentence
 * to CDataReader.ReadDataFromStrings; the location callbacks are left empty. The manager and the
 * isRunning flag are static, so starting or stopping a second time does nothing, and each method
 * fetches the manager again if it is null. Registration happens on the UI thread, and isRunning
 * becomes true only after it succeeds there.
 */
package com.talnenex.fieldcompanion.androidgpsplugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

/**
 * Class to receive cellphone / tablet GPS Data
 */

public class CLocation implements LocationListener, GpsStatus.NmeaListener {

    public static CLocation instance;
    private static boolean isRunning;

    private static LocationManager mLocationManager;

    public CLocation() {
        instance = this;
        mLocationManager = (LocationManager)UnityPlayer.currentActivity.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Reports only whether the GPS provider is enabled, not whether the listener is running.
     */
    public boolean IsProviderEnabled()
    {
        if (mLocationManager == null)
            mLocationManager = (LocationManager)UnityPlayer.currentActivity.getApplication().getSystemService(Context.LOCATION_SERVICE);
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @SuppressLint("MissingPermission")
    public void StartLocationListener() {
        if (isRunning) return;

        if (mLocationManager == null)
            mLocationManager = (LocationManager)UnityPlayer.currentActivity.getApplication().getSystemService(Context.LOCATION_SERVICE);

        // Runtime permissions apply from API 23, and the call stops only when both coarse and fine
        // location are denied; either one alone lets it continue.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String error = "CANT_START_INTERNAL_GPS.LOCATION_PERMISSION_DENIED";
                UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbError, error);
                return;
            }
        }

        // Location updates are requested with the Looper of the UI thread
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A minimum of 1000 ms between updates and 0 metres of distance, so updates
                    // are not filtered by movement.
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, instance, Looper.myLooper());
                    // The NMEA listener is what supplies data to Unity; the location updates
                    // registered above are ignored.
                    mLocationManager.addNmeaListener(instance);
                    isRunning = true;
                } catch (SecurityException ex) {
                    isRunning = false;
                    String error = "CANT_START_INTERNAL_GPS.";
                    error += ex.getMessage();
                    UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbError, error);
                }
            }
        });
    }

    public void StopLocationListener() {
        if (!isRunning)
        	return;

        if (mLocationManager == null)
            mLocationManager = (LocationManager)UnityPlayer.currentActivity.getApplication().getSystemService(Context.LOCATION_SERVICE);

        try {
            // Both registrations are removed, and isRunning is cleared only when neither call
            // throws.
            mLocationManager.removeUpdates(instance);
            mLocationManager.removeNmeaListener(instance);
            isRunning = false;
        } catch (SecurityException sex) {
            // The exception text is appended directly, with no separator after the prefix.
            String error = "CANT_STOP_INTERNAL_GPS_LISTENER";
            error += sex.getMessage();
            UnityPlayer.UnitySendMessage(MainManager.GameObjectCb, MainManager.CbError, error);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // We dont use this event
    }

    @Override
    public void onProviderDisabled(String provider) {
        // We dont use this event
    }

    @Override
    public void onProviderEnabled(String provider) {
        // We dont use this event
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // We dont use this event
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        CDataReader.ReadDataFromStrings(nmea);
    }


}
