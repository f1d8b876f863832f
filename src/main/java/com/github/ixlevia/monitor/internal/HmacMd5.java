package com.github.ixlevia.monitor.internal;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 上传签名：以 app key 为密钥对 meta 做 HMAC-MD5，输出大写十六进制。
 */
final class HmacMd5 {

    private static final String ALGORITHM = "HmacMD5";
    private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();

    private HmacMd5() {
    }

    /**
     * Key and data are both read as UTF-8. The result is always 32 characters.
     */
    static String signHexUpper(String key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
        byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        char[] out = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            out[i * 2] = HEX_UPPER[(digest[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX_UPPER[digest[i] & 0x0F];
        }
        return new String(out);
    }
}
