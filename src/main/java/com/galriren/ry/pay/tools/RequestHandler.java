/*
 * Runs form-encoded HTTP POST requests on a fixed thread pool and delivers each result on the
 * thread this Handler is bound to. enqueue puts a RequestTask on a shared list and submits one
 * RequestRunnable, which takes the oldest task through dequeue, so tasks start in enqueue order
 * but may finish in any order. performRequest builds an encrypted, signed body from the task's
 * params and reads the XML reply into a map. It then posts message 1, and handleMessage fires the
 * task's callback. The list methods are synchronized because caller and pool threads reach the
 * list concurrently.
 */
package com.galriren.ry.pay.tools;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.galriren.ry.pay.util.DateTimeUtil;
import com.galriren.ry.pay.util.DesEncryptor;
import com.galriren.ry.pay.util.DesUtils;
import com.galriren.ry.pay.util.AppLogger;
import com.galriren.ry.pay.util.SignatureUtil;
import com.galriren.ry.pay.util.TerminalInfo;
import com.galriren.pay.net.HttpClientFactory;
import com.galriren.pay.net.RequestEncryptor;
import com.galriren.pay.net.XmlMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class RequestHandler extends Handler {

    /**
     * Guarded by this object's monitor through enqueue and dequeue; each entry is matched by
     * exactly one submitted runnable.
     */
    private List<RequestTask> pendingRequests = new ArrayList<RequestTask>();

    private ExecutorService executor = null;

    public RequestHandler(int threadCount) {
        // threadCount caps how many requests run at once; further runnables wait in the pool's
        // queue.
        executor = Executors.newFixedThreadPool(threadCount);
    }

    public synchronized void enqueue(RequestTask task) {
        // A task with no URL never reaches the pool: it fails with -1 at once, and its callback
        // runs on the calling thread rather than through a message.
        if (TextUtils.isEmpty(task.getUrl())) {
            task.setStatusCode(-1);
            task.notifyCallback();
        } else {
            pendingRequests.add(task);
            // Requires that shutdown has not been called, since shutdown sets executor to null.
            executor.execute(new RequestRunnable());
        }
    }

    protected synchronized RequestTask dequeue() {
        if(!pendingRequests.isEmpty())
        {
            // Removing from the head makes tasks start first-in, first-out.
            return pendingRequests.remove(0);
        }
        return null;
    }

    /**
     * Executed in the execution thread
     * (The definition of the thread pool
     * decides how many of these blocks will execute concurrently.)
     */
    protected void performRequest() {
        RequestTask task = dequeue();
        if (task != null) {
            HttpResponse response = null;
            InputStream inputStream = null;
            HttpClient httpClient = HttpClientFactory.createHttpClient();

            HttpPost httpPost = new HttpPost(task.getUrl());
            try {
                // The whole encrypted payload goes as the single form field sText;
                // buildRequestBody has already URL-encoded it.
                StringEntity entity = new StringEntity("sText=" + buildRequestBody(task.getParams()), HTTP.UTF_8);
                entity.setContentType("application/x-www-form-urlencoded;charset=utf-8");
                httpPost.setEntity(entity);

                response = httpClient.execute(httpPost);
                // Any later exception resets this to -1 in the catch, so a code other than -1
                // means the body was read and parsed without throwing.
                task.setStatusCode(response.getStatusLine().getStatusCode());

                HttpEntity responseEntity = response.getEntity();
                inputStream = responseEntity.getContent();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // readLine drops line breaks, so the joined reply contains none of the server's
                // newlines.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();
                if (responseEntity != null) {
                    responseEntity.consumeContent();
                }
                task.setResponseData(parseResponse(sb.toString(), task.getUrl()));
                AppLogger.getInstance().log("response--->" + sb.toString());
            } catch (Exception e) {
                task.setStatusCode(-1);
                e.printStackTrace();
            } finally {
                // This finally block runs whether or not the request failed; after closing the
                // stream it posts message 1, so every dequeued task gets exactly one callback on
                // the handler's thread.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                /**
                 * Use primitive handler and message passing mechanism to deliver
                 * callbacks to the handler's thread.
                 */
                obtainMessage(1, task).sendToTarget();
            }
        }

    }

    /**
     * Executed on the handler's thread
     */
    @Override
    public void handleMessage(Message msg) {
        // Only what == 1 is handled, the value performRequest posts.
        if (msg.what == 1) {
            RequestTask task = (RequestTask) msg.obj;
            if (task != null) {
                task.notifyCallback();
            }
        }
    }

    /**
     * Runnables already running or queued still complete but new ones are rejected; nulling the
     * field makes a repeat call do nothing.
     */
    public void shutdown() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Carries no task of its own; each run takes whatever task is at the head of the list at that
     * moment.
     */
    public class RequestRunnable implements Runnable {
        @Override
        public void run() {
            performRequest();
        }
    }


    /**
     * Appended to the joined parameters only when computing the signature; it is never sent as a
     * parameter.
     */
    public static String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * Builds the body in place on the caller's map. Each password field present is DES-encrypted,
     * then encrypted to hex again with a fresh random eight-digit key. Common fields are added,
     * the keys are appended as G_RANDOM parameters, and a signature is appended. The whole string
     * is then encrypted, stripped of newlines and URL-encoded. Because the map is modified, the
     * task's params afterwards hold the encrypted values and common fields.
     */
    private String buildRequestBody(Map<String, Object> paramsMap) {
        String USRPWD = null;
        String NUSRPWD = null;

        // length counts password groups, 1 for USRPWD and 1 for either PAYPWD or NUSRPWD. It
        // reaches 2 only when USRPWD is combined with one of the others, and the key names then
        // take a 1 or 2 suffix.
        int length = 0;
        if (paramsMap.containsKey("USRPWD")) {
            length++;
        }
        if (paramsMap.containsKey("PAYPWD") || paramsMap.containsKey("NUSRPWD")) {
            length++;
        }
        if (paramsMap.containsKey("NUSRPWD")) {
            try {
                String eLine = DesEncryptor.encryptDes(paramsMap.get("NUSRPWD").toString());
                // randomInt(89999999) gives 0 to 89999998, so adding 10000000 yields an
                // eight-digit key from 10000000 to 99999998.
                NUSRPWD = String.valueOf(randomInt(89999999) + 10000000);  //randomInt 生产随机数
                paramsMap.put("NUSRPWD", DesUtils.encryptToHex(eLine,NUSRPWD));   //encryptToHex加密二进制  存放在map中
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (paramsMap.containsKey("USRPWD")) {
            try {
                String eLine = DesEncryptor.encryptDes(paramsMap.get("USRPWD").toString());
                USRPWD = String.valueOf(randomInt(89999999) + 10000000);

                paramsMap.put("USRPWD", DesUtils.encryptToHex(eLine,USRPWD));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (paramsMap.containsKey("PAYPWD")) {
            try {
                String eLine = DesEncryptor.encryptDes(paramsMap.get("PAYPWD").toString());
                // PAYPWD's key is stored in the NUSRPWD local, which is what the PAYPWD branch
                // further down appends.
                NUSRPWD = String.valueOf(randomInt(89999999) + 10000000);

                paramsMap.put("PAYPWD", DesUtils.encryptToHex(eLine,NUSRPWD));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // addCommonParams also inserts the terminal, channel, date and app-type fields into this
        // same map before joining it.
        String raw = addCommonParams(paramsMap);  //获得 key = valuse 字符串
        // Example: with USRPWD and NUSRPWD both present, length is 2 and the body gains
        // &G_RANDOM2=<NUSRPWD key>&G_RANDOM1=<USRPWD key>; with only USRPWD it gains
        // &G_RANDOM=<key>.
        if (paramsMap.containsKey("NUSRPWD")) {
            StringBuilder sb = new StringBuilder(raw);
            sb.append("&");
            if(length == 2){
                sb.append("G_RANDOM2");
            }else{
                sb.append("G_RANDOM");
            }
            sb.append('=');
            sb.append(NUSRPWD);
            raw = sb.toString();
        }
        if (paramsMap.containsKey("USRPWD")) {
            StringBuilder sb = new StringBuilder(raw);
            sb.append("&");
            if(length == 2){
                sb.append("G_RANDOM1");
            }else{
                sb.append("G_RANDOM");
            }
            sb.append('=');
            sb.append(USRPWD);
            raw = sb.toString();
        }
        if (paramsMap.containsKey("PAYPWD")) {
            StringBuilder sb = new StringBuilder(raw);
            sb.append("&");
            if(length == 2){
                sb.append("G_RANDOM2");
            }else{
                sb.append("G_RANDOM");
            }
            sb.append('=');
            sb.append(NUSRPWD);
            raw = sb.toString();
        }

        // The signature covers the joined parameters plus HEX_DIGITS and is appended as the last
        // parameter, sign.
        String sign = SignatureUtil.sign(raw + HEX_DIGITS);

        StringBuilder sb = new StringBuilder(raw);
        sb.append("&");
        sb.append("sign");
        sb.append('=');
        sb.append(sign);

        // The signed string is encrypted as a whole, then its CR and LF characters are removed and
        // it is URL-encoded as UTF-8, the form performRequest places after sText=.
        String eLine = RequestEncryptor.encrypt(sb.toString().getBytes());
        try {
            eLine = stripNewlines(eLine);

            eLine = URLEncoder.encode(eLine, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return eLine;

    }

    /**
     * 通过先转换成Document,然后通过worker转换成Map
     * @param ourStr
     * @param url
     * @return
     */
    private Map<String, Object> parseResponse(String ourStr, String url) {
        // Wraps the reply in an extra R element: <R> goes after the first > and </R> is appended.
        // A reply starting with a declaration, such as <?xml ...?><ROOT>..</ROOT>, becomes <?xml
        // ...?><R><ROOT>..</ROOT></R>.
        String oXmlStr = ourStr.replaceFirst(">", "><R>") + "</R>";
        Document doc = null;
        try {
             doc = DocumentHelper.parseText(oXmlStr);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        // Takes the ROOT entry of the mapped document; a reply without it, or with an empty one,
        // gets the placeholder map below.
        Map<String, Object> result = (Map<String, Object>) XmlMapper.documentToMap(doc).get("ROOT");
        if (result == null || result.size() == 0) {
            result = new HashMap<String, Object>();
            // Instead of null, callers get an empty RSPCOD and an RSPMSG naming the URL and raw
            // reply.
            result.put("RSPCOD", "");
            result.put("RSPMSG", "无效返回DocumentException happen,url is" + url + ",param is " + ourStr + ",result is " + result);
            com.baidu.crabsdk.a_2.a(new  IllegalArgumentException("无效返回descrypt,DocumentException happen,url is" + url));
        }
        return result;
    }

    /**
     * 去除一些特殊字符
     * @param source
     * @return
     */
    private static String stripNewlines(final String source) throws UnsupportedEncodingException {
        StringBuffer firstTrim = new StringBuffer();

        // Copies every character except \n and \r, so "ab\r\ncd" becomes "abcd"; the bytes round
        // trip after it encodes with the default charset and decodes as UTF-8.
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (!(c == '\n' || c == '\r')) {
                firstTrim.append(source.subSequence(i, i + 1));
            }
        }
        byte bytes[] =  firstTrim.toString().getBytes();
        return  new String(bytes, "UTF-8");

    }

    private String addCommonParams(Map<String, Object> paramsMap) {
        // These keys are written into the caller's map, overwriting any same-named entries it
        // passed in.
        paramsMap.put("TERMCODE", TerminalInfo.getTermCode());
        paramsMap.put("CHANNELTYPE", "ARDAPP");//客户端终端
        paramsMap.put("SYSCOD", "2204");  //系统的标识
        paramsMap.put("TELLERID", "00000000000001");
        paramsMap.put("TXNDAT", DateTimeUtil.getDate());
        paramsMap.put("TXNTIM", DateTimeUtil.getTime());

        Properties prop = new Properties();
        // config.properties is read from the classpath on every call; its OEMTYPE is sent as
        // APPTYPE, and an IOException leaves it an empty string.
        InputStream in = RequestHandler.class.getClassLoader()//获取配置文件中信息
                .getResourceAsStream("config.properties");
        String appType = "";
        try {
            prop.load(in);
            appType  = prop.getProperty("OEMTYPE");
        } catch (IOException e) {
            e.printStackTrace();
        }
        paramsMap.put("APPTYPE",appType);

        String result = null;
        if (!paramsMap.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            Set<Map.Entry<String, Object>> entrySet = paramsMap.entrySet();
            // Joins entries as &key=value in the map's iteration order, with values written
            // through string concatenation and no URL encoding; replaceFirst removes only the
            // leading &, so {A=1, B=2} gives A=1&B=2.
            for (Map.Entry<String, Object> entry : entrySet) {
                sb.append('&');
                sb.append(entry.getKey());
                sb.append('=');
                sb.append(entry.getValue());
                System.out.println(entry.getKey());
            }
            result = sb.toString().replaceFirst("&", "");
        }
        return result;
    }



    /**
     * A new SecureRandom per call; nextInt(range) returns 0 to range - 1.
     */
    private static int randomInt(int range) {
        return new SecureRandom().nextInt(range);
    }
}
