/*
 * Wraps the Android LocationManager's GPS provider and caches what its two listeners report.
 * StatusListener, registered in the constructor, keeps the latest satellite list and counts.
 * LocationHandler, registered by startGps, copies each new fix into plain fields that the getters
 * return. Until the first callback, those fields keep their defaults: zero or null. setGpsEnabled
 * switches the provider either by writing Settings.Secure directly or through PowerControl,
 * depending on DeviceModel.canWriteSecureSettings. stopGps removes only the location listener.
 */
package com.landicorp.com.gps;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;

import com.landicorp.com.device.PowerControl;
import com.landicorp.com.device.DeviceModel;
import com.landicorp.com.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class GpsTracker {
    private static final String TAG = "landi_tag_andcomlib_gps";
    /**
     * Updates are requested at most once per 1000 ms. A minimum distance of 0 means movement never
     * holds an update back.
     */
    private static final int MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 0;

    LocationManager locationManager = null;
    /**
     * Replaced on every status event by a fresh GpsStatus from the manager.
     */
    private GpsStatus gpsStatus;
    /**
     * Both counts are recomputed from scratch on each satellite-status event.
     */
    int satelliteCount = 0;
    int usedSatelliteCount = 0;

    /**
     * Null until the first GPS_EVENT_SATELLITE_STATUS; after that, it is the list from the most
     * recent such event.
     */
    Iterable<GpsSatellite> satellites = null;
    StatusListener statusListener;
    LocationHandler locationHandler;

    /**
     * These fix fields are all overwritten together in onLocationChanged and stay at zero before
     * the first fix.
     */
    double latitude;
    double longitude;
    double altitude;
    long time;
    float speed;
    float elapsedRealtimeNanos;
    float bearing;
    float accuracy;

    Context context;

    public GpsTracker(Context context) {
        statusListener = new StatusListener();
        locationHandler = new LocationHandler();

        this.context = context;

        this.locationManager = (LocationManager) this.context
                .getSystemService(Context.LOCATION_SERVICE);
        // Satellite status can be cached from construction on, but the fix fields are filled only
        // after startGps has requested location updates.
        this.locationManager.addGpsStatusListener(statusListener);
    }

    public long getTime() {
        return time;
    }

    public float getSpeed() {
        return speed;
    }

    public float getElapsedRealtimeNanos() {
        return elapsedRealtimeNanos;
    }

    public float getBearing() {
        return bearing;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public Iterable<GpsSatellite> getSatellites() {
        return satellites;
    }

    public float getSnr(GpsSatellite satellite) {
        return satellite.getSnr();
    }

    /**
     * GpsSatellite.getPrn returns an int, which is widened to float here.
     */
    public float getPrn(GpsSatellite satellite) {
        return satellite.getPrn();
    }

    public int getSatelliteCount() {
        return satelliteCount;
    }

    public int getUsedSatelliteCount() {
        return usedSatelliteCount;
    }

    /**
     * Reads the secure location-provider setting for GPS, not whether a fix is available.
     */
    public boolean isGpsEnabled() {
        return Settings.Secure.isLocationProviderEnabled(
                this.context.getContentResolver(),
                LocationManager.GPS_PROVIDER);
    }

    /**
     * Acts only when the current state differs from the requested one. It writes the setting
     * itself when the device allows secure-settings writes, and otherwise hands the change to
     * PowerControl.
     */
    public void setGpsEnabled(boolean enable) {
        if (isGpsEnabled() != enable) {
            if (DeviceModel.canWriteSecureSettings()) {
                applyGpsState(enable);
            } else {
                PowerControl.getInstance().setGpsEnabled(enable);
            }
        }
    }

    private void applyGpsState(boolean enable) {
        // The state is checked again so that the debug log and the settings write happen only for
        // a real change.
        if (isGpsEnabled() == enable) {
            // Already the state.
            return;
        } else {
            Logger.debug(TAG, enable ? "set Gps open" : "set Gps close");
            Settings.Secure.setLocationProviderEnabled(
                    this.context.getContentResolver(),
                    LocationManager.GPS_PROVIDER, enable);
        }
    }

    public void startGps() {
        this.locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M,
                locationHandler);
        this.locationManager.addGpsStatusListener(statusListener);
    }

    public void stopGps() {
        Logger.debug(TAG, "stopGps");
        // The status listener stays registered, so satellite counts may still update after this
        // call.
        this.locationManager.removeUpdates(locationHandler);
    }

    class StatusListener implements GpsStatus.Listener {
        @Override
        public void onGpsStatusChanged(int event) {
            // Passing null makes the manager allocate a new GpsStatus object for each event
            // instead of refilling an existing one.
            gpsStatus = locationManager.getGpsStatus(null);
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    Logger.debug(TAG, "GPS status: GPS_EVENT_FIRST_FIX");
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    Logger.debug(TAG, "GPS status: GPS_EVENT_SATELLITE_STATUS");
                    // GpsCommandHandler.readSatellites later iterates this same Iterable, so its
                    // contents are whatever this event delivered.
                    satellites = gpsStatus.getSatellites();
                    Iterator<GpsSatellite> iter = satellites.iterator();
                    // The counts are reset before the loop, so they describe only the current
                    // event and do not add up across events.
                    usedSatelliteCount = 0;
                    satelliteCount = 0;
                    while (iter.hasNext()) {
                        GpsSatellite gpsSatellite = (GpsSatellite) iter.next();
                        if (gpsSatellite.usedInFix()) {
                            usedSatelliteCount++;
                        }
                        satelliteCount++;
                        double azimuth = gpsSatellite.getAzimuth();
                        double elevation = gpsSatellite.getElevation();
                        int getPrn = gpsSatellite.getPrn();
                        float getSnr = gpsSatellite.getSnr();
                        Logger.debug(TAG, "###getPrn" + getPrn + ";getSnr:" + getSnr
                                + "######");
                    }
                    // No satellite used in the fix is logged as loss of signal, even when
                    // satellites are still visible.
                    if (usedSatelliteCount == 0) {
                        Logger.debug(TAG, "失去信号");
                    }
                    Logger.debug(TAG, "卫星数：" + satelliteCount + " 已连接卫星数："
                            + usedSatelliteCount);
                    break;
                case GpsStatus.GPS_EVENT_STARTED:
                    Logger.debug(TAG, "GPS status: GPS_EVENT_STARTED");
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    Logger.debug(TAG, "GPS status: GPS_EVENT_STOPPED");
                    break;
            }
        }
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    class LocationHandler implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            Logger.info(TAG,
                    "gps provider onLocationChanged Longitude:"
                            + location.getLongitude());
            Logger.info(TAG,
                    "gps provider onLocationChanged Latitude:"
                            + location.getLatitude());

            // Every cached fix field is copied from the same Location, so the getters reflect a
            // single fix.
            accuracy = location.getAccuracy();
            altitude = location.getAltitude();
            bearing = location.getBearing();
            elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            speed = location.getSpeed();
            // Location time is UTC milliseconds since the epoch; GpsCommandHandler converts it to
            // local date and time.
            time = location.getTime();

            Logger.debug(TAG, "精度:" + accuracy + ";高度:" + altitude);
            Logger.debug(TAG, "方向:" + bearing + ";###:" + elapsedRealtimeNanos);
            Logger.debug(TAG, "纬度:" + latitude + "经度:" + longitude);
            Logger.debug(TAG, "速度:" + speed + "时间戳:" + formatTime(time));
        }

        @Override
        public void onProviderDisabled(String provider) {
            Logger.info(TAG, "onProviderDisabled provider:" + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.info(TAG, "onProviderEnabled provider:" + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.info(
                    TAG,
                    "onStatusChanged provider:" + provider + "status:"
                            + String.valueOf(status));
            // Only these three provider states are logged; any other value passes through
            // silently.
            switch (status) {
                case LocationProvider.AVAILABLE:
                    Logger.debug(TAG, "当前GPS状态为可见状态");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    Logger.debug(TAG, "当前GPS状态为服务区外状态");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Logger.debug(TAG, "当前GPS状态为暂停服务状态");
                    break;
            }
        }

        /**
         * Logs the date parts and returns an empty string for every input, so the timestamp log
         * line in onLocationChanged ends with nothing after its label.
         */
        public String formatTime(long time) {
            SimpleDateFormat yearsdf = new SimpleDateFormat("yyyy");
            SimpleDateFormat monthsdf = new SimpleDateFormat("MM");
            SimpleDateFormat daysdf = new SimpleDateFormat("dd");
            SimpleDateFormat hourssdf = new SimpleDateFormat("HH");
            SimpleDateFormat minutessdf = new SimpleDateFormat("mm");
            SimpleDateFormat secondssdf = new SimpleDateFormat("ss");

            Date date = new Date(time);
            Logger.debug(TAG,
                    "++++++++++++++++" + yearsdf.format(date) + ":"
                            + monthsdf.format(date) + ":" + daysdf.format(date)
                            + ":" + hourssdf.format(date) + ":"
                            + minutessdf.format(date) + ":"
                            + secondssdf.format(date));

            // These are the raw deprecated getters: the year is offset by 1900, the month is
            // zero-based, and getDay is the day of the week with Sunday as 0, not the day of the
            // month.
            Logger.debug(TAG, "getYear:" + date.getYear());
            Logger.debug(TAG, "getMonth:" + date.getMonth());
            Logger.debug(TAG, "getDay:" + date.getDay());
            Logger.debug(TAG, "getHours:" + date.getHours());
            Logger.debug(TAG, "getMinutes:" + date.getMinutes());
            Logger.debug(TAG, "getSeconds:" + date.getSeconds());
            return "";
        }
    }

}
