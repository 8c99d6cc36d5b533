/*
 * Stand-in for the AMap location SDK's entry (com.amap.api.location.LocationManagerProxy). The real
 * SDK locates by network and GPS on its own servers; this stand-in takes Android's LocationManager
 * last known location from the asked providers ("lbs" is the network provider, GPS is added when
 * enabled), names the place with Android's Geocoder off the main thread, and hands the fix to the
 * listener on the main thread, or a fix carrying an error code when there is no location.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationManagerProxy {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new ArrayList<AMapLocationListener>();
    private boolean gpsEnable = true;

    private LocationManagerProxy(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public void setGpsEnable(boolean enable) {
        gpsEnable = enable;
    }

    /** One fix for each request; the timing arguments are not used. */
    public void requestLocationData(final String provider, long minTime, float minDistance,
            final AMapLocationListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final AMapLocation fix = locate(provider);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            if (!listeners.remove(listener)) {
                                return;
                            }
                        }
                        listener.onLocationChanged(fix);
                    }
                });
            }
        }, "LocationManagerProxy");
        worker.setDaemon(true);
        worker.start();
    }

    public void removeUpdates(AMapLocationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void destroy() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    private AMapLocation locate(String provider) {
        List<String> providers = new ArrayList<String>();
        providers.add("lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider);
        if (gpsEnable && !providers.contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String name : providers) {
            Location last;
            try {
                last = manager == null ? null : manager.getLastKnownLocation(name);
            } catch (SecurityException e) {
                return new AMapLocation(provider, AMapLocException.ERROR_NO_PERMISSION, e.getMessage());
            } catch (IllegalArgumentException e) {
                continue; // a provider this device does not have
            }
            if (last != null && (best == null || last.getTime() > best.getTime())) {
                best = last;
            }
        }
        if (best == null) {
            return new AMapLocation(provider, AMapLocException.ERROR_NO_FIX, "no last known location");
        }
        return new AMapLocation(best, placeOf(best));
    }

    private Address placeOf(Location location) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> found = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (Exception e) {
            Log.w("LocationManagerProxy", "no place name", e);
            return null;
        }
    }
}
