/*
 * Wraps one shared FtpHelper in one-shot operations. Each public transfer method connects and logs
 * in with the stored ip, port, user and password, does one upload, download, listing or app
 * update, then logs out and disconnects. It returns FtpHelper's numeric status, where 0 is
 * success. Because the FtpHelper instance is reused, its upload timing and latest APK name always
 * reflect the most recent operation, so calls on one FileLoader should not overlap.
 * uploadDirectory keeps a single session for all files, reconnects once for a failing file, and
 * accumulates results in totalTime and retryCount.
 */
package com.landicorp.fileload;

import android.content.Context;

import com.landicorp.com.S.h;
import com.landicorp.com.io.FileUtils;
import com.landicorp.com.log.Logger;
import com.landicorp.system.AppInfo;
import com.landicorp.system.LandiSystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 用于文件的上传（指定一个文件）、下载（指定一个文件）操作
 */
public class FileLoader {
    private static final String TAG = "landi_tag_andcomlib_FileLoad";
    /**
     * Built with debug set to true, so FtpHelper.setDebug passes a PrintWriter over System.out to
     * the client; every method below reuses this one instance.
     */
    FtpHelper ftp = new FtpHelper(true);
    /**
     * Sum, in milliseconds, of getTransferTime for each file uploaded by the latest
     * uploadDirectory call; reset at the start of that call.
     */
    long totalTime = 0 ;
    /**
     * Counts successful reconnects made by uploadDirectory before a retry; nothing resets it, so
     * it grows over the object's lifetime.
     */
    int retryCount = 0;
    String host;

    // ftp 服务器的ip地址
    String ip;
    // 端口
    int port;
    // 用户名
    String user;
    // 密码
    String password;

    /**
     * 文件传输构造函数
     *
     * @param config  FTP客户端要传输的ftp服务器ip端口等信息
     */
    public FileLoader(FtpConfig config) {
        // The four values are copied once, so later changes to config do not reach this loader.
        this.ip = config.getIp();
        this.port = config.getPort();
        this.user = config.getUser();
        this.password = config.getPassword();
    }

    /**
     *文件传输构造函数
     *
     * @param ip  ftp服务器ip
     * @param port  ftp服务器端口
     * @param user  ftp服务器登录用户名
     * @param password  ftp服务器登录密码
     */
    public FileLoader(String ip, int port, String user, String password) {
        this.ip = ip;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * 上传文件
     *
     * @param localFileName   要上传的文件文件名(含路径)
     * @param remoteFileName  上传之后在ftp服务器上的文件名(含路径)
     * @param timeout   连接ftp服务器的超时时间
     * @return int 文件传输的状态码：成功0;连接ftp服务器出错2;连接超时3;登录ftp服务器出错4;
     * 创建远程目录失败5;上传失败6;本地文件不存在7
     */
    public int upload(String localFileName, String remoteFileName, int timeout) {
        // The password is logged as a fixed mask, never as its value.
        Logger.log(TAG, "ip:" + this.ip + " ; port:" + this.port + " ; user:"
                + this.user + " ; password:******"
                + " ; localFile:" + localFileName + " ; remoteFile:"
                + remoteFileName + " ; timeout:" + timeout);
        // Any non-zero code from connectAndLogin (2, 3 or 4) is returned unchanged and no transfer
        // is attempted.
        int status = ftp.connectAndLogin(this.ip, this.port, this.user, this.password, timeout);
        FtpHelper ftp = this.ftp;
        if (status == 0) {
            status = ftp.uploadFile(localFileName, remoteFileName);
            // Reached only after a successful login; the upload status is returned whatever logout
            // and disconnect report.
            ftp.logoutAndDisconnect();
        }
        return status;
    }

    /**
     * 下载文件
     *
     * @param localFileName   下载的文件保存的文件名(含路径)
     * @param remoteFileName  要下载的文件在ftp服务器的文件名(含路径)
     * @param timeout         连接ftp服务器的超时时间
     * @return int 文件传输的状态码：成功0;连接ftp服务器出错2;连接超时3;登录ftp服务器出错4;
     * 本地目录创建失败5;远程文件不存在7
     */
    public int download(String localFileName, String remoteFileName,
                        int timeout) {
        Logger.log(TAG, "ip:" + this.ip + " ; port:" + this.port + " ; user:"
                + this.user + " ; password:******"
                + " ; localFile:" + localFileName + " ; remoteFile:"
                + remoteFileName + " ; timeout:" + timeout);
        // Same connect, act, disconnect pattern as upload; a failed login skips the download.
        int status = ftp.connectAndLogin(this.ip, this.port, this.user, this.password, timeout);
        FtpHelper ftp = this.ftp;
        if (status == 0) {
            status = ftp.downloadFile(localFileName, remoteFileName);
            ftp.logoutAndDisconnect();
        }
        return status;
    }
    /**
     * 列出远端目录下的文件
     *
     * @param path    远端目录名(含路径)
     * @param timeout       连接ftp服务器的超时时间
     * @return h[] 远端目录的文件列表，失败时为null
     *
     */
    public h[] listFiles(String path, int timeout) {
        // Null covers both a failed connect or login and a failed listing, so callers cannot tell
        // the two apart.
        h[] files = null;
        int status = ftp.connectAndLogin(this.ip, this.port, this.user, this.password, timeout);
        FtpHelper ftp = this.ftp;
        if (status == 0) {
            files = ftp.listFiles(path);
            ftp.logoutAndDisconnect();
        }
        return files;
    }
    // 上传整个目录，每个文件失败时重新连接后重试一次
    public int uploadDirectory(String localPath, String remotePath,int timeout) {
        // Reset so getTotalTime reports only this call.
        totalTime = 0 ;
        Logger.log(TAG, "localPath:" + localPath
                +";remotePath:"+ remotePath);
        File rootPath = new File(localPath);
        int status = 0;
        if (rootPath.isDirectory()) {
            ArrayList<File> directories = new ArrayList<File>();
            // The gathered files are uploaded in list order over one session.
            FileUtils.collectFiles(localPath, directories);
            File[] filesToUpload = FileUtils.toFileArray(directories);
            int fileCount = filesToUpload.length;
            status = ftp.connectAndLogin(this.ip, this.port, this.user, this.password, timeout);
            if (status == 0) {
                for (int index = 0; index < fileCount; index++) {
                    // Each file gets at most two attempts: x = 0 is the first upload, and x = 1 is
                    // the retry over a fresh connection.
                    for (int x = 0; x < 2; x++) {
                        // The remote name is remotePath plus the local name from its last '/',
                        // e.g. remotePath "/dst" and "/sdcard/a/b.txt" give "/dst/b.txt"; files
                        // from different subfolders land in the same remote folder.
                        status = ftp.uploadFile(filesToUpload[index]
                                        .getAbsolutePath(),
                                remotePath
                                        + filesToUpload[index]
                                        .getAbsolutePath().substring(
                                                filesToUpload[index]
                                                        .getAbsolutePath()
                                                        .lastIndexOf("/")));
                        Logger.log(TAG, "uploadFile result:" + status);
                        // Stop after a success, or after the second attempt whatever its result.
                        if (x == 1 || status == 0) {
                            break;
                        }

                        // A failed first attempt drops the session and reconnects; if reconnecting
                        // fails, its code ends the whole upload.
                        ftp.logoutAndDisconnect();
                        status = ftp.connectAndLogin(this.ip, this.port, this.user, this.password, timeout);
                        if (status != 0) {
                            break;
                        }else{
                            retryCount++;
                        }
                    }
                    // A file that still fails aborts the remaining files, and status keeps that
                    // file's error code.
                    if (status != 0) {
                        break;
                    }
                    // Only files that succeeded add their time.
                    totalTime += ftp.getTransferTime();
                }
            }
            // Runs whenever localPath is a directory, including when the first login failed.
            ftp.logoutAndDisconnect();
        } else {
            // 1 means localPath is not an existing directory; no connection is made in that case.
            status = 1;
            Logger.log(TAG, "path:" + localPath
                    + " isn't a path.or path is not exits");
        }
        return status;
    }
    public long getTotalTime() {
        return totalTime;
    }

    /**
     * Reflects the latest upload made through the shared FtpHelper by any method; downloads do not
     * change it.
     */
    public long getLastTransferTime() {
        return ftp.getTransferTime();
    }

    public int getRetryCount() {
        return retryCount;
    }
    /*************************************************************************/
    /**************************** 升级APK文件专用方法 ****************************/
    /*************************************************************************/

    /**
     * 下载ftp服务器的最新版本的apk，可选择安装
     * ftp服务器上app存放目录为 /app<br>
     *
     * @param context       上下文，用于获取APP名称和版本等信息
     * @param autoInstall   是否自动安装apk  true->自动安装；false->下载不安装
     * @return int 文件传输的状态码：成功0;当前版本为最新版本10;获取服务器文件列表失败1;
     *             连接ftp服务器出错2;连接超时3;登录ftp服务器出错4;
     *             找不到该APK记录7;本地目录创建失败5
     */
    public int updateApp(Context context, boolean autoInstall) {
        AppInfo appInfo = new AppInfo(context);
        String appName = appInfo.getAppName();
        String currentVersion = appInfo.getVersionName();
        Logger.log(TAG, "updateApp appName:" + appName
                + " ;currentVersion:" + currentVersion);

        // The connect timeout is fixed at 5000 here instead of coming from the caller.
        int status = ftp.connectAndLogin(this.ip, this.port, this.user, this.password, 5000);
        FtpHelper ftp = this.ftp;
        if (status == 0) {
            status = ftp.updateApp(appName, currentVersion);
            ftp.logoutAndDisconnect();
        }

        // Installs only after a fresh download (status 0); 10 (already up to date) and all errors
        // open nothing.
        if (autoInstall && status == 0) {
            // FtpHelper.updateApp stored this name during the call above, and downloadApp saved
            // the APK under getLocalDirectory() with the same name.
            String apkName = ftp.getLatestFileName();
            LandiSystemUtils utils = new LandiSystemUtils(context);
            utils.openApkFile(context, FtpHelper.getLocalDirectory() + apkName);
        }

        return status;
    }

    /**
     * 设置本地存放目录，下载APK时文件会存放进该目录<br>
     *
     * <pre>
     * 若不设置，默认为sd卡下的TestApp目录
     * </pre>
     *
     * @param localDirectory 本地文件目录,一般需要设置为一个真实的目录路径，且最后加上"/"符号<br>
     *                       如:/mnt/sdcard/app/
     */
    public static void setLocalDirectory(String localDirectory) {
        // Static, so the new directory applies to every FtpHelper and FileLoader in the process.
        FtpHelper.setLocalDirectory(localDirectory);
    }

    /**
     * 获取用于本地暂存的目录，下载的APK文件将会下载到这个目录里<br>
     *
     * @return String 本地目录
     */
    public static String getLocalDirectory() {
        return FtpHelper.getLocalDirectory();
    }

    /**
     * 断开与远程服务器的链接<br>
     *
     * @return boolean 执行结果，出现IO异常时为false
     */
    public boolean disconnect() {
        boolean result = false;
        try {
             result = ftp.au();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
