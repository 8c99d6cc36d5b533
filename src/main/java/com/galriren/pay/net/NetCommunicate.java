/*
 * Builds signed, encoded form requests and turns the XML replies into maps or beans. Each public
 * fetch method hands the caller's parameters to buildSignedRequest. That method encrypts any
 * password fields, adds fixed terminal and time fields through buildQueryString, and signs the
 * string. It then Base64-encodes the result via RequestEncryptor, URL-encodes it and posts it
 * through httpPost2 as a form field. The reply body is parsed by parseMap, parseBean, or dom4j
 * with XmlMapper. The caller's params map is modified in place along the way, and failed or empty
 * replies become maps with an empty RSPCOD and a message in RSPMSG.
 */
package com.galriren.pay.net;

import android.util.Xml;

import com.baidu.crabsdk.a_2;
import com.galriren.ry.pay.beans.MapListBean;
import com.galriren.ry.pay.util.DateTimeUtil;
import com.galriren.ry.pay.util.DesEncryptor;
import com.galriren.ry.pay.util.DesUtils;
import com.galriren.ry.pay.util.SignatureUtil;
import com.galriren.ry.pay.util.TerminalInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NetCommunicate{

    /**
     * Trust manager that delegates every check to the platform's default X509TrustManager, found
     * once and cached; if none can be found, client and server checks throw CertificateException
     * and no issuers are reported.
     */
    private static class TrustAllManager implements X509TrustManager {

        /**
         * Cached delegate; stays null until platform() finds one, and the lookup is retried on
         * each call while it is null.
         */
        private X509TrustManager platform;

        /**
         * Initialising the factory with a null KeyStore makes it use the default trust store, and
         * the first X509TrustManager it returns is kept; synchronized so concurrent callers do not
         * look it up twice.
         */
        private synchronized X509TrustManager platform() {
            if (platform == null) {
                try {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null);
                    for (TrustManager tm : tmf.getTrustManagers()) {
                        if (tm instanceof X509TrustManager) {
                            platform = (X509TrustManager) tm;
                            break;
                        }
                    }
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }
            }
            return platform;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            X509TrustManager tm = platform();
            // Throwing when no delegate exists means a chain is rejected rather than accepted
            // without any check.
            if (tm == null) {
                throw new CertificateException("No X509TrustManager available");
            }
            tm.checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            X509TrustManager tm = platform();
            if (tm == null) {
                throw new CertificateException("No X509TrustManager available");
            }
            tm.checkServerTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            X509TrustManager tm = platform();
            // An empty array, not null, when no delegate exists.
            return tm == null ? new X509Certificate[0] : tm.getAcceptedIssuers();
        }
        
    }
    /**
     * Hostname check that defers entirely to Apache HttpClient's browser-compatible verifier for
     * the given host and SSL session.
     */
    private static class AllowAllHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(hostname, session);
        }
        
    }
    
    /**
     * Shared single instances of the delegating trust manager and hostname verifier.
     */
    static TrustAllManager tam = new TrustAllManager();
    static AllowAllHostnameVerifier aahf = new AllowAllHostnameVerifier();
    
    // 签名前追加到参数串末尾
    public static String HEX_CHARS = "0123456789ABCDEF";
    
    /**
     * 返回bean
     * 
     * @param urlStr
     * @param params
     * @param reorder
     */
    public static MapListBean fetchBean(String urlStr, HashMap<String, Object> params, String[] reorder) {
        // Returns null when the post yields no body or the XML cannot be parsed; otherwise a bean
        // with RSPCOD, RSPMSG and one map per GRP element.
        String resultString = buildSignedRequest(urlStr, params);
        MapListBean mapList = null;

        if (resultString != null) {
            try {
                mapList = parseBean(resultString, reorder);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mapList;
    }

    /**
     * 返回hashmap
     * 
     * @param url
     * @param params
     * @param reorder
     */
    public static HashMap<String, Object> fetchMap(String url, Map<String, Object> params, String[] reorder) {

        // params must be mutable: buildSignedRequest writes encrypted passwords and fixed fields
        // into it.
        String result = buildSignedRequest(url, params);

        HashMap<String, Object> rsMap = null;
        try {
            if (result != null) {
                rsMap = parseMap(result, reorder);
            } else {
                // With no reply, the code and message go into the caller's params, not the result;
                // the fallback below then builds the returned map, whose text includes these
                // entries.
                params.put("RSPCOD", "");
                params.put("RSPMSG", "网络异常");
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Covers a null reply, a parse exception and a reply with none of the wanted tags, so
        // callers always get a non-null map holding RSPCOD.
        if (rsMap == null || rsMap.size() == 0) {
            rsMap = new HashMap<String, Object>();
            rsMap.put("RSPCOD", "");
            rsMap.put("RSPMSG", "无效返回NetCommunicate::getMap url=" + url + ",param=" + mapToText(params) + ",result="
                    + result);
        }
        return rsMap;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> fetchDocumentMap(String url, Map<String, Object> params) {
        Map<String, Object> documentMap = null;
        // A null URL skips the request entirely.
        if (url == null) {
            documentMap = new HashMap<String, Object>();
            documentMap.put("RSPCOD", "");
            documentMap.put("RSPMSG", "URL不存在");
        } else {
            String responseDoc = buildSignedRequest(url, params);

            if (responseDoc != null) {
                // Wraps everything after the first '>' in an R element, e.g. '<?xml
                // version="1.0"?><ROOT>..</ROOT>' becomes '<?xml
                // version="1.0"?><R><ROOT>..</ROOT></R>', so ROOT becomes a child that
                // documentToMap keys by name. This expects the reply to open with an XML
                // declaration; otherwise the first '>' ends the first start tag and the text is
                // not well formed.
                StringBuffer strBuffer = new StringBuffer(responseDoc.replaceFirst(">", "><R>")).append("</R>");

                Document result = null;
                try {
                    SAXReader reader = new SAXReader();
                    // 外部实体一律解析为空内容
                    reader.setEntityResolver(new EntityResolver() {
                        @Override
                        public InputSource resolveEntity(String publicId, String systemId) {
                            return new InputSource(new StringReader(""));
                        }
                    });
                    // If reading fails, result stays null, documentToMap returns an empty map, and
                    // the fallback below is used.
                    result = reader.read(new StringReader(strBuffer.toString()));
                } catch (DocumentException e) {
                    e.printStackTrace();
                }
                Map<String, Object> doc = XmlMapper.documentToMap(result);
                // The cast expects ROOT to have child elements or attributes, so that XmlMapper
                // stored a map for it rather than text.
                documentMap = (Map<String, Object>) doc.get("ROOT");
                if (documentMap == null || documentMap.size() == 0) {
                    String msg = "url=" + url + ",params=" + mapToText(params);
                    documentMap = new HashMap<String, Object>();
                    documentMap.put("RSPCOD", "");
                    documentMap.put("RSPMSG", "无效返回DocumentParseException" + msg + ",result=" + responseDoc);
                    // Also passes an IllegalArgumentException naming the URL to a_2.a.
                    a_2.a(new IllegalArgumentException("无效返回getData,DocumentException happen,url is" + url));
                }
            } else {
                // httpPost2 returns null for a non-200 status and for any exception as well, and
                // all of these are reported under the same timeout message.
                documentMap = new HashMap<String, Object>();
                documentMap.put("RSPCOD", "");
                documentMap.put("RSPMSG", "交易超时");
            }
        }
        return documentMap;
    }

    /**
     * Encrypts password fields, builds and signs the query string, encodes it and posts it,
     * returning the raw reply body or null. Each password value is passed through
     * DesEncryptor.encryptDes. It is then encrypted to hex by DesUtils.encryptToHex with a fresh
     * eight-digit random key. That key is appended to the signed string as a G_RANDOM parameter,
     * so it travels with the request.
     */
    private static String buildSignedRequest(String urlStr, Map<String, Object> params) {
        // 调用方法 获取基本参数 签名 拼参数 调用发送连接
        long startTime = System.currentTimeMillis();
        // Counts the login password plus the payment or new password; a count of 2 switches the
        // appended key names from G_RANDOM to the numbered G_RANDOM1 and G_RANDOM2.
        int pswCount = 0;
        String userPwd = null;
        String userPwd1 = null;
        String randomPayKey = null;
        String strpsw = "";
        if (params.containsKey("USRPWD")) {
            pswCount++;
        }
        if (params.containsKey("PAYPWD") || params.containsKey("NUSRPWD")) {
            pswCount++;
        }
        // 新密码加密
        if (params.containsKey("NUSRPWD")) {
            try {
                String encryptStr = DesEncryptor.encryptDes(params.get("NUSRPWD").toString());
                // nextInt(89999999) gives 0..89999998, so adding 10000000 yields an eight-digit
                // key from 10000000 to 99999998; the addition is integer arithmetic, done before
                // the string concatenation.
                randomPayKey = NetCommunicate.randomInt(89999999) + 10000000 + "";
                // userPwd is reused by all three branches only to carry ciphertext into params;
                // the keys themselves are kept in randomPayKey and userPwd1.
                userPwd = DesUtils.encryptToHex(encryptStr, randomPayKey);
                System.out.println("userPwd encrypted");
                // Replacing the value in place means the caller's map no longer holds the plain
                // text after this call.
                params.put("NUSRPWD", userPwd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 登陆密码加密
        if (params.containsKey("USRPWD")) {
            try {
                String encryptStr1 = DesEncryptor.encryptDes(params.get("USRPWD").toString());
                // The login password gets its own key in userPwd1, so it can be sent separately
                // from the payment or new-password key.
                userPwd1 = NetCommunicate.randomInt(89999999) + 10000000 + "";
                userPwd = DesUtils.encryptToHex(encryptStr1, userPwd1);
                params.put("USRPWD", userPwd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 支付密码加密
        if (params.containsKey("PAYPWD")) {
            try {
                String encryptStr2 = DesEncryptor.encryptDes(params.get("PAYPWD").toString());
                // Shares randomPayKey with the NUSRPWD branch.
                randomPayKey = NetCommunicate.randomInt(89999999) + 10000000 + "";
                userPwd = DesUtils.encryptToHex(encryptStr2, randomPayKey);
                params.put("PAYPWD", userPwd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs after encryption so the query string, and the signature over it, contain ciphertext
        // rather than the plain passwords.
        String paramsStr = buildQueryString(params);
        // Key parameters are appended after the map-built string, so they always come last, in the
        // order new, login, payment password. With USRPWD and PAYPWD, pswCount is 2 and the tail
        // reads '&G_RANDOM1=key1&G_RANDOM2=key2'.
        if (params.containsKey("NUSRPWD")) {
            strpsw = (new StringBuilder(paramsStr)).append("&").toString();
            if (pswCount == 2) {
                strpsw += "G_RANDOM2";
            } else {
                strpsw += "G_RANDOM";
            }
            strpsw += '=';
            strpsw += randomPayKey;
            
            paramsStr = strpsw;
            System.out.println("strpsw appended");
        }
        if (params.containsKey("USRPWD")) {
            strpsw = (new StringBuilder(paramsStr)).append("&").toString();
            if (pswCount == 2) {
                strpsw += "G_RANDOM1";
            } else {
                strpsw += "G_RANDOM";
            }
            strpsw += '=';
            strpsw += userPwd1;
            paramsStr = strpsw;
            System.out.println("strpsw appended");
        }
        if (params.containsKey("PAYPWD")) {
            strpsw = (new StringBuilder(paramsStr)).append("&").toString();
            if (pswCount == 2) {
                strpsw += "G_RANDOM2";
            } else {
                strpsw += "G_RANDOM";
            }
            strpsw += '=';
            strpsw += randomPayKey;
            System.out.println("strpsw appended");
            paramsStr = strpsw;
        }
        System.out.println("组合字符串长度" + paramsStr.length());
        // The signature covers the parameter string followed by HEX_CHARS, while only the
        // parameter string and sign are sent.
        String sign = SignatureUtil.sign(paramsStr + HEX_CHARS);

        StringBuilder queryString = new StringBuilder(paramsStr);
        queryString.append("&");
        queryString.append("sign");
        queryString.append('=');
        queryString.append(sign);
        System.out.println("签名字符串长度"  + queryString.length());
        // getBytes() with no argument uses the platform default charset.
        String base64Str = RequestEncryptor.encode(queryString.toString().getBytes());
        // 避免base64字符串多行
        try {
            base64Str = NetCommunicate.stripNewlines(base64Str);
            // URL-encoding keeps '+', '/' and '=' in the Base64 text intact as a form value.
            base64Str = URLEncoder.encode(base64Str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        System.out.println("base64字符串长度" + (base64Str == null ? 0 : base64Str.length()));
        long endTime = System.currentTimeMillis();
        System.out.println("----------------------debug-makedata() " + (endTime - startTime));
        return sendEncrypted(urlStr, base64Str);
    }

    /**
     * Parse
     * 
     * @param xml
     *            参数
     * @param reorder
     *            返回数据需要保持为字符串的数据
     */
    public static HashMap<String, Object> parseMap(String xml, String[] reorder) throws XmlPullParserException,
            IOException {

        XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
        parser.setInput(new StringReader(xml)); // 设置输入流

        // Collects RSPCOD, RSPMSG and every tag named in reorder as text; attributes and nesting
        // are ignored, and a repeated tag keeps its last value. A fresh parser's first event is
        // START_DOCUMENT, which creates the map before any tag is seen.
        int eventType = parser.getEventType();
        HashMap<String, Object> Map = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
                Map = new HashMap<String, Object>();
                break;
            case XmlPullParser.START_TAG:
                if ("RSPCOD".equals(parser.getName())) {
                    // nextText reads the element's text and leaves the parser on its end tag,
                    // which has the same name, so the reorder check below still compares against
                    // this tag.
                    Map.put("RSPCOD", parser.nextText());
                } else if ("RSPMSG".equals(parser.getName())) {
                    Map.put("RSPMSG", parser.nextText());
                }
                // A null reorder means only the two status fields are returned.
                if (reorder != null)
                    for (int i = 0; i < reorder.length; i++) {
                        if (reorder[i].equals(parser.getName()))
                            Map.put(reorder[i], parser.nextText());
                    }
                break;

            default:
                break;
            }
            eventType = parser.next();
        }
        // Empty when the reply has none of the wanted tags; fetchMap replaces that with its
        // fallback.
        return Map;
    }

    /**
     * 返回bean对象
     * 
     * @param xml
     * @param reorder
     */
    public static MapListBean parseBean(String xml, String[] reorder) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
        parser.setInput(new StringReader(xml)); // 设置输入流

        // Builds one map per GRP element: a GRP start tag opens a new map, and tags named in
        // reorder store their text in it. The GRP end tag adds the map to the bean's list, while
        // RSPCOD and RSPMSG go to the bean's own fields. Unlike parseMap, reorder must not be null
        // here, though its entries may be.
        int eventType = parser.getEventType();
        MapListBean mapList = null;
        HashMap<String, Object> Map = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
                mapList = new MapListBean();
                break;
            case XmlPullParser.START_TAG:
                if ("RSPCOD".equals(parser.getName())) {
                    mapList.setRspCod(parser.nextText());
                } else if ("RSPMSG".equals(parser.getName())) {
                    mapList.setRspMsg(parser.nextText());
                } else if ("GRP".equals(parser.getName())) {
                    Map = new HashMap<String, Object>();
                }
                // Tags named in reorder are expected only inside GRP, since Map is null before the
                // first GRP and after each one closes.
                for (int i = 0; i < reorder.length; i++) {
                    if (reorder[i] != null && reorder[i].equals(parser.getName()))
                        Map.put(reorder[i], parser.nextText());
                }
                break;
            case XmlPullParser.END_TAG:
                if ("GRP".equals(parser.getName())) {
                    mapList.getList().add(Map);
                    // Clearing Map stops reorder tags after this GRP from writing into the map
                    // already added to the list.
                    Map = null;
                }
                break;
            default:
                break;
            }
            eventType = parser.next();
        }
        return mapList;
    }

    /**
     * 拼签名字符串
     * 
     * @param params
     */
    public static String buildQueryString(Map<String, Object> params) {

        // Fixed fields are put into the caller's map before joining, so they are both sent and
        // signed; TXNDAT and TXNTIM come from DateTimeUtil at call time.
        params.put("TERMCODE", TerminalInfo.getTermCode());
        params.put("CHANNELTYPE", "ARDAPP");// 渠道
        params.put("SYSCOD", "2204");
        params.put("TELLERID", "00000000000001");
        params.put("TXNDAT", DateTimeUtil.getDate());
        params.put("TXNTIM", DateTimeUtil.getTime());
        String appType ="";
        Properties props = new Properties();
        // config.properties is read from the class path on every call; if loading throws
        // IOException, APPTYPE is sent as an empty string.
        InputStream in =  NetCommunicate.class.getClassLoader().getResourceAsStream("config.properties");//读取属性文件  
        try {    
            props.load(in);    
            appType = props.getProperty("OEMTYPE");    
        }catch (IOException e) {    
            e.printStackTrace();    
        }
        params.put("APPTYPE", appType);
        if (params.isEmpty()) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        // Pairs come in the map's iteration order, not insertion order, and the signature is
        // computed over that same order.
        Iterator<Entry<String, Object>> iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iter.next();
            result.append('&');
            result.append(entry.getKey());
            result.append('=');
            result.append(entry.getValue());
            System.out.println(entry.getKey());
        }
       // Every pair was prefixed with '&', so removing the first leaves e.g. 'A=1&B=2'; values are
       // not URL-encoded here.
       return result.toString().replaceFirst("&", "");
    }

    /**
     * @param urlStr
     * @param base64Str
     */
    private static String sendEncrypted(String urlStr, String base64Str) {

        // The whole encoded request travels as the single form field sText.
        StringBuilder requestBody = new StringBuilder("sText=");
        requestBody.append(base64Str);

        return httpPost2(urlStr, requestBody.toString());
    }

    /**
     * Posts a form body and returns the response text, or null for a null response, a non-200
     * status or any exception. Being static and synchronized, all posts through this class run one
     * at a time.
     */
    public static synchronized String httpPost2(String urlstr, String params) {
        InputStream is = null;
        String resstr = null;

        long startTime = System.currentTimeMillis();
        System.out.println("request length:" + (params == null ? 0 : params.length()));
        HttpClient httpClient = null;

        HttpPost httpPost;
        // That one URL uses the client from createSingleConnClient; every other URL uses
        // createHttpClient.
        if ("http://gateway.example:8080/RMobPay/800222.xml".equals(urlstr)) {
            httpClient = HttpClientFactory.createSingleConnClient();
            httpPost = new HttpPost(urlstr);
        } else {
            httpClient = HttpClientFactory.createHttpClient();
            httpPost = new HttpPost(urlstr);
        }
        long endTime = System.currentTimeMillis();
        System.out.println("----------------------debug-httpPost()" + (endTime - startTime));
        // A null body is sent as an empty form.
        if (params == null) {
            params = "";
        }
        try {
            StringEntity reqEntity = new StringEntity(params, "utf-8");
            reqEntity.setContentType("application/x-www-form-urlencoded;charset=utf-8");
            httpPost.setHeader(new BasicHeader("Connection", "Keep-Alive"));
            httpPost.setEntity(reqEntity);
            long startTime1 = System.currentTimeMillis();
            HttpResponse response = httpClient.execute(httpPost);
            long endTime1 = System.currentTimeMillis();
            System.out.println("----------------------debug-reponse()" + (endTime1 - startTime1));

            if (response == null) {
                return null;
            }

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }

            long reponseTime = System.currentTimeMillis();
            System.out.println("----------------------debug-reponseCode()" + (reponseTime - endTime1));
            HttpEntity entity = response.getEntity();

            is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line reply is joined into one line; bytes are
            // decoded with the default charset.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            if (entity != null) {
                entity.consumeContent();
            }
            resstr = sb.toString();
            System.out.println("result:" + resstr);
            return resstr;
        } catch (Exception e) {
            e.printStackTrace();
            // resstr is assigned only after the body has been fully read, so a failure returns
            // null.
            return resstr;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns 0..max-1 from a new Random on each call; max must be positive.
     */
    public static int randomInt(int max) {
        return new java.util.Random().nextInt(max);
    }

    /**
     * 去除换行符
     * 
     * @param str
     */
    private static String stripNewlines(String str) throws UnsupportedEncodingException {
        // Drops every CR and LF, e.g. 'ab\r\ncd' becomes 'abcd'.
        StringBuffer strBuffer = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c != '\n' && c != '\r') {
                strBuffer.append(str.subSequence(i, i + 1));
            }
        }
        // Encodes with the default charset and decodes as UTF-8; for ASCII text such as Base64
        // this yields the same characters.
        String rostr = new String(strBuffer.toString().getBytes(), "UTF-8");
        return rostr;
    }

    /**
     * Map to Text
     * 
     * @param map
     */
    private static String mapToText(Map<String, Object> map) {
        // Feeds only the error messages above: one 'key:value' line per entry with CRLF endings,
        // null keys skipped, and a null map gives null.
        if (map == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
            String key = iterator.next();
            if (key != null)
                sb.append(key + ":" + map.get(key) + "\r\n");
        }
        return sb.toString();
    }

}
