package com.fendatro.android.assetcontrol.helpers;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecurityHelper {

    /**
     * MD5 of the UTF-8 text as 32 lowercase hex digits, as the login service expects the password.
     */
    public static String getMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Raw 16-byte MD5 of the file's content, or null when the file cannot be read.
     */
    public static byte[] getMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                md5.update(buf, 0, len);
            }
            return md5.digest();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * AES with a key bound to this device: the MD5 of its ANDROID_ID, the serial the license is
     * registered with. The data are digests, so ECB with PKCS5 padding is enough. Returns null
     * when the device has no ANDROID_ID or encryption fails.
     */
    public static byte[] encrypt(Context context, byte[] data) {
        String serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (serial == null) return null;

        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(serial.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
