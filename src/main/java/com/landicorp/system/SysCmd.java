/*
 * Runs a shell command through Runtime.exec and reads its standard output line by line, either
 * into a returned string or appended to a file. Both exec methods store the started Process in the
 * static process field. As a result, stop() destroys whichever command was started most recently,
 * and it needs one of them to have run first because the field starts as null. The constructor
 * only stores a Context that none of the static methods use.
 */
package com.landicorp.system;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import com.landicorp.com.log.Logger;

public class SysCmd {
	private static final String TAG = "landi_tag_andcomlib_SysCmd";
	Context context;

	public SysCmd(Context context) {
		this.context = context;
	}
	static Process process = null;
	/**
	 * 执行命令并返回其输出，每行以换行符结尾
	 * @param cmd
	 * @return 命令输出
	 */
	public static String exec2(String cmd) {
		// Each output line gets a "\n" appended, so output lines "a" and "b" become "a\nb\n". An
		// IOException returns whatever was collected so far, or "" if exec itself failed.
		StringBuilder localStringBuilder = new StringBuilder();
		BufferedReader localBufferedReader = null;
		Logger.verbose(TAG, "cmd :"+ cmd);
		try {
			process = Runtime.getRuntime().exec(cmd);
			localBufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String str1 = null;
			// Only standard output is read, not standard error. The loop ends when readLine
			// returns null, which happens once the command closes its output.
			while ((str1 = localBufferedReader.readLine()) != null) {
				localStringBuilder.append(str1).append("\n");
			}
			localBufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return localStringBuilder.toString();
	}
	/**
	 * Returns false if the file or its parent directories can't be created, if the file isn't
	 * writable, or if an IOException occurs while running or writing. Otherwise it returns true.
	 * FileWriter is opened in append mode, so output is added after any existing content.
	 */
	public static boolean execToFile(String cmd,File f){
		boolean ret = true;
		Logger.verbose(TAG, "cmd :"+ cmd);
		if(!f.exists()){
			File dir = new File(f.getParent());
			try {
				if(dir.exists()==false){
					if(!dir.mkdirs()) {
						Logger.debug(TAG, "mkdir "+ dir.getAbsolutePath()+" fail!!!");
						return false;
					}
				}
				if(!f.createNewFile()){
					Logger.debug(TAG, "createNewFile "+f.getAbsolutePath()+" fail!!!");
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				Logger.info(TAG, "Fail to create "+f.getName());
				return false;
			}
		}
		if(!f.canWrite()){
			Logger.info(TAG, "Fail to write "+f.getName());
			return ret = false;
		}
		{
			Process process = null;
			BufferedReader localBufferedReader = null;
			try {
				FileWriter fw = new FileWriter(f, true);
				// The Process is assigned to both the local variable and the static field, so
				// stop() can destroy this command while the loop below is still reading it.
				process = SysCmd.process = Runtime.getRuntime().exec(cmd);
				localBufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String str1 = null;
				while ((str1 = localBufferedReader.readLine()) != null) {
					// Each line is logged and then appended with a "\n" terminator.
					Logger.debug(TAG, ""+ str1);
					fw.write(str1+"\n");
				}
				localBufferedReader.close();
				fw.flush();
				fw.close();//关闭字符流
			} catch (IOException e) {
				e.printStackTrace();
				Logger.info(TAG, "Error in writing "+f.getName());
				ret = false;
			}
			return ret;
		}
	}

	public static void stop(){
		Logger.debug(TAG, "stop");
		process.destroy();
	}

}
