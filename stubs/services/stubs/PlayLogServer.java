/*
 * Replacement for the story site's play log (Config.SERVER_VIDEO_URL): a small HTTP server on
 * 127.0.0.1:80, reached as www.storyhost.example through stubs/hosts. It keeps each record POSTed
 * to /tv/lg/video-log and lists the records it holds on GET, one form-encoded record a line.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlayLogServer {
    private final HttpServer mServer;
    private final List<Map<String, String>> mRecords = new ArrayList<Map<String, String>>();

    private PlayLogServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        mServer.createContext("/tv/lg/video-log", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> record = StubHttp.fields(exchange);
                synchronized (mRecords) {
                    mRecords.add(record);
                    mRecords.notifyAll();
                }
                StubHttp.reply(exchange, 200, "{\"success\":true}");
            } else {
                StringBuilder list = new StringBuilder();
                for (Map<String, String> record : records()) {
                    StringBuilder line = new StringBuilder();
                    record.forEach((key, value) -> line.append(line.length() > 0 ? "&" : "").append(key).append('=').append(value));
                    list.append(line).append('\n');
                }
                StubHttp.reply(exchange, 200, list.toString());
            }
        });
        mServer.start();
    }

    public static PlayLogServer start() throws IOException {
        return new PlayLogServer();
    }

    public List<Map<String, String>> records() {
        synchronized (mRecords) {
            return new ArrayList<Map<String, String>>(mRecords);
        }
    }

    /** Waits up to timeoutMillis for a first record; null when none came. */
    public Map<String, String> awaitRecord(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (mRecords) {
            while (mRecords.isEmpty() && System.currentTimeMillis() < end) {
                mRecords.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return mRecords.isEmpty() ? null : mRecords.get(0);
        }
    }

    public void stop() {
        mServer.stop(0);
    }
}
