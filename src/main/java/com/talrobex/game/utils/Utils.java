package com.talrobex.game.utils;

import com.talrobex.game.web.BuildConfig;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * @return the 32-character lower-case hex MD5 of the UTF-8 bytes of {@code text}
     */
    public static String stringTo32LowerCaseMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                // & 0xff reads the byte as unsigned, and %02x keeps a leading zero, so the 16
                // bytes always give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the client type by which the app names itself to the game page
     */
    public static String getClientType() {
        return BuildConfig.FROM;
    }
}
