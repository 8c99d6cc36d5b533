/*
 * Wraps the inherited client of com.landicorp.com.S.c in a connect-and-login, upload, download and
 * app-update API that reports integer status codes instead of throwing. A caller first runs
 * connectAndLogin, then any mix of uploadFile, downloadFile, downloadApp, updateApp or
 * hasNewVersion, and finishes with logoutAndDisconnect. The update path lists the remote /app
 * directory, keeps the file whose name sorts highest among those matching the app prefix, pulls
 * the version text out of that name, and downloads it into the static localDirectory when the
 * caller's version string compares lower. Failures are partly recorded in lastError, the last
 * upload's timing in startTime and endTime, and the chosen update file in latestFileName.
 */
package com.landicorp.fileload;

import android.os.Environment;
import android.util.Log;

import com.landicorp.com.S.h;
import com.landicorp.com.S.o;
import com.landicorp.com.encoding.EncodingConfig;
import com.landicorp.com.io.FileUtils;
import com.landicorp.com.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.TimeZone;

/**
 * ftp操作的工具类
 */
public class FtpHelper extends com.landicorp.com.S.c {
	private static final String TAG = "landi_tag_andcomlib_FtpUtils";
	// APP在ftp服务器上存放的目录
	private static final String REMOTE_APP_DIR = "/app";
	//ftp配置默认的字符编码
	String charset;
	// 记录最近一次上传的开始和结束时间
	long startTime;
	long endTime;
	// 定义一个目录变量，默认为sd卡下的TestApp目录
	private static String localDirectory = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"TestApp/";

	//最近一次找到的最新版本APK文件名
	public String latestFileName;
	// 最近一次的出错信息
	String lastError;

	/**
	 * Takes the charset from a fresh EncodingConfig and turns debug output on by default.
	 */
	public FtpHelper() {
		charset = new EncodingConfig().getCharset();
		setDebug(true);
	}

	/**
	 * Passing false only skips the setDebug registration; nothing is removed that another call
	 * already added.
	 */
	public FtpHelper(boolean isDebug) {
		charset = new EncodingConfig().getCharset();
		setDebug(isDebug);
	}



	/**
	 * Builds an anonymous com.landicorp.com.V.e whose only state is lastKb, the first long
	 * argument divided by 1024 at the previous call; one instance is created per connectAndLogin
	 * call.
	 */
	private static com.landicorp.com.V.e createProgressListener() {
		return new com.landicorp.com.V.e() {
			private long lastKb = 0;

			@Override
			public void a(com.landicorp.com.V.c event) {
				// Forwards the event's b(), a() and c() values, in that order, to the
				// three-argument overload.
				a(event.b(), event.a(), event.c());
			}

			@Override
			public void a(long transferredBytes, int totalBytes,
					long transferredKb) {
				// Integer division truncates: 5000 transferred bytes give 4, and lastKb is then
				// overwritten with that value.
				long downloadedKb = transferredBytes / 1024;
				for (long i = lastKb; i < downloadedKb;) {
					i++;
				}
				this.lastKb = downloadedKb;
			}
		};
	}

	public static String getLocalDirectory() {
		return localDirectory;
	}

	public static void setLocalDirectory(String localDirectory) {
		// The path is static, so it changes the target for every instance; downloadApp appends the
		// file name directly, so the value needs a trailing separator, as the default "…/TestApp/"
		// has.
		FtpHelper.localDirectory = localDirectory;
	}

	public String getLatestFileName() {
		return latestFileName;
	}

	/**
	 * Both accessors are synchronized on this instance and log the value, so reads and writes of
	 * lastError from different threads are serialized.
	 */
	public synchronized String getLastError() {
		Logger.log(TAG, "getLastErr:" + lastError);
		return lastError;
	}

	private synchronized void setLastError(String errorString) {
		Logger.log(TAG, "setLastErr:" + errorString);
		this.lastError = errorString;
	}

	/**
	 * 设置是否打印调试信息
	 * 
	 * @param _isDebug true时设置打印到标准输出的调试监听器
	 */
	public void setDebug(boolean _isDebug) {
		// Only true has an effect: it passes a com.landicorp.com.L.f built on a PrintWriter over
		// System.out to a(); false leaves earlier settings as they were.
		if (_isDebug) {
			this.a(new com.landicorp.com.L.f(
					new PrintWriter(System.out)));
		}
	}

	/**
	 * Runs "utf-8" through f(), then ai(), q() with the first argument and l() with the second;
	 * connect calls it with 4096 and 900000 (15 × 60000).
	 */
	private void configureSession(int passiveActiveMode, int timeout) {
		// 设置编码
		this.f("utf-8");
		this.ai();
		this.q(passiveActiveMode);
		this.l(timeout);
	}

	/**
	 * 链接FTP服务器<br>
	 * 
	 * connect()连接到服务器上之后，使用login()登录到远程FTP服务器，之后才能上传下载文件。
	 * 一般直接使用connectAndLogin()
	 * 
	 * @param ip
	 *            远程服务器ip
	 * @param port
	 *            远程服务器端口
	 * @param timeout
	 * 			  远程服务器连接超时时间
	 * @return int 执行结果码<br>
	 *         0——成功<br>
	 *         2——连接FTP服务器出错<br>
	 *         3——连接超时<br>
	 */
	public int connect(String ip, int port, int timeout) {
		int errorState = 0;
		// 创建ftp的客户端配置对象
		com.landicorp.com.S.d conf = new com.landicorp.com.S.d();
		conf.c(TimeZone.getDefault().getID());
		// 传入FTP客户端配置对象
		this.a(conf);
		// 指定连接建立超时
		this.f(timeout);
		// The fixed values here run after f(timeout), so the caller's timeout is applied first and
		// this session setup afterwards.
		configureSession(4096, 15 * 60000);
		try {
			// 连接ftp服务器
			this.a(ip, port);
			// When o.b rejects the value from H(), i() is called and code 2 is returned without an
			// exception, so lastError keeps its old value in this case.
			if (!o.b(this.H())) {
				// 断开与ftp服务器的连接
				this.i();
				errorState = 2;
				Logger.log(TAG, "登录FTP服务失败！");
			}
		} catch (IOException e) {
			String message = e.getMessage();
			setLastError(message);
			// Only an exact "Connection timed out" message maps to 3; any other IOException
			// message maps to 2, and in both cases the message is stored as lastError.
			if (e.getMessage().equals("Connection timed out")) {
				errorState = 3;
			} else {
				errorState = 2;
			}
			e.printStackTrace();
		}
		return errorState;
	}

	/**
	 * 登录到ftp服务器上<br>
	 * 
	 * connect()连接到服务器上之后，使用login()登录到ftp
	 * 服务器，之后才能上传下载文件（connectAndLogin()方法就是连接+登录）
	 * 
	 * @param userName
	 *            远程服务器用户名
	 * @param password
	 *            远程服务器密码<br>
	 * 
	 * @return boolean 登录结果<br>
	 *         true——成功<br>
	 *         false——失败<br>
	 */
	public boolean login(String userName, String password) {
		boolean isLogin = false;
		try {
			// 登录到ftp服务器上
			isLogin = this.l(userName, password);
			// A false result from l() calls i() but the method still goes on to m(2); the return
			// value stays false either way.
			if (!isLogin) {
				// 登录失败
				// 断开与ftp服务器的连接
				this.i();
			}
			// 设定文件类型为二进制
			this.m(2);
			// 创建WINDOWS配置并设置语言为zh（该配置未传给客户端）
			com.landicorp.com.S.d setconf = new com.landicorp.com.S.d("WINDOWS");
			setconf.e("zh");
		} catch (IOException e) {
			e.printStackTrace();
			setLastError(e.getMessage());
		}

		return isLogin;
	}

	/**
	 * 连接并登陆服务器
	 *
	 * @param ip		服务器ip
	 * @param port		服务器端口
	 * @param userName	登录服务器用户名
	 * @param password	密码
	 * @param timeout	连接超时时间
	 * @return int	执行结果0成功，2连接服务器失败，3连接超时，4登录服务器失败
	 */
	public int connectAndLogin(String ip, int port, String userName,
			String password, int timeout) {
		// A new listener object is passed to a() before every connection attempt, including
		// retries.
		this.a(createProgressListener());
		int errorState = connect(ip, port, timeout);
		// Codes: 2 or 3 come straight from connect, login is skipped then; a failed login gives 4,
		// so the result is 0 only after both steps succeed.
		if (errorState == 0) {
			boolean isLogin = login(userName, password);
			if (isLogin) {
				errorState = 0;
			} else {
				errorState = 4;
			}
		}
		return errorState;
	}

	/**
	 * 断开与远程服务器的链接<br>
	 * 一般会先调用logout()方法，然后调用disconnect()断开与远程服务器的连接
	 * 
	 * @return boolean 执行结果<br>
	 *         true – client成功断开与远程服务器的连接<br>
	 *         false – client断开与远程服务器的连接失败
	 */
	public boolean disconnect() {
		boolean isSuccessful = false;
		try {
			this.i();
			isSuccessful = true;
		} catch (IOException e) {
			e.printStackTrace();
			isSuccessful = false;
			setLastError(e.getMessage());
			Logger.log(TAG, "关闭FTP服务器的连接异常！");
		}
		return isSuccessful;
	}



	/**
	 * 登出ftp服务器<br>
	 * 
	 * @return boolean 执行结果<br>
	 *         true – client成功退出远程服务器<br>
	 *         false –client退出远程服务器失败<br>
	 * 
	 */
	public boolean logout() {
		// When j() returns false no call is made and false is returned without touching lastError.
		boolean isLogout = false;
		// 判断是否连接，如果连接则登出
		if (this.j()) {
			try {
				// 登出ftp服务器
				isLogout = this.ae();
				if (isLogout) {
					Logger.log(TAG, "成功退出服务器");
				}
			} catch (IOException e) {
				e.printStackTrace();
				isLogout = false;
				setLastError(e.getMessage());
				Logger.log(TAG, "退出FTP服务器异常！");
			}
		}
		return isLogout;
	}

	/**
	 * 登出并断开与远程服务器的链接<br>
	 * 
	 * @return boolean 执行结果<br>
	 *         true –成功退出远程服务器并断开连接<br>
	 *         false –退出远程服务器或断开连接失败<br>
	 * 
	 */
	public boolean logoutAndDisconnect() {
		// 登出ftp服务器
		boolean logoutResult = logout();
		// 断开与ftp服务器的连接
		if (!disconnect()) {
			// disconnect runs even after a failed logout, so the connection is closed regardless;
			// true needs both steps to succeed.
			logoutResult = false;
		}
		return logoutResult;
	}

	/**
	 * 将工作路径切换到指定的工作目录<br>
	 * 如果指定的工作目录不存在，则创建该工作目录
	 * 
	 * @param remoteAbsoluteFileName		绝对路径，例如/home/Oracle/file.txt
	 * @return boolean 执行结果<br>
	 *         true –服务器上此前已经有了对应的目录，或者服务器新创建了该目录，或文件名不含目录<br>
	 *         false –未能更改到远程服务器上的对应路径<br>
	 * 
	 */
	public boolean ensureRemoteDirectory(String remoteAbsoluteFileName) {
		// A name with no "/" skips all remote calls and returns true; a bare "/" directory also
		// returns true.
		boolean result = true;
		// 创建远程ftp服务器上的目录并设置为工作目录
		if (remoteAbsoluteFileName.contains("/")) {
			// For "/a/b/file.txt" this logs "file.txt", and remoteDirectory becomes "/a/b/",
			// including its trailing slash.
			Logger.log(TAG, "remoteFileName:"
					+ remoteAbsoluteFileName.substring(remoteAbsoluteFileName.lastIndexOf("/") + 1));
			String remoteDirectory = remoteAbsoluteFileName.substring(0,
					remoteAbsoluteFileName.lastIndexOf("/") + 1);
			Logger.log(TAG, "directory:" + remoteDirectory);
			try {
				// The segment walk only starts when H on the whole directory returns false; a true
				// result ends the method with true.
				if (!remoteDirectory.equalsIgnoreCase("/")
						&& !H(remoteDirectory)) {
					// 如果远程目录不存在，则逐级创建远程服务器目录
					int start = 0;
					int end = 0;

					// Absolute paths begin the walk after calling H("/") and skip the leading
					// slash by starting at index 1; relative ones start at 0.
					if (remoteDirectory.startsWith("/")) {
						start = 1;
						// 绝对路径从根目录开始逐级创建
						H("/");
					} else {
						start = 0;
					}
					// Trace for "/a/b/": end is 2, giving segment "a"; then start 3, end 4 gives
					// "b"; then start 5 finds no slash (end -1), so the loop stops.
					end = remoteDirectory.indexOf("/", start);
					while (true) {
						// 根据"/"截取一段一段路径名
						String subDirectory = remoteAbsoluteFileName.substring(
								start, end);
						Logger.log(TAG, "changeWorkingDirectory:"
								+ subDirectory);
						// For each segment, if H returns false, ab is tried; when ab also returns
						// false, result becomes false and the remaining segments are not
						// processed.
						if (!H(subDirectory)) {//see changeWorkingDirectory
							if (ab(subDirectory)) {//see makeDirectory
								H(subDirectory);
							} else {
								Logger.log(TAG, "创建目录失败");
								result = false;
								break;
							}
						}

						// Each segment is relative to the one before, so the order of the walk
						// matters; jumping out of order would nest directories wrongly.
						start = end + 1;
						end = remoteDirectory.indexOf("/", start);
						// An end of -1 (no more slashes) or an empty segment from "//" stops the
						// loop.
						if (end <= start) {
							break;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				setLastError(e.getMessage());
				result = false;
			}
		}
		return result;
	}


	/**
	 * 将输入流写入服务器上的文件，并关闭输入流
	 * @param remoteName 服务器上的文件名
	 * @param local 输入流
	 * @return 执行结果
	 */
	private boolean storeStream(String remoteName, InputStream local) {
		// Any exception from a() counts as failure, and the stream is closed here whatever
		// happened, so the caller's stream is closed when this returns.
		boolean result = true;
		try {
			result = a(
					remoteName, local);
		} catch (Exception e){
			result = false;
			e.printStackTrace();
		}
		// Closing is in its own try so a close failure never changes the transfer result.
		try {
			local.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 把本地文件上传至ftp服务器上<br>
	 * 
	 * @param localFileName
	 *            带路径的本地文件名<br>
	 * @param remoteFileName
	 *            上传之后的文件名<br>
	 * @return int 文件传输的状态码<br>
	 *         0 – 上传文件的Stream写入ftp服务器成功<br>
	 *         5 – 远程目录切换或创建失败<br>
	 *         6 – 上传文件失败<br>
	 *         7 – 带路径的本地文件名指向的文件不存在<br>
	 */
	public int uploadFile(String localFileName, String remoteFileName) {

        Logger.log(TAG, "localFile:" + localFileName + " ; remoteFile:" + remoteFileName);
		// Codes: 5 when the remote directory step fails (no local file is opened), 7 when the
		// local file cannot be opened, 6 when the store fails, otherwise 0.
		int transferResult = 0;
		// 确认远程目录是否存在或创建
		boolean uploadSuccess = ensureRemoteDirectory(remoteFileName);
		if (uploadSuccess) {
			FileInputStream local = null;
			try {
				local = new FileInputStream(localFileName);
				// The times are taken only around the store call, so a missing local file leaves
				// getTransferTime reporting the previous upload.
				startTime = System.currentTimeMillis();
				uploadSuccess = storeStream(remoteFileName, local);
				endTime = System.currentTimeMillis();
				if (!uploadSuccess) {
					transferResult = 6;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// 本地文件不存在或无法打开
				setLastError(e.getMessage());
				// Only this branch stores the error text; a failed store (code 6) leaves lastError
				// unchanged.
				transferResult = 7;
			} finally {
				try {
					assert local != null;
					if (local != null)
						local.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		} else {
			transferResult = 5;
		}
		return transferResult;
	}

	/**
	 * 从远程FTP服务器上下载文件
	 * 
	 * @param fileName
	 *            下载之后在本地保存的文件名
	 * @param remoteName
	 *            将要下载的文件的名字
	 * @return int 文件传输的状态码<br>
	 *         0 – 下载结束<br>
	 *         5 – 本地文件无法创建<br>
	 *         6 – 传输中断<br>
	 *         7 – 远程文件不存在<br>
	 */
	public int retrieveFile(String remoteName, String fileName) {
		FileOutputStream out = null;
		InputStream in = null;
		int transferResult = 0;
		try {
			// Each download passes 1024 to q() and 2 to m() before calling Q() for the remote
			// name.
			q(1024);
			m(2);
			in = Q(remoteName);
			// A null stream from Q() is reported as 7 and no local file is created.
			if (in == null) {
				transferResult = 7;
			} else {
				out = new FileOutputStream(fileName);
				byte[] tmp = new byte[1024];
				int i = 0;
				// Copies in 1024-byte chunks, writing only the i bytes each read returned, until
				// read gives -1.
				while ((i = in.read(tmp)) != -1) {
					out.write(tmp, 0, i);
				}
			}
		} catch (FileNotFoundException e) {
            // FileNotFoundException is caught before the wider IOException, so an unopenable local
            // file gives 5 while any other read or write failure gives 6; lastError is not set on
            // either path.
            e.printStackTrace();
			transferResult = 5;
		} catch (IOException e) {
			e.printStackTrace();
			transferResult = 6;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return transferResult;
	}

	/**
	 * 从ftp服务器上下载操作
	 * 
	 * @param localFile
	 *            要保存的本地文件名<br>
	 * @param remoteFile
	 *            ftp服务器上要下载的文件<br>
	 * @return int 文件传输的状态码<br>
	 *         0 – 下载结束<br>
	 *         7 – 远程文件不存在<br>
	 *         5 – 本地目录准备失败或本地文件无法创建<br>
	 *         6 – 传输中断<br>
	 */
	public int downloadFile(String localFile, String remoteFile) {
		FileUtils localStorage = new FileUtils();

		Logger.log(TAG, "localFile:" + localFile + " ; remoteFile:" + remoteFile);
		// 准备本地文件所在的目录
		if (!new FileUtils().ensureDirectory(localFile)) {
			// The argument order is flipped here: downloadFile takes (local, remote) but
			// retrieveFile takes (remote, local).
			return 5;
		}
		return retrieveFile(remoteFile, localFile);
	}

	/**
	 * 下载指定版本的apk文件到本地目录
	 * 
	 * @param apkFileFullName
	 *            具体的apk文件名
	 * @return 文件传输的状态码，同downloadFile
	 */
	public int downloadApp(String apkFileFullName) {
		int transferResult;
		// With the default directory and "APP_V2.0.1.Build7_r.apk" this gives
		// ".../TestApp/APP_V2.0.1.Build7_r.apk", and the remote path is
		// "/app/APP_V2.0.1.Build7_r.apk" on Android, where the separator is "/".
		String filePathName = localDirectory + apkFileFullName;
		String appPathName = REMOTE_APP_DIR + File.separator + apkFileFullName;

		transferResult = downloadFile(filePathName, appPathName);

		return transferResult;
	}

	/**
	 * 下载ftp服务器的最新版本Apk文件<br>
	 * ftp服务器上app存放目录为 /app<br>
	 * 最新的版本通过字符串对比获取<br>
	 * 最新的版本文件存放在本地localDirectory<br>
	 * 本地目录可由setLocalDirectory(localDirectory)方法来指定<br>
	 * @param appName 应用名称
	 * @param versionName 版本名称
	 * @return int 文件传输的状态码<br>
	 *         0 – 下载文件成功<br>
	 *         10 -当前版本为最新版本<br>
	 *         1 -获取ftp服务器文件列表失败<br>
	 *         5 – 本地目录准备失败<br>
	 *         7 – 远程文件不存在<br>
	 */
	public int updateApp(String appName, String versionName) {
		Logger.log(TAG, "downLastVersionApp appName:" + appName
				 + ";currentVersion:" + versionName);
		String lastVersionApk = null;
		int transferResult = 0;
		// 检索ftp服务器上app文件夹下的apk文件列表
		h[] files = listFiles(REMOTE_APP_DIR);
		// A null list, from H returning false or an IOException in listFiles, gives code 1.
		if (files == null) {
			// 获取文件列表失败
			Logger.log(TAG, "ftp login error.check the wifi connect");
			transferResult = 1;
		} else {
			lastVersionApk = findLatestFile(files, appName);
			// Overwritten on every successful listing, with null when no file matches, so it
			// always reflects the latest call.
			this.latestFileName = lastVersionApk;
			if (lastVersionApk != null) {
				// 版本比较：找到的最后的版本与传入的版本进行比较
				String lastVersion = extractVersion(lastVersionApk);

				Logger.log(TAG, "currentVersion:" + versionName
						+ " ;lastVersion:" + lastVersion);
				// Versions are compared as plain strings: "2.0.1." against "2.0.2." is negative
				// and triggers the download; a file name with no parsable version gives 0 and thus
				// code 10.
				int comp = lastVersion == null ? 0 : versionName.compareTo(lastVersion);
				if (comp < 0) {
					// 当前版本比服务器上最新版本还小:即版本有更新的
					transferResult = downloadApp(lastVersionApk);
				} else {
					// 已经是最新版本了
					Log.i(TAG, "current version is the last");
					// Code 10 also covers a caller version that sorts higher than the server's,
					// not only an equal one.
					transferResult = 10;
				}
			} else {
				// FTP服务器上不存在此APP
				transferResult = 7;
			}
		}
		return transferResult;
	}

	/**
	 * 对比ftp服务器上apk文件与当前应用的版本<br>
	 * 
	 * @param appName
	 *            应用名称
	 * @param versionName
	 *            版本名称
	 * @return boolean true——服务器上有更新的版本；false——没有更新的版本或获取失败
	 */
	public boolean hasNewVersion(String appName,
                                 String versionName) {
		boolean hasNew = false;
		String lastVersionApk = null;
		// 检索ftp服务器上app文件夹下的apk文件列表
		h[] files = listFiles(REMOTE_APP_DIR);
		// Uses the same selection and string comparison as updateApp but downloads nothing and
		// leaves latestFileName untouched; a listing failure simply yields false.
		if (files == null) {
			// 获取文件列表失败
			Logger.log(TAG, "ftp login error.check the wifi connect");
		} else {
			lastVersionApk = findLatestFile(files, appName);
			if (lastVersionApk != null) {
				// 版本比较：找到的最后的版本与传入的版本进行比较
				String lastVersion = extractVersion(lastVersionApk);

				Logger.log(TAG, "currentVersion:" + versionName
						+ " ;lastVersion:" + lastVersion);
				int comp = lastVersion == null ? 0 : versionName.compareTo(lastVersion);
				if (comp < 0) {
					// 当前版本比服务器上最新版本还小:即版本有更新的
					hasNew = true;
				} else {
					// 已经是最新版本了
					Log.i(TAG, "current version is the last");
				}
			}
		}
		return hasNew;
	}

	/**
	 * 列出远端ftp服务器上pathName目录下的文件
	 * 
	 * @param path
	 *            ftp服务器上的目录名（相对路径）
	 * @return h[] 远端ftp服务器上的pathName目录下的所有文件组成的ftp文件数组，失败时为null
	 */
	public h[] listFiles(String path) {
		h[] ftpFiles = null;
		try {
			Logger.log(TAG, "changeWorkingDirectory:" + path);
			// The listing via aA() is only attempted when H(path) returns true; otherwise, or on
			// IOException, null is returned and lastError is not set.
			boolean isOk = H(path);
			Logger.log(TAG, "changeWorkingDirectory " + path +" :" + isOk);
			if (isOk == true) {
				Logger.log(TAG, "getFtpFiles pathName:" + path);
				// Every returned entry's g() value is logged one per line.
				ftpFiles = aA();
				Logger.log(TAG, "getFtpFiles end");
				if (ftpFiles != null) {
					for (h file : ftpFiles) {
						Logger.log(TAG, file.g());
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ftpFiles;
	}

	/**
	 * Returns the first entry whose g() name contains the prefix from toAppPrefix and whose
	 * extracted version equals version exactly, e.g. "2.0.1." matches "APP_V2.0.1.Build7_r.apk";
	 * null when nothing matches, with a log line.
	 */
	private String findAppFile(h[] files, String appName,
                               String version) {
		String targetFile = null;
		// 获取已知的app名，app名包括几个部分
		String appNameConstant = toAppPrefix(appName);
		for (h appFile : files) {
			String ftpFile = appFile.g();
			if (ftpFile.contains(appNameConstant)) {
				if (extractVersion(ftpFile).equals(version)) {
					targetFile = ftpFile;
					break;
				}
			}
		}
		if (targetFile == null) {
			Logger.log(TAG, appNameConstant + " " + version + " is not found");
		}
		return targetFile;
	}

	/**
	 * 转成应用的前缀格式
	 * 
	 * @param appNameConstant
	 *            传入的app名不包括版本号
	 * @return String 返回的例如是XXX_，有一个”_”下划线；名称含"."时原样返回
	 */
	private String toAppPrefix(String appNameConstant) {
		// 获取已知的app名，app名包括几个部分
		if (appNameConstant.contains("-")) {
			// A hyphen takes priority over an underscore: "YT910-pos" becomes "YT910_".
			appNameConstant = appNameConstant.split("-")[0] + "_";
		} else if (appNameConstant.contains("_")) {
			// "shop_main" becomes "shop_".
			appNameConstant = appNameConstant.split("_")[0] + "_";
		} else if (appNameConstant.contains(".")) {
			// A name containing "." but no "-" or "_" is returned unchanged, so it is matched
			// without a trailing underscore.
			Logger.log(TAG, "appName contains '.'");
		} else {
			// A plain name such as "shop" becomes "shop_".
			appNameConstant = appNameConstant + "_";
		}
		return appNameConstant;
	}

	/**
	 * 从ftp服务器上的指定ftp文件列表中获取指定app的最新版本ftp文件名<br>
	 * 指定的app，一次仅有一个，调用时传递
	 * 
	 * @param files
	 *            远程ftp服务器上app目录下的文件列表
	 * @param appName
	 *            传入的app名不包括版本号
	 * @return String 返回的是最高版本的的app的ftp文件名称
	 */
	private String findLatestFile(h[] files, String appName) {
		String lastApp;
		boolean containNewApp = false;
		String appNameConstant = toAppPrefix(appName);
		// Starting from the prefix itself means any matching name that begins with the prefix
		// sorts above it and replaces it.
		lastApp = appNameConstant;
		for (h appFile : files) {
			String ftpFile = appFile.g();
			if (ftpFile.contains(appNameConstant)) {
				containNewApp = true;
				// Case-insensitive string order, so between "APP_V2.0.1.Build7_r.apk" and
				// "APP_V2.0.2.Build9_r.apk" the second is kept; matching uses contains, so a name
				// like "XAPP_V…" also qualifies for prefix "APP_".
				if (lastApp.compareToIgnoreCase(ftpFile) < 0) {
					// lastApp比ftpFile小，字符串版本本地更新
					lastApp = ftpFile;
				}
			}
		}
		// The flag separates "no match" from "kept the prefix", returning null only when no name
		// contained it.
		if (containNewApp == true) {
			Logger.log(TAG, "lastVersion:" + lastApp);
		} else {
			// FTP服务器上不存在此APP
			Logger.log(TAG, appNameConstant + " is not exists in ftp server");
			lastApp = null;
		}
		return lastApp;
	}

	/**
	 * 对带版本号的app文件名中的版本号进行解析<br>
	 * 
	 * @param ftpFile
	 *            远程ftp服务器上的app文件名
	 * @return String 返回的是版本号
	 */
	private String extractVersion(String ftpFile) {
		// 例如：YT910_V3.1.3.Build562_20130122.apk
		String version = null;
		// "APP_V2.0.1.Build7_r.apk" splits into "APP", "V2.0.1.Build7" and "r.apk"; the first
		// piece holding "V", "." and "Build" is used.
		String[] apkInfos = ftpFile.split("_");
		for (String apkItem : apkInfos) {
			if (apkItem.contains("V") && apkItem.contains(".")
					&& apkItem.contains("Build")) {
				// Takes the text between the first "V" and "Build", so the example yields "2.0.1."
				// with its trailing dot; no qualifying piece leaves null.
				version = apkItem.substring(apkItem.indexOf("V") + 1,
						apkItem.indexOf("Build"));
				break;
			}
		}
		return version;
	}

	/**
	 * 对带版本号的app文件名中的build号进行解析<br>
	 * 
	 * @param ftpFile
	 *            远程ftp服务器上的app文件名
	 * @return String 返回的是"Build"之后的部分
	 */
	private String extractBuildNumber(String ftpFile) {
		// 例如：YT910_V3.1.3.Build562_20130122.apk
		String version = null;
		// Only a name with exactly one "Build" yields a value: "APP_V2.0.1.Build7_r.apk" gives
		// "7_r.apk", while zero or two occurrences give null.
		String[] apkInfos = ftpFile.split("Build");
		if (apkInfos != null && apkInfos.length == 2) {
			version = apkInfos[1];
		}
		return version;
	}

	/**
	 * 查询上次传输的用时(以毫秒数计算)
	 * @return 传输用时(以毫秒数计算)
	 */
	public long getTransferTime(){
		// Both fields start at 0, so this is 0 before any upload reaches the store step.
		return (endTime - startTime);
	}
}
