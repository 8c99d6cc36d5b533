/*
 * Replacement of the app's payment gateway (the remote server behind RequestBuilder's BASE_URL).
 * A small HTTP server on 127.0.0.1, at the port of BASE_URL in config.properties. It decodes what the
 * app sends (sText = URL-encoded base64 of "k=v&...&sign=..."), checks the sign, answers each
 * transaction code from its in-memory state and the catalogue file gateway-data.txt, in the XML the app
 * reads. Runnable on its own (main) and from tests (ensureStarted).
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

public class Gateway {

    /** Answers one transaction code. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** Reply codes the app reads. */
    public static final String OK = "000000";
    public static final String NO_SESSION = "099990";
    public static final String WRONG_PIN = "199999";
    public static final String REFUSED = "000001";
    public static final String BAD_SIGN = "000096";
    public static final String UNKNOWN_CODE = "000097";

    private static Gateway running;

    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private final Set<String> publicCodes = new HashSet<String>();
    private final State state = new State();
    private final Data data;
    private HttpServer server;
    private String baseUrl;

    public Gateway(Data data) {
        this.data = data;
        StartupCodes.register(this);
        AccountCodes.register(this);
        BalanceCodes.register(this);
        OtherCodes.register(this);
        MoneyCodes.register(this);
        BillCodes.register(this);
        WeixinCodes.register(this);
        SubAccountCodes.register(this);
        OldCardCodes.register(this);
        OrderPayCodes.register(this);
        QuotaCodes.register(this);
        VerifyCodes.register(this);
        CardCodes.register(this);
        RecordCodes.register(this);
        WealthCodes.register(this);
        LoanCodes.register(this);
        ActivityCodes.register(this);
        ReaderCodes.register(this);
        RechargeCodes.register(this);
        CardJobCodes.register(this);
    }

    public static void main(String[] args) throws Exception {
        Gateway gateway = ensureStarted();
        System.out.println("[gateway] listening at " + gateway.baseUrl + " (Ctrl-C to stop)");
        Thread.currentThread().join();
    }

    /** Starts the gateway once per JVM and returns it. */
    public static synchronized Gateway ensureStarted() throws IOException {
        if (running == null) {
            Gateway gateway = new Gateway(Data.load());
            gateway.start(configuredBaseUrl());
            running = gateway;
        }
        return running;
    }

    /** BASE_URL of the app's config.properties (class path). */
    public static String configuredBaseUrl() throws IOException {
        Properties props = new Properties();
        InputStream in = Gateway.class.getClassLoader().getResourceAsStream("config.properties");
        if (in == null) {
            throw new IOException("config.properties is not on the class path");
        }
        try {
            props.load(in);
        } finally {
            in.close();
        }
        return props.getProperty("BASE_URL");
    }

    public void start(String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "gateway");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public State state() {
        return state;
    }

    public Data data() {
        return data;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** A code that needs a logged-in USRMP. */
    public void on(String code, Handler handler) {
        handlers.put(code, handler);
    }

    /** A code that works without a session. */
    public void onPublic(String code, Handler handler) {
        handlers.put(code, handler);
        publicCodes.add(code);
    }

    private void exchange(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "text/xml;charset=UTF-8";
        String path = ex.getRequestURI().getPath();
        try {
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/img/")) {
                out = Images.stored(state, path.substring(5));
                type = out == null ? "image/png" : "image/jpeg";
                out = out == null ? Images.png(path.substring(5)) : out;
            } else {
                out = answer(path, readAll(ex.getRequestBody())).toXml().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = Reply.fail(REFUSED, "系统错误：" + e).toXml().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** Decodes the body of POST path, checks it and dispatches it to the code's handler. */
    Reply answer(String path, String body) throws Exception {
        String code = path.substring(path.lastIndexOf('/') + 1);
        if (code.endsWith(".xml")) {
            code = code.substring(0, code.length() - 4);
        }
        String plain = decodeBody(body);
        int signAt = plain.lastIndexOf("&sign=");
        Request request = new Request(code, signAt < 0 ? plain : plain.substring(0, signAt), this);
        log(code + " " + request.logText());
        Reply reply;
        if (signAt < 0 || !Request.sign(plain.substring(0, signAt) + "0123456789ABCDEF")
                .equals(plain.substring(signAt + 6))) {
            reply = Reply.fail(BAD_SIGN, "签名校验失败");
        } else if (!handlers.containsKey(code)) {
            reply = Reply.fail(UNKNOWN_CODE, "不支持的交易码" + code);
        } else if (!publicCodes.contains(code) && !loggedIn(request)) {
            reply = Reply.fail(NO_SESSION, "会话已失效，请重新登录");
        } else {
            synchronized (state) {
                reply = handlers.get(code).handle(request);
            }
        }
        log(code + " -> " + reply.code());
        return reply;
    }

    private boolean loggedIn(Request request) {
        synchronized (state) {
            return state.loggedIn(request.user());
        }
    }

    private static String decodeBody(String body) {
        String text = body.startsWith("sText=") ? body.substring(6) : body;
        text = URLDecoder.decode(text, StandardCharsets.UTF_8);
        return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    public static void log(String line) {
        System.out.println("[gateway] " + line);
    }
}
