/*
 * Stand-in for the TOP REST gateway (an account service, not rebuilt): an HTTP server on
 * 127.0.0.1:80, reached as gw.api.taobao.com through stubs/hosts. taobao.user.buyer.get answers
 * the nick of a session listed in stubs/top-sessions.properties (session=nick), and an
 * error_response for any other. It keeps the fields of the last request.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

public class TopGateway {
    private final HttpServer mServer;
    private final Properties mSessions = new Properties();
    private volatile Map<String, String> mLastRequest;

    private TopGateway() throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream("stubs/top-sessions.properties"), StandardCharsets.UTF_8)) {
            mSessions.load(in);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        mServer.createContext("/router/rest", exchange -> {
            Map<String, String> fields = StubHttp.fields(exchange);
            mLastRequest = fields;
            String nick = fields.get("session") == null ? null : mSessions.getProperty(fields.get("session"));
            // Only method and session are checked here. app_key, timestamp and sign are ignored,
            // unlike the real TOP gateway, which rejects a request whose sign does not match its
            // parameters.
            if ("taobao.user.buyer.get".equals(fields.get("method")) && nick != null) {
                StubHttp.reply(exchange, 200, "{\"user_buyer_get_response\":{\"user\":{\"nick\":\"" + nick + "\"}}}");
            } else {
                StubHttp.reply(exchange, 200, "{\"error_response\":{\"code\":27,\"msg\":\"Invalid session\"}}");
            }
        });
        mServer.start();
    }

    public static TopGateway start() throws IOException {
        return new TopGateway();
    }

    public Map<String, String> lastRequest() {
        return mLastRequest;
    }

    public void stop() {
        mServer.stop(0);
    }
}
