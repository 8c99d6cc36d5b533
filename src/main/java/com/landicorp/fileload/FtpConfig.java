/*
 * Holds one server's address, port and login, set once through the constructor and read through
 * getters; with no setters, another server needs a new instance.
 */
package com.landicorp.fileload;

/**
 * Address and account of an FTP server, for FileLoader.
 */
public class FtpConfig {
    private String ip;
    private int port;
    private String user;
    private String password;

    public FtpConfig(String ip, int port, String user, String password) {
        this.ip = ip;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
