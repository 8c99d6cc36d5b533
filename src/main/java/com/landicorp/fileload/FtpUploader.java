/*
 * Performs one self-contained upload on a new client: connect, log in, call ab and H with userDir,
 * apply settings, store localFileDir + backUpName under the name backUpName, and always close the
 * connection in finally. It returns "1" once the store call returns, ignoring that call's boolean
 * result, and "0" when login fails. I/O errors are rethrown as RuntimeException.
 */
package com.landicorp.fileload;

import com.landicorp.com.S.o;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

public class FtpUploader {

	/**
	 * 上传本地文件到ftp服务器的指定目录
	 *
	 * @return "1"——上传完成，"0"——登录失败
	 */
	public String uploadFile(String ip, String ipPort, String ftpId,
			String ftpPwd, String userDir, String localFileDir, String backUpName) {
		String result = "0";
		// 构造客户端
		com.landicorp.com.S.c ftpClient = new com.landicorp.com.S.c();
		// 设置调试工具
		ftpClient.a(new com.landicorp.com.L.f(
				new PrintWriter(System.out)));

		try {
			// 连接ftp服务器
			ftpClient.a(ip, Integer.parseInt(ipPort));
			// 登陆ftp服务器
			boolean islogin = ftpClient.l(ftpId, ftpPwd);
			// 是否成功登录服务器
			int replyCode = ftpClient.H();
			if (!islogin || !o.b(replyCode)) {
				// This early return still passes through finally, which closes the connection.
				return "0";
			}
			// 创建并切换工作路径
			ftpClient.ab(userDir);
			ftpClient.H(userDir);
			InputStream input = null;
			ftpClient.q(1024);
			ftpClient.f("UTF-8");
			ftpClient.ai();
			// 构造文件路径并上传
			input = new FileInputStream(localFileDir + backUpName);
			try {
				ftpClient.a(backUpName, input);
			} finally {
				input.close();
			}
			result = "1";
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("FTP客户端出错！", e);
		} finally {
			try {
				ftpClient.i();
			} catch (IOException e) {
				e.printStackTrace();
				// An exception thrown here replaces any exception or return value from the try
				// block.
				throw new RuntimeException("关闭FTP连接发生异常！", e);
			}
		}
		return result;
	}

}
