/*
 * Stand-in for the AMap location SDK's fix (com.amap.api.location.AMapLocation): an Android
 * Location with the place names Geocoder found for it, and an error code (0 for a good fix). A
 * place name that is not known reads "".
 */
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

public class AMapLocation extends Location {

    private final AMapLocException error;
    private String province = "";
    private String city = "";
    private String district = "";
    private String address = "";

    /** A good fix at the given location, named after the address (which may be null). */
    AMapLocation(Location location, Address place) {
        super(location);
        error = new AMapLocException(AMapLocException.ERROR_NONE, "success");
        if (place != null) {
            province = text(place.getAdminArea());
            city = text(place.getLocality());
            district = text(place.getSubLocality());
            address = place.getMaxAddressLineIndex() >= 0 ? text(place.getAddressLine(0)) : "";
        }
    }

    /** No fix: carries the error code only. */
    AMapLocation(String provider, int errorCode, String message) {
        super(provider);
        error = new AMapLocException(errorCode, message);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    public AMapLocException getAMapException() {
        return error;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddress() {
        return address;
    }
}
