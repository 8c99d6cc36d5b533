/*
 * Formats values as text for display: bytesToHex turns a byte array into uppercase hex, and
 * formatDuration turns a millisecond count into an hours, minutes and seconds string. Both are
 * static and keep no state.
 */
package com.galriren.ry.pay.mobilepos;

import android.content.Context;

/**
 * 格式化信息的工具类
 */
public class FormatUtil {

    /**
     * 把字节数组转换为十六进制字符串
     * @param bytes 字节数组,可为null
     * @return 大写十六进制字符串,bytes为null时返回null
     */
    public static String bytesToHex(byte[] bytes) {
        String result = null;
        if(bytes != null)
        {
            // Each byte becomes two characters, high nibble first; for example the bytes 0x0A and
            // 0xFF become "0AFF".
            char[] hexArray = "0123456789ABCDEF".toCharArray();
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                // Masking with 0xFF keeps negative bytes from sign-extending, so both nibble
                // indexes stay in the range 0 to 15.
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            result = new String(hexChars);
        }
        return  result;
    }

    /**
     * 格式化输出时间
     * @param ms    :单位是毫秒
     * @return 时分秒格式的字符串
     */
    public static String formatDuration(Long ms,Context context) {


        //将ms转化为秒
        float value = ms / (float)1000;

        StringBuffer res = new StringBuffer();
        // ms is unboxed, so it must not be null; the check is strict, so 60000 ms gives "60.0秒".
        if(value > 60) //超过一分钟
        {
            //分钟
            long minute = (long) (value / 60);

            //秒
            float second = value % 60;

            // Worked example: 3725500 ms is 3725.5 s, giving minute 62 and second 5.5, so the
            // result is "1时2分5.5秒".
            if (minute > 60)//超过60分钟
            {
                //小时
                long hour = minute / 60;

                //分钟
                minute = minute % 60;
                res.append(hour).append("时").append(minute).append("分").append(second).append("秒");

            } else {
                res.append(minute).append("分").append(second).append("秒");
            }
        }
        else
        {
            res.append(value).append("秒");
        }

        return res.toString();
    }
}
