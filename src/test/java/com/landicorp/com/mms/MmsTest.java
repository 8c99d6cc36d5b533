package com.landicorp.com.mms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

/** MMS PDU encoding, and a send through the proxy and MMSC settings pointed at a local endpoint. */
@RunWith(RobolectricTestRunner.class)
public class MmsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int n = 0; n < values.length; n++) {
            out[n] = (byte) values[n];
        }
        return out;
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int n = 0; n + part.length <= data.length; n++) {
            if (Arrays.equals(Arrays.copyOfRange(data, n, n + part.length), part)) {
                return n;
            }
        }
        return -1;
    }

    private File picture(String name) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), new byte[] {'G', 'I', 'F', '8', '9', 'a', 0, (byte) 0xFF});
        return file;
    }

    @Test
    public void composedMessageIsAnEncodedSendRequest() throws Exception {
        File gif = picture("smile.gif");
        MmsComposer composer = new MmsComposer(RuntimeEnvironment.getApplication(), "138-0013-8000", "10086");
        composer.addAttachment(gif.getPath());
        byte[] pdu = composer.encodePdu();

        // X-Mms-Message-Type m-send-req, then the transaction id.
        assertArrayEquals(bytes(0x8C, 0x80, 0x98, 'T'), Arrays.copyOf(pdu, 4));
        int afterId = indexOf(pdu, bytes(0x00, 0x8D, 0x92)) + 3;
        assertTrue(afterId > 3);
        // From: length, address-present, "10086/TYPE=PLMN"; To: the number without separators.
        byte[] from = "10086/TYPE=PLMN".getBytes();
        assertEquals(0x89, pdu[afterId] & 0xFF);
        assertEquals(from.length + 2, pdu[afterId + 1]);
        assertEquals(0x80, pdu[afterId + 2] & 0xFF);
        int to = indexOf(pdu, bytes(0x97));
        assertEquals("13800138000/TYPE=PLMN", new String(pdu, to + 1, 21));
        // multipart/mixed with one part.
        int body = indexOf(pdu, bytes(0x84, 0xA3)) + 2;
        assertEquals(1, pdu[body]);
        int headersLength = pdu[body + 1];
        int dataLength = pdu[body + 2];
        assertEquals(8, dataLength);
        byte[] headers = Arrays.copyOfRange(pdu, body + 3, body + 3 + headersLength);
        assertEquals(1, indexOf(headers, bytes('i', 'm', 'a', 'g', 'e', '/', 'g', 'i', 'f', 0, 0x81, 0xEA, 0x85)));
        assertTrue(indexOf(headers, "\u008Esmile.gif\u0000".getBytes("ISO-8859-1")) > 0);
        assertArrayEquals(Files.readAllBytes(gif.toPath()), Arrays.copyOfRange(pdu, pdu.length - 8, pdu.length));
    }

    @Test
    public void unknownTypeIsSentAsJpegAndAMissingFileGivesNoPdu() throws Exception {
        File file = picture("scan.JPG");
        MmsComposer composer = new MmsComposer(RuntimeEnvironment.getApplication(), "10086", null);
        composer.addAttachment(file.getPath());
        byte[] pdu = composer.encodePdu();
        assertTrue(indexOf(pdu, "image/jpeg\u0000".getBytes()) > 0);
        // No sender: the insert-address token.
        assertTrue(indexOf(pdu, bytes(0x89, 0x01, 0x81)) > 0);

        MmsComposer missing = new MmsComposer(RuntimeEnvironment.getApplication(), "10086", "10010");
        missing.addAttachment(new File(tmp.getRoot(), "gone.gif").getPath());
        assertNull(missing.encodePdu());
    }

    /** The phone's MMS network: already up when asked for (the platform's answer 0). */
    @Implements(ConnectivityManager.class)
    public static class MmsNetworkUp extends ShadowConnectivityManager {
        @Implementation
        protected int startUsingNetworkFeature(int networkType, String feature) {
            return 0;
        }
    }

    @Test
    @Config(shadows = MmsNetworkUp.class)
    public void sendMmsPostsThePduThroughTheProxy() throws Exception {
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        final String[] requestLine = new String[2];
        // The proxy port is fixed at 80: the local endpoint is proxy and MMSC at once.
        HttpServer endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        endpoint.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                requestLine[0] = exchange.getRequestURI().toString();
                requestLine[1] = exchange.getRequestHeaders().getFirst("Content-Type");
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    received.write(buffer, 0, n);
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        endpoint.start();
        String mmsc = MmsSender.mobileMmsc;
        String proxy = MmsSender.mobileProxy;
        MmsSender.mobileMmsc = "http://127.0.0.1/mms";
        MmsSender.mobileProxy = "127.0.0.1";
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
            File gif = picture("card.gif");

            assertTrue(new MmsSender(app).sendMms("13800138000", gif.getPath(), "10086"));
            assertEquals("http://127.0.0.1/mms", requestLine[0]);
            assertEquals("application/vnd.wap.mms-message", requestLine[1]);
            assertArrayEquals(bytes(0x8C, 0x80), Arrays.copyOf(received.toByteArray(), 2));
        } finally {
            MmsSender.mobileMmsc = mmsc;
            MmsSender.mobileProxy = proxy;
            endpoint.stop(0);
        }
    }
}
