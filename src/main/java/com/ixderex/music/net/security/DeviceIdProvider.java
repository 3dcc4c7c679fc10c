/*
 * Encrypts a device id string with a DES key held by a lazily created singleton and returns the
 * ciphertext as uppercase hex through HexEncoder. The static block creates the instance and sets
 * the key when the class loads, so getInstance callers get a keyed cipher. encrypt turns the
 * string into GBK bytes and stores the ciphertext in an ISO-8859-1 string, one char per byte.
 * HexEncoder turns those chars back into the same bytes before hex-encoding them.
 */
package com.ixderex.music.net.security;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Used to encrypt DeviceId.
 * 
 */
public class DeviceIdProvider {

    private char[] base64Chars = new char[]
            { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
                    'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y',
                    'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k',
                    'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w',
                    'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8',
                    '9', '+', '/', '=' };
    private byte[] decodeTable = new byte[256];

    private Cipher cipher = null;

    static {
        // Runs before the declaration of instance below. That declaration has no initializer, so
        // the instance created here is kept. Adding "= null" there would discard it along with its
        // key.
        DeviceIdProvider.getInstance().setKey("YOUR_KEY");
    }

    private static DeviceIdProvider instance;

    private DeviceIdProvider() {
        int i;
        for (i = 0; i < 256; i++)
            decodeTable[i] = -1;
        for (i = 65; i <= 90; i++) {
            decodeTable[i] = (byte) (0 + (i - 65));
        }
        for (i = 97; i <= 122; i++) {
            decodeTable[i] = (byte) (26 + (i - 97));
        }
        for (i = 48; i <= 57; i++) {
            decodeTable[i] = (byte) (52 + (i - 48));
        }
        decodeTable[43] = 62;
        decodeTable[47] = 63;

        try {
            // If no DES cipher is available, cipher stays null, and encryptToHex then throws.
            // getDeviceId in NetRequest turns that into a null id.
            cipher = Cipher.getInstance("DES");
        } catch (NoSuchAlgorithmException e) {
            instance = null;
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            instance = null;
            e.printStackTrace();
        }
    }

    public static DeviceIdProvider getInstance() {
        if (instance == null) {
            instance = new DeviceIdProvider();
        }
        return instance;
    }

    private Key key;

    private String encrypt(String dataStr) throws UnsupportedEncodingException,
            InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        String temp = null;
        // The cipher is re-initialized with the current key on every call, so a later setKey
        // applies to the next encryption.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        int offset = 0;
        byte[] data = dataStr.getBytes("GBK");
        byte outDataBytes[] = new byte[256];
        while (true) {
            try {
                offset = cipher.doFinal(data, 0, data.length, outDataBytes, 0);
                break;

            } catch (ShortBufferException e) {
                // Starts with a 256-byte buffer and doubles it until doFinal fits. offset receives
                // the number of bytes actually written.
                outDataBytes = new byte[(2 * outDataBytes.length)];

            }
        }
        // ISO-8859-1 maps each byte 0 to 255 to one char, so this string keeps the exact
        // ciphertext bytes for HexEncoder.
        temp = new String(outDataBytes, 0, offset, "iso-8859-1");
        return temp;
    }

    public String encryptToHex(String dataStr)
            throws UnsupportedEncodingException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        return HexEncoder.toHex(encrypt(dataStr));
    }

    public void setKey(String keyStr) {
        byte[] arrayKey = keyStr.getBytes();
        // Uses the whole default-charset byte form of keyStr as the DES key material.
        key = new SecretKeySpec(arrayKey, 0, arrayKey.length, "DES");
    }

}
