// Stand-in for the security framework's SecurityUtil: signs inter-service (ISC) requests as
// "<service>-<millis>-<HMAC-SHA256 of service + millis>" with the private key from the rules files.
package com.adventnet.iam.security;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {

    private static volatile byte[] privateKey;

    static void setPrivateKey(String key) {
        privateKey = key.getBytes(StandardCharsets.UTF_8);
    }

    public static String sign() throws Exception {
        return sign(SecurityFilterProperties.getServiceName(), System.currentTimeMillis());
    }

    /**
     * Also used by the queue-server stand-in to check a signature it received.
     */
    public static String sign(String service, long millis) throws Exception {
        if (privateKey == null) {
            throw new IllegalStateException("ISC private key is not loaded");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(privateKey, "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal((service + millis).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return service + "-" + millis + "-" + hex;
    }
}
