/*
 * Stands in for the FTP client's configuration class of the outside FTP library that FtpHelper
 * uses; it is Apache Commons Net's FTPClientConfig.
 */
package com.landicorp.com.S;

import org.apache.commons.net.ftp.FTPClientConfig;

public class d extends FTPClientConfig {

    public d() {
        super();
    }

    /** A configuration for the server system type named, e.g. "WINDOWS". */
    public d(String systemKey) {
        super(systemKey);
    }

    public void c(String timeZoneId) {
        setServerTimeZoneId(timeZoneId);
    }

    public void e(String languageCode) {
        setServerLanguageCode(languageCode);
    }
}
