/*
 * Stand-in part, shared by the TyidService stand-in and the QR login server stand-in: the QR login
 * codes they issue. Each code goes 10000 (shown) -> 10001 (scanned by the phone) -> 10006 with a
 * token (confirmed on the phone), or 10004 once expired; the phone's part is played through
 * scan, confirm and expire, which take the bar code's url as the phone reads it.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class QrCodeBook {
    public static final String START = "10000";
    public static final String SCANNED = "10001";
    public static final String EXPIRED = "10004";
    public static final String CONFIRMED = "10006";

    private static final AtomicLong LAST_TIME = new AtomicLong();

    public static class Code {
        public final long t;
        public final String at;
        public final String url;
        String status = START;
        String token;
        String account;

        Code(long t, String at) {
            this.t = t;
            this.at = at;
            this.url = "https://qrlogin.taobao.com/scan?at=" + at;
        }
    }

    private final List<Code> mCodes = new ArrayList<Code>();

    public synchronized Code issue() {
        long t = Math.max(System.currentTimeMillis(), LAST_TIME.get() + 1);
        LAST_TIME.set(t);
        Code code = new Code(t, UUID.randomUUID().toString().replace("-", ""));
        mCodes.add(code);
        return code;
    }

    public synchronized int issued() {
        return mCodes.size();
    }

    /** The status of the code with that t and at (10004 for a code it never issued), and its token once confirmed. */
    public synchronized String[] status(long t, String at) {
        for (Code code : mCodes) {
            if (code.t == t && code.at.equals(at)) {
                return new String[] {code.status, code.token};
            }
        }
        return new String[] {EXPIRED, null};
    }

    public synchronized void scan(String url) {
        find(url).status = SCANNED;
    }

    public synchronized void confirm(String url, String account) {
        Code code = find(url);
        code.status = CONFIRMED;
        code.account = account;
        code.token = UUID.randomUUID().toString();
    }

    public synchronized void expire(String url) {
        find(url).status = EXPIRED;
    }

    /** The account a confirmed code's token logs in, once; null for any other token. */
    public synchronized String redeem(String token) {
        for (Code code : mCodes) {
            if (token != null && token.equals(code.token)) {
                code.token = null;
                return code.account;
            }
        }
        return null;
    }

    private Code find(String url) {
        for (Code code : mCodes) {
            if (code.url.equals(url)) {
                return code;
            }
        }
        throw new IllegalArgumentException("no bar code " + url);
    }
}
