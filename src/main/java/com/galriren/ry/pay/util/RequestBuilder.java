/*
 * Builds request URLs by appending the transaction code to a base address that getBaseUrl reads
 * once and caches. All the other build methods return buildUrl's result, and none of them use the
 * Context argument.
 */
package com.galriren.ry.pay.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Builds the gateway URL of a transaction code: {@code <BASE_URL>RMobPay/<code>.xml}.
 * BASE_URL comes from the class-path file config.properties.
 */
public class RequestBuilder {

    private static String baseUrl;

    /**
     * Synchronized so that concurrent first calls load the properties only once.
     */
    public static synchronized String getBaseUrl(Context context) {
        // If config.properties has no BASE_URL the field stays null, and the resource is read
        // again on the next call.
        if (baseUrl == null) {
            Properties props = new Properties();
            InputStream in = RequestBuilder.class.getClassLoader().getResourceAsStream("config.properties");
            try {
                props.load(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            baseUrl = props.getProperty("BASE_URL");
        }
        return baseUrl;
    }

    public static String buildUrl(Context context, String code) {
        // Nothing is put between the base and the path, so BASE_URL must end with its own
        // separator; code "A01" gives the base plus "RMobPay/A01.xml".
        return getBaseUrl(context) + "RMobPay/" + code + ".xml";
    }

    public static String build(Context context, String code) {
        return buildUrl(context, code);
    }

    public static String buildRequest(Context context, String code) {
        return buildUrl(context, code);
    }

    public static String buildRequestUrl(Context context, String code) {
        return buildUrl(context, code);
    }

    public static String buildHeader(Context context, String code) {
        return buildUrl(context, code);
    }

    public static String getRequestUrl(Context context, String code) {
        return buildUrl(context, code);
    }
}
