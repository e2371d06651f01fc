package com.talnenex.fieldcompanion.androidgpsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;

public class LocationTest extends PluginTest {

  @Test
  public void phoneGpsSendsNmeaLinesToUnity() throws Exception {
    LocationManager locationManager = activity.getSystemService(LocationManager.class);
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    assertTrue(MainManager.InitLocationManager());
    MainManager.AskPermissionEnableLocation();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

    MainManager.StartLocationManagerListener();
    idle();
    assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().contains(CLocation.instance));
    CLocation.instance.onNmeaReceived(0, "$GPGGA,1\r\n$GPGSV,2\r\n");
    waitFor("OnData", "$GPGGA,1");
    waitFor("OnData", "$GPGSV,2");

    MainManager.StopLocationManagerListener();
    assertFalse(shadowOf(locationManager).getRequestLocationUpdateListeners().contains(CLocation.instance));
  }

  @Test
  public void withoutLocationPermissionTheGpsDoesNotStart() throws Exception {
    MainManager.StartLocationManagerListener();
    idle();
    waitFor("OnError", "CANT_START_INTERNAL_GPS.LOCATION_PERMISSION_DENIED");
    assertTrue(shadowOf(activity.getSystemService(LocationManager.class)).getRequestLocationUpdateListeners().isEmpty());
  }
}
