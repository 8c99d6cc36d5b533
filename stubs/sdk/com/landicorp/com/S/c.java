/*
 * Stands in for the FTP client class that the library's FtpHelper extends and FtpUploader uses
 * (an outside library shipped under shortened names). It hands every call on to Apache Commons
 * Net's FTPClient (held, not extended: FtpHelper's own login/logout/disconnect/listFiles would
 * otherwise override the client's); only the members the library calls are here.
 */
package com.landicorp.com.S;

import com.landicorp.com.L.f;
import com.landicorp.com.V.e;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

public class c {
    private final FTPClient client = new FTPClient();

    /** Adds a listener that prints the control commands and replies. */
    public void a(f listener) {
        client.addProtocolCommandListener(listener);
    }

    public void a(d config) {
        client.configure(config);
    }

    /** Reports the progress of each transfer to the listener. */
    public void a(final e listener) {
        client.setCopyStreamListener(new CopyStreamListener() {
            @Override
            public void bytesTransferred(CopyStreamEvent event) {
                listener.a(new com.landicorp.com.V.c(event));
            }

            @Override
            public void bytesTransferred(long total, int bytes, long size) {
                listener.a(total, bytes, size);
            }
        });
    }

    public void a(String host, int port) throws IOException {
        client.connect(host, port);
    }

    /** Stores the stream as the remote file name; true when the server confirmed it. */
    public boolean a(String remote, InputStream local) throws IOException {
        return client.storeFile(remote, local);
    }

    /** Connect timeout in milliseconds. */
    public void f(int timeout) {
        client.setConnectTimeout(timeout);
    }

    /** Character set of the control connection (file names). */
    public void f(String charset) {
        client.setControlEncoding(charset);
    }

    public int H() {
        return client.getReplyCode();
    }

    /** Changes the working directory; false when the server refused. */
    public boolean H(String path) throws IOException {
        return client.changeWorkingDirectory(path);
    }

    /** Opens the remote file for reading; null when the server refused (e.g. no such file). */
    public InputStream Q(String remote) throws IOException {
        return client.retrieveFileStream(remote);
    }

    /** Lists the working directory. */
    public h[] aA() throws IOException {
        FTPFile[] files = client.listFiles();
        h[] result = new h[files.length];
        for (int n = 0; n < files.length; n++) {
            result[n] = new h(files[n]);
        }
        return result;
    }

    public boolean ab(String path) throws IOException {
        return client.makeDirectory(path);
    }

    /** Sends QUIT; true when the server acknowledged it. */
    public boolean ae() throws IOException {
        return client.logout();
    }

    public void ai() {
        client.enterLocalPassiveMode();
    }

    /** Ends the session: QUIT, then closes the connection. */
    public boolean au() throws IOException {
        try {
            return client.isConnected() && client.logout();
        } finally {
            client.disconnect();
        }
    }

    public void i() throws IOException {
        client.disconnect();
    }

    public boolean j() {
        return client.isConnected();
    }

    public boolean l(String user, String password) throws IOException {
        return client.login(user, password);
    }

    /** Data connection timeout in milliseconds. */
    public void l(int timeout) {
        client.setDataTimeout(Duration.ofMillis(timeout));
    }

    /** File type: 0 ASCII, 2 binary. */
    public void m(int type) throws IOException {
        client.setFileType(type);
    }

    public void q(int size) {
        client.setBufferSize(size);
    }
}
