// Stand-in for com.etiantian.unite.utils.simple.UrlSigUtil (a URL-signing helper, not served by
// any registry). Own simple design written from this project's callers: the signature is the
// lower-case hex HMAC-SHA256, keyed with the key given to setKey, of
// "<api>?<name1>=<value1>&<name2>=<value2>..." with the arguments sorted by name (null values as
// empty text).
package com.etiantian.unite.utils.simple;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class UrlSigUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static volatile String sKey;

    private UrlSigUtil() {
    }

    public static void setKey(String key) {
        sKey = key;
    }

    /**
     * Throws IllegalStateException when no key was set.
     */
    public static String makeSigSimple(String api, Map<String, String> args) {
        String key = sKey;
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException("UrlSigUtil.setKey was not called");
        }
        StringBuilder text = new StringBuilder(api == null ? "" : api).append('?');
        if (args != null) {
            boolean first = true;
            for (Map.Entry<String, String> e : new TreeMap<>(args).entrySet()) {
                if (!first) {
                    text.append('&');
                }
                first = false;
                text.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
            byte[] sig = mac.doFinal(text.toString().getBytes(UTF_8));
            StringBuilder hex = new StringBuilder(sig.length * 2);
            for (byte b : sig) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
