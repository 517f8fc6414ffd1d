/*
 * Decrypts hex-encoded AES ciphertext in CBC mode with PKCS5 padding, using a key taken from a
 * password string. decrypt turns the password into a 16-byte key via createAESKey, sets up the
 * cipher with a 16-byte IV of zeros, converts the hex text with hexStringToByteArray and decodes
 * the plaintext as UTF-8. It returns null when the text or password is empty, and an empty string
 * when the data has a wrong block size or padding.
 */
package de.lanvevik.wbpro.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryption {
    private static final String AES_CBC_PKCS5_PADDING = "AES/CBC/PKCS5Padding";
    private static final String AES_NAME = "AES";
    private static final String CHARSET_UTF8 = "UTF-8";

    private static Key createAESKey(String password) {
        byte[] passwordBytes = new byte[0];
        try {
            passwordBytes = password.getBytes(CHARSET_UTF8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Es wird nur ein Array mit 128 Bit erstellt, der Rest bleibt mit Nullen aufgefüllt;
        // längere Passwörter werden nach 16 Bytes abgeschnitten.
        byte[] keybytes = new byte[16];
        Arrays.fill(keybytes, (byte) 0);
        System.arraycopy(passwordBytes, 0, keybytes, 0, Math.min(passwordBytes.length, keybytes.length));
        // Sixteen key bytes select AES-128.
        return new SecretKeySpec(keybytes, AES_NAME);
    }


    /**
     * Decrypt the hex encoded text using AES with key.
     */
    public static String decrypt(String toDecode, String password) {
        // TextUtils.isEmpty treats null and "" alike, so either input gives null.
        if (TextUtils.isEmpty(toDecode) || TextUtils.isEmpty(password))
            return null;

        Key key = createAESKey(password);

        // Matches the 16-byte AES block length; data must have been encrypted with this same IV to
        // decrypt correctly.
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(AES_CBC_PKCS5_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        } catch (NoSuchAlgorithmException e) {
            Log.e("AESEncryption", "No such algorithm!");
        } catch (NoSuchPaddingException e) {
            Log.e("AESEncryption", "No such padding!");
        } catch (InvalidKeyException e) {
            Log.e("AESEncryption", "Invalid Key!");
        } catch (InvalidAlgorithmParameterException e) {
            Log.e("AESEncryption", "Invalid Algorithm Parameter!");
        }

        byte[] decodedToByte = hexStringToByteArray(toDecode);
        byte[] decoded;
        try {
            // CBC decryption needs a whole number of 16-byte blocks, so valid hex input has a
            // length that is a multiple of 32 characters, e.g. 64 characters for two blocks.
            decoded = cipher.doFinal(decodedToByte);
        } catch (IllegalBlockSizeException e) {
            Log.e("AESEncryption", "Illegal Block Size!");
            return "";
        } catch (BadPaddingException e) {
            Log.e("AESEncryption", "Bad padding!");
            return "";
        }
        String result = null;
        try {
            result = new String(decoded, CHARSET_UTF8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads two characters per byte, high nibble first: "1f" gives (1 << 4) + 15 = 31. An
     * odd-length string yields an empty array.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        if (len % 2 != 0) return new byte[0];
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
