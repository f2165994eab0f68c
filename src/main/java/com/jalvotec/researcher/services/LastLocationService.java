/*
 * Obtains a recent device location and its street address and keeps them in static fields. Other
 * code reads those fields through the static getters without binding to the service. requestUpdate
 * starts the service; onCreate then reuses a GPS fix younger than two minutes, or else registers
 * the listener with every enabled provider. The listener keeps the first non-null fix, unregisters
 * itself, reverse-geocodes the fix in a background task and stops the service when that finishes.
 * getLocationJSONObject turns a location and an address into a JSON object for callers.
 */
package com.jalvotec.researcher.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LastLocationService extends Service {

    private static final Logger log = Logger.getLogger(LastLocationService.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    /**
     * This is 120000 ms. With the clock at T, a GPS fix taken at T minus 90000 is reused, while
     * one taken at T minus 150000 leads to fresh update requests.
     */
    private static final long LAST_LOCATION_VALID_FOR_MS = 1000 * 60 * 2; // 2 minutes

    private static Location lastKnownLocation = null;
    private static Address lastKnownAddress = null;

    private LocationManager locationManager;
    /**
     * One listener instance is registered with every provider, so the first fix from any of them
     * is the one kept.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (location != null) {
                log.d("got location: " + location.getProvider() + ": " + location.getLatitude() + ", " + location.getLongitude() + ", " + location.getAltitude() + ", " + location.getAccuracy());
                lastKnownLocation = location;
                // Removing this listener stops updates from all providers at once, so later fixes
                // do not start more geocoding tasks.
                locationManager.removeUpdates(this);

                SimpleAsyncTask.execute(new SimpleAsyncTask<Object>() {
                    @Override
                    protected Object doInBackground(Void[] params) {

                        Geocoder geo = new Geocoder(LastLocationService.this.getApplicationContext(), Locale.getDefault());
                        try {
                            // Geocoding can block on the network, so it runs in doInBackground. At
                            // most one result is asked for, and only that first entry is used.
                            final List<Address> addresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                            if (addresses != null && addresses.size() != 0) {
                                lastKnownAddress = addresses.get(0);
                                log.d("address: " + String.valueOf(getLastKnownAddress()));
                            } else {
                                log.d("no address is response");
                                lastKnownLocation = null;
                            }
                        } catch (IOException e) {
                            log.d("get address in background failed", e);
                            // the address of an earlier fix no longer stands beside this location
                            lastKnownAddress = null;
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // Stopping here, after the geocoding attempt, ends the service; onDestroy
                        // then calls removeUpdates again.
                        stopSelf();
                    }
                });
            } else {
                log.d("got location null");
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        log.d("destroy");
        // This unregisters the listener in case the service stops before any fix has arrived.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        log.d("created");

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Without fine or coarse permission no updates are requested at all. locationManager is
        // assigned before this check so onDestroy can still use it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        boolean shouldAskForNewLocation = true;

        //try to get last location
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // Only the GPS provider's cached fix is considered, and only if its time is within
        // LAST_LOCATION_VALID_FOR_MS of now.
        if (location != null && location.getTime() > Calendar.getInstance().getTimeInMillis() - LAST_LOCATION_VALID_FOR_MS) {
                log.d("last known location invalid");
                lastKnownLocation = location;
                shouldAskForNewLocation = false;
            }


        if (shouldAskForNewLocation) {
            List<String> providerList = locationManager.getProviders(true);
            for (String p : providerList) {
                log.d("request updated from provider: " + p);
                // Zero minimum time and distance ask each provider for its next fix as soon as it
                // has one.
                locationManager.requestLocationUpdates(p, 0, 0, locationListener);
            }
        }
    }

    public static Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    /**
     * Either argument may be null, and putOpt leaves out null values. If neither adds a key, the
     * method returns null rather than an empty object.
     */
    public static JSONObject getLocationJSONObject(Address address, Location location) throws JSONException {
        final JSONObject jsonObject = new JSONObject();

        if (location != null) {
            jsonObject.putOpt("longitude", location.getLongitude());
            jsonObject.putOpt("latitude", location.getLatitude());
        }

        if (address != null) {
            jsonObject.putOpt("locality", address.getLocality());
            jsonObject.putOpt("country", address.getCountryName());
            jsonObject.putOpt("admin_area", address.getAdminArea());
            jsonObject.putOpt("address_line", address.getSubThoroughfare() + " " + address.getThoroughfare());
        }

        return jsonObject.length() == 0 ? null : jsonObject;
    }

    public static Address getLastKnownAddress() {
        return lastKnownAddress;
    }

    /**
     * Each call starts the service. If it is already running, onCreate is not run again, so no new
     * lookup begins until it has stopped.
     */
    public static void requestUpdate(Context context) {
        log.d("request update");

        Intent intent = new Intent(context, LastLocationService.class);
        context.startService(intent);
    }

    public static void stop(Context context) {
        log.d("stop");

        Intent intent = new Intent(context, LastLocationService.class);
        context.stopService(intent);
    }
}
