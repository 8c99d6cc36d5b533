/*
 * Static helpers that report device facts: Build fields, display size and density, CPU frequencies
 * from sysfs, processor count, memory figures, Wi-Fi MAC, kernel version and Bluetooth address.
 * All display methods go through getDefaultDisplay2, which casts the Context to Activity, so they
 * need an Activity. The CPU frequency readers parse the first line of a sysfs file and return -1
 * (max, min) or 0 (current) when that file can't be read. printSystemInfo calls most of these
 * helpers and logs the results.
 */
package com.landicorp.system;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import com.landicorp.com.log.Logger;

public class SystemInfo {

	private static final String TAG = "landi_tag_andcomlib_System";

	public static String getSdkVersion() {
		return android.os.Build.VERSION.SDK;
	}

	public static String getProduct(){
		return android.os.Build.PRODUCT;
	}
    public static String getDevice(){
    	return android.os.Build.DEVICE;
    }
    public static String getManufacturer(){
    	return android.os.Build.MANUFACTURER;
    }
	public static String getModel() {
		return android.os.Build.MODEL;
	}
	public static String getReleaseVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	public static String getBrand() {
		return android.os.Build.BRAND;
	}

	/**
	 * Reads the size through Display's own width and height getters. getScreenWidthPixels gets the
	 * width from DisplayMetrics instead.
	 */
	public static int getScreenWidth(Context c) {
		return getDefaultDisplay2(c).getWidth();
	}
	public static int getScreenHeight(Context c) {
		return getDefaultDisplay2(c).getHeight();
	}
	/**
	 * 获取屏幕宽度像素值
	 */
	public static int getScreenWidthPixels(Context context){
		// Fills a fresh DisplayMetrics from the default display and returns only its pixel width;
		// the height and density methods repeat this fill for their own field.
		DisplayMetrics displayMetrics=new DisplayMetrics();
		getDefaultDisplay2(context).getMetrics(displayMetrics);
		return displayMetrics.widthPixels;
	}
	/**
	 * 获取屏幕高度像素值
	 */
	public static int getScreenHeightPixels(Context context){
		DisplayMetrics displayMetrics=new DisplayMetrics();
		getDefaultDisplay2(context).getMetrics(displayMetrics);
		return displayMetrics.heightPixels;
	}
	/**
	 * 获取密度
	 * @return float
	 */
	public static float getDensity(Context context){
		DisplayMetrics displayMetrics=new DisplayMetrics();
		getDefaultDisplay2(context).getMetrics(displayMetrics);
		return displayMetrics.density;
	}
	@SuppressWarnings("deprecation")
	private static Display getDefaultDisplay2(Context c) {
		// The cast throws ClassCastException for a Context that is not an Activity, such as an
		// application or service context.
		WindowManager m =((Activity)c).getWindowManager();
		Display d = m.getDefaultDisplay();
		return d;
	}
	public static String getCpuAbi(){
		return android.os.Build.CPU_ABI;		
	}
	/* 获取CPU最大频率（单位KHZ） */
	public static int getMaxCpuFreq()
	{
	    // Stays -1 unless the file is read and parsed. Any Exception, including a missing line or
	    // non-numeric text, is caught and printed, so the caller receives -1.
	    int result = -1;
	    // 获取CPU最大频率文件
	    String path ="/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
	    FileReader fis = null;
	    BufferedReader br = null;
	    try {
	        // 打开文件流
	        fis = new FileReader(path);
	        br = new BufferedReader(fis);
	        // 只读取第一行内容
	        String line = br.readLine();
	        // 去除空格后转为整数
	        result = Integer.parseInt(line.trim());
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        // Closing the BufferedReader also closes the FileReader it wraps.
	        if (br != null) {
	            try {
	                br.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	    return result;
	}
	/*  获取CPU最小频率（单位KHZ） */
	public static int getMinCpuFreq()
	{
		// Same pattern as getMaxCpuFreq but for cpuinfo_min_freq; it returns -1 when the file
		// can't be opened or read.
		int result = -1;
		String path = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
		FileReader fis;
		BufferedReader br = null;
		try {
			fis = new FileReader(path);
			br = new BufferedReader(fis);
			String line = br.readLine();
			result = Integer.parseInt(line.trim());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	/* 实时获取CPU频率（单位KHZ） */
	public static int getCurCpuFreq()
	{
	    // Reads scaling_cur_freq, the current setting for cpu0. Unlike min and max, it returns 0
	    // rather than -1 when the file can't be read.
	    int result = 0;
	    String path ="/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
	    FileReader fis;
	    BufferedReader br = null;
		try {
			fis = new FileReader(path);
		    br = new BufferedReader(fis);
		    String line = br.readLine();
		    result = Integer.parseInt(line.trim());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	    return result;
	}
	/* 获取CPU核数 */
	public static int getCpuCount()
	{
		 return Runtime.getRuntime().availableProcessors();
	}
	/* 获取系统总内存 */
	public static String getTotalMemory(Context c)
	{
	  	long totalMemorySize = 0;
		String dir = "/proc/meminfo";

		try {
			FileReader fr = new FileReader(dir);
			BufferedReader br = new BufferedReader(fr, 8192);
			String memoryLine = br.readLine();
			// The first line of /proc/meminfo has the form "MemTotal: <n> kB". Splitting on
			// whitespace puts the number at index 1, and multiplying by 1024 converts kB to bytes:
			// 2048000 kB becomes 2097152000 bytes.
			totalMemorySize = Long.valueOf(memoryLine.split("\\s+")[1])*1024L;
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// formatFileSize renders the byte count as a readable size. The count stays 0 if reading
		// /proc/meminfo failed.
		return Formatter.formatFileSize(c,  totalMemorySize);
	}
	/* 获取系统剩余内存 */
	public static String getAvailMemory(Context c) {// 获取android当前可用内存大小
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// availMem is a byte count, so it is formatted the same way as the total.
		return Formatter.formatFileSize(c, mi.availMem);// 将获取的内存大小规格化
	}
	/**
	 * 获取mac地址
	 * <p>需要<uses-permission android:name="android.permission.ACCESS_WIFI_STATE"></uses-permission></p>
	 */
	public static String getMacAddress2(Context c){
	    WifiManager wifi = (WifiManager) c.getSystemService(c.WIFI_SERVICE);
	    WifiInfo info = wifi.getConnectionInfo();
	    return info.getMacAddress();
	}
	/**
	 * 获取内核版本号
	 */
	//cat /proc/version
	public static String getKernelVersion(){
 	    String kernelVersion = null;
 	    String dir = "/proc/version";
 	    try {
 	        FileReader fr = new FileReader(dir);
 	        BufferedReader br = new BufferedReader(fr, 8192);
 	        // Only the first line of /proc/version is kept; the method returns null when the file
 	        // can't be read.
 	        kernelVersion = br.readLine();
 	        Logger.debug(TAG, "version = " + kernelVersion);
 	        br.close();
 	    } catch (IOException e) {
 	        e.printStackTrace();
 	    }
 	    return kernelVersion;    
	}

	/**
	 * <uses-permission android:name="android.permission.BLUETOOTH"></uses-permission>
	 */
	public static String getBluetoothAddress() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			// Device does not support Bluetooth
			Logger.debug(TAG, "bluetooth is not support");
			// Returns null when the device has no Bluetooth adapter.
			return null;
		}
		String meg = mBluetoothAdapter.getAddress();
		return meg;
	}
	
	public static void  printSystemInfo(Context c ) {
		// Needs an Activity Context, because the display helpers cast it.
		int width = getScreenWidthPixels(c);
		int height = getScreenHeightPixels(c);
		float density = getDensity(c);
		Logger.debug(TAG, "sdkVersion:"+ getSdkVersion());
		Logger.debug(TAG,"device:"+getDevice());
		Logger.debug(TAG,"model:"+ getModel());
		Logger.debug(TAG,"Density:"+getDensity(c));
		// Computes the diagonal in inches: density is the ratio to a 160 dpi baseline, so pixels
		// divided by density*160 gives inches. For example, 1080x1920 at density 3 gives
		// sqrt(4852800) ≈ 2202.9, and 2202.9 / 480 ≈ 4.59.
		Logger.debug(TAG,"pix:"+width+"*"+height+";abc:"+ Math.sqrt(width*width+height*height)/(density*160));
		Logger.debug(TAG,"maxCup:"+getMaxCpuFreq()+"; min:"+ getMinCpuFreq()+";current:"+getCurCpuFreq());
		Logger.debug(TAG,"CPU NUM :"+getCpuCount());
		Logger.debug(TAG,"memoryInfo:"+getTotalMemory(c)+"curMemory:"+getAvailMemory(c) );
	}
	
	
}
