/*
 * Stand-in for the QR login server (a sign-in service, not rebuilt): an HTTPS server on
 * 127.0.0.1, reached as qrlogin.taobao.com through stubs/hosts, with the certificate in the given
 * key store (stubs/qrlogin.jks is the one the test JVM trusts). generateNoLoginQRCode.do issues a
 * code (success, message, url, t, at) and loginByQRCode.do?t=&at= answers its "code", with the
 * token once confirmed; the phone's part is played through codes.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class QrLoginServer {
    public final QrCodeBook codes = new QrCodeBook();
    private final HttpsServer mServer;
    private volatile String mLastDsp;

    private QrLoginServer(int port, String keyStore) throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/qrcodelogin/generateNoLoginQRCode.do", exchange -> {
            mLastDsp = StubHttp.fields(exchange).get("dsp");
            QrCodeBook.Code code = codes.issue();
            StubHttp.reply(exchange, 200, "{\"success\":true,\"message\":\"\",\"url\":\"" + code.url
                    + "\",\"t\":" + code.t + ",\"at\":\"" + code.at + "\"}");
        });
        mServer.createContext("/qrcodelogin/loginByQRCode.do", exchange -> {
            Map<String, String> fields = StubHttp.fields(exchange);
            String[] status = codes.status(Long.parseLong(fields.get("t")), fields.get("at"));
            StubHttp.reply(exchange, 200, "{\"code\":\"" + status[0] + "\""
                    + (status[1] != null ? ",\"token\":\"" + status[1] + "\"" : "") + "}");
        });
        mServer.start();
    }

    public static QrLoginServer start(int port, String keyStore) throws IOException, GeneralSecurityException {
        return new QrLoginServer(port, keyStore);
    }

    /** The dsp parameter of the last code request. */
    public String lastDsp() {
        return mLastDsp;
    }

    public void stop() {
        mServer.stop(0);
    }
}
