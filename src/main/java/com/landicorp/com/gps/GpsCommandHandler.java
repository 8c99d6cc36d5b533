/*
 * Turns numeric command codes into actions on a GpsTracker and returns a one-byte style status
 * code. dispatch runs the restart, enable, disable and satellite-query helpers for their side
 * effects, answers listed unsupported codes with 0x8B and any unlisted code with 0x01. The tracker
 * is created once in the constructor and keeps the last fix and satellite list, which
 * readSatellites reads back and converts into degree-minute-second, time-of-day and date values.
 */
package com.landicorp.com.gps;

import android.content.Context;
import android.location.GpsSatellite;

import java.util.Date;
import java.util.Iterator;

public class GpsCommandHandler {
    public static final int CMD_START = 0x01;
    public static final int CMD_UNSUPPORTED_02 = 0x02;// 不支持此指令
    public static final int CMD_UNSUPPORTED_03 = 0x03;// 不支持此指令
    public static final int CMD_SATELLITES = 0x07;// 查询GPS卫星信息
    public static final int CMD_ENABLE_GPS = 0x08;
    public static final int CMD_DISABLE_GPS = 0x09;
    public static final int CMD_UNSUPPORTED_0A = 0x0A;// 不支持此指令
    public static final int CMD_UNSUPPORTED_0B = 0x0B;// 不支持此指令
    public static final int CMD_UNSUPPORTED_20 = 0x20;// 不支持此指令

    public static final int RESULT_ZERO = 0x00;
    public static final int RESULT_ONE = 0x01;
    public static final int RESULT_UNSUPPORTED = 0x8B;

    Context context;
    GpsTracker gpsTracker;

    public GpsCommandHandler(Context context) {
        this.context = context;
        this.gpsTracker = new GpsTracker(this.context);
    }

    /**
     * result starts as RESULT_ZERO and the handled cases never change it, so the helpers' own
     * return values are not passed on. For example, dispatch(0x08, x) turns GPS on and returns
     * 0x00, dispatch(0x0A, x) returns 0x8B, and dispatch(0x05, x) falls to default and returns
     * 0x01.
     */
    public int dispatch(int command, Object data) {

        int result = RESULT_ZERO;

        switch (command) {
            case CMD_START:
                restartGps();
                break;
            case CMD_UNSUPPORTED_02:
                result = RESULT_UNSUPPORTED;
                break;
            case CMD_UNSUPPORTED_03:
                result = RESULT_UNSUPPORTED;
                break;
            case CMD_SATELLITES:
                readSatellites();
                break;
            case CMD_ENABLE_GPS:
                enableGps();
                break;
            case CMD_DISABLE_GPS:
                disableGps();
                break;
            case CMD_UNSUPPORTED_0A:
                result = RESULT_UNSUPPORTED;
                break;
            case CMD_UNSUPPORTED_0B:
                result = RESULT_UNSUPPORTED;
                break;
            case CMD_UNSUPPORTED_20:
                result = RESULT_UNSUPPORTED;
                break;
            default:
                // Unknown commands.
                result = RESULT_ONE;
                break;
        }

        return result;
    }

    // 重启GPS
    private boolean restartGps() {
        // Disable runs before enable, so the last request leaves GPS on; then the tracker asks for
        // location updates.
        disableGps();// 关闭GPS
        enableGps();// 打开GPS
        this.gpsTracker.startGps();
        return true;
    }

    /**
     * GpsTracker.setGpsEnabled does nothing when the provider is already in the requested state,
     * so repeated calls are harmless.
     */
    private boolean enableGps() {
        this.gpsTracker.setGpsEnabled(true);
        return true;
    }

    private boolean disableGps() {
        this.gpsTracker.setGpsEnabled(false);
        return true;
    }

    // 查询可见的GPS卫星信息
    private GpsInfo readSatellites() {
        GpsInfo info = new GpsInfo();
        Iterator<GpsSatellite> iter = gpsTracker.getSatellites().iterator();

        // Fixed capacity of 20 entries; slots past satelliteCount stay null.
        SatelliteInfo[] infolist = new SatelliteInfo[20];
        int i = 0;
        int usedCount = 0;
        while (iter.hasNext()) {
            SatelliteInfo sat = new SatelliteInfo();
            GpsSatellite gpsSatellite = (GpsSatellite) iter.next();
            if (gpsSatellite.usedInFix()) {
                usedCount++;
            }

            sat.prn = (int) gpsSatellite.getPrn();
            sat.snr = gpsSatellite.getSnr();
            infolist[i] = sat;
            i++;
        }
        info.satelliteCount = i;
        info.usedCount = usedCount;

        info.speed = gpsTracker.getSpeed();
        info.altitude = (float) gpsTracker.getAltitude();

        info.latitudeDms = toDms(gpsTracker.getLatitude());
        info.longitudeDms = toDms(gpsTracker.getLongitude());

        info.timeOfDay = toTimeOfDay(gpsTracker.getTime());
        info.date = toDate(gpsTracker.getTime());

        info.satellites = infolist;

        // Before any fix, both coordinates are still 0.0, which gives 'B'. A fix with either
        // coordinate exactly 0, on the equator or the prime meridian, also reports 'B'.
        if (gpsTracker.getLatitude() != 0 && gpsTracker.getLongitude() != 0) {
            info.validity = 'A';
        } else {
            info.validity = 'B';
        }

        return info;
    }

    /**
     * Each step truncates toward zero, so every part keeps the sign of the input. Example: 10.25
     * gives 10, 0.25*60 = 15, 0, and -10.25 gives -10, -15, 0. Seconds are cut to a whole number
     * before they are stored in the float field.
     */
    private DmsCoordinate toDms(double degree) {
        DmsCoordinate result = new DmsCoordinate();
        result.degrees = (int) degree;
        result.minutes = (int) ((degree - result.degrees) * 60.0);
        result.seconds = (int) (((degree - result.degrees) * 60.0 - result.minutes) * 60.0);
        return result;
    }

    /**
     * The deprecated Date getters work in the device's default time zone, so the fix's UTC
     * milliseconds come out as local clock time.
     */
    private TimeInfo toTimeOfDay(long ms) {
        TimeInfo result = new TimeInfo();
        Date date = new Date(ms);
        result.hours = date.getHours();
        result.minutes = date.getMinutes();
        result.seconds = date.getSeconds();
        return result;
    }

    private DateInfo toDate(long ms) {
        DateInfo result = new DateInfo();
        Date date = new Date(ms);
        // getYear counts from 1900 and getMonth is zero-based, so a March fix gives getMonth() =
        // 2, which is stored as 3.
        result.year = date.getYear() + 1900;
        result.month = date.getMonth() + 1;
        result.day = date.getDate();
        return result;
    }

    class GpsInfo {
        int satelliteCount;
        int usedCount;
        char statusFlag;
        float speed;
        float accuracy;
        float altitude;
        DmsCoordinate latitudeDms;
        DmsCoordinate longitudeDms;
        TimeInfo timeOfDay;
        DateInfo date;
        char modeFlag;
        char extraFlag;
        char validity;// GPS定位标志；A:定位， B：未定位；
        SatelliteInfo[] satellites;
    }

    /**
     * One entry per GpsSatellite: its PRN number and its signal-to-noise ratio.
     */
    class SatelliteInfo {
        int prn;
        float snr;
    }

    class DmsCoordinate {
        int degrees;
        int minutes;
        float seconds;
    }

    class TimeInfo {
        int hours;
        int minutes;
        int seconds;
    }

    class DateInfo {
        int year;
        int month;
        int day;
    }
}
