/*
 * Sends an encoded MMS PDU to the message center in one HTTP POST through a proxy. The center URL
 * and proxy host are static fields written by the instance setters, so every MmsPoster shares them
 * and the static sendMMS reads whatever was set last. sendMMS returns true only when the center
 * answers with status 200.
 */
package com.landicorp.com.mms;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import com.landicorp.com.log.Logger;

/**
 * MMS POST 发送类!
 */
class MmsPoster {
    private static final String logTag = "landi_tag_mms";
    private static final String ACCEPT_HEADER = "Accept";
    private static final String ACCEPT_TYPES = "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic";
    private static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";
    /**
     * Fixed proxy port; only the host is configurable.
     */
    private static final int proxyPort = 80;
    private static String mmscUrl;
    private static String proxyHost;

    /**
     * 采用POST方式发送，发送彩信Pdu到彩信中心
     *
     * @param data 彩信数据
     * @return boolean true发送成功，false发送失败
     */
    public static boolean sendMMS(byte[] data) {
        Logger.debug(logTag, "进入sendMMS方法");
        boolean flag = false;
        // Without a center URL nothing is sent and the result stays false; proxyHost is not
        // checked here.
        if (null == mmscUrl) {
            Logger.debug(logTag, "mmsCenter == null");
        } else {
            try {
                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                HttpParams httpParams = new BasicHttpParams();
                httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                // Limits only connection setup to 30000 ms; no socket read timeout is set here.
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                // A new client is built on every call, so no connection is reused between sends.
                HttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpPost post = new HttpPost(mmscUrl);
                ByteArrayEntity byteArrayEntity = new ByteArrayEntity(data);
                // The body is the raw PDU bytes tagged with the MMS message media type.
                byteArrayEntity.setContentType("application/vnd.wap.mms-message");
                post.setEntity(byteArrayEntity);
                post.addHeader(ACCEPT_HEADER, ACCEPT_TYPES);
                post.addHeader(ACCEPT_LANGUAGE_HEADER, "UTF-8");
                post.addHeader("user-agent", "Mozilla/5.0(Linux;U;Android 2.1-update1;zh-cn;ZTE-C_N600/ZTE-C_N600V1.0.0B02;240*320;CTC/2.0)AppleWebkit/530.17(KHTML,like Gecko) Version/4.0 Mobile Safari/530.17");
                HttpProtocolParams.setContentCharset(httpClient.getParams(), "UTF-8");
                Logger.debug(logTag, "准备执行发送");
                HttpResponse response = httpClient.execute(post);
                Logger.debug(logTag, "开始发送");
                StatusLine status = response.getStatusLine();
                Logger.debug(logTag, "status: " + status.getStatusCode());
                // Any status but 200, including other 2xx codes, is logged and reported as
                // failure.
                if (status.getStatusCode() != 200) {
                    Logger.error(logTag,"!200 服务器连接失败 HTTP error: "+status.getStatusCode()+"\r\n" + status.getReasonPhrase());
                } else {
                    flag = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * Writes the shared static field, so it affects every later sendMMS call, not only this
     * instance.
     */
    public void setMmsCenter(String mmscUrl) {
        Logger.debug(logTag, "setMmsCenter:" + mmscUrl);
        MmsPoster.mmscUrl = mmscUrl;
    }

    public void setProxy(String proxyHost) {
        Logger.debug(logTag, "setProxy:" + proxyHost);
        MmsPoster.proxyHost = proxyHost;
    }
}
