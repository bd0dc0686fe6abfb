/*
 * Encrypts and decrypts strings with AES under a key derived from a password. The password's bytes
 * are hashed with MD5, and the 16-byte digest becomes the AES key. encrypt runs md5Key, encryptAes
 * and bytesToHex in turn to give uppercase hex text. decrypt undoes this through md5Key,
 * hexToBytes and decryptAes. The class keeps no fields, so one instance can serve any number of
 * calls.
 */
package contactos.dorsatia.es.android_contactos;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 128 bits, MD5 system key hash.
 */
public class AesCipher {

    /**
     * Writes b as two uppercase hex digits, high nibble first. The mask after the shift drops the
     * sign extension, so (byte)0xAB, which is -85, gives 'A' and then 'B'.
     */
    private void appendHexByte(StringBuffer buffer, byte b) {
        buffer.append("0123456789ABCDEF".charAt((b >> 4) & 0xf));
        buffer.append("0123456789ABCDEF".charAt(b & 0xf));
    }

    private byte[] decryptAes(byte[] keyBytes, byte[] textBytes)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        byte[] key = keyBytes;
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(textBytes);
    }


    private byte[] encryptAes(byte[] keyBytes, byte[] textBytes)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] key = keyBytes;
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        return cipher.doFinal(textBytes);

    }

    /**
     * Returns the 16-byte MD5 digest of keyBytes. Wrapping it in a SecretKeySpec and reading
     * getEncoded back yields those same bytes as the AES-128 key.
     */
    private byte[] md5Key(byte[] keyBytes) throws NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] thedigest = md.digest(keyBytes);

        SecretKeySpec skc = new SecretKeySpec(thedigest, "AES");

        return skc.getEncoded();
    }

    /**
     * Reads two characters per byte, in either case. An odd trailing character is ignored because
     * size rounds down, and non-hex text throws NumberFormatException. For "0AFF", "0A" gives 10
     * and "FF" gives 255, which byteValue narrows to -1.
     */
    private byte[] hexToBytes(String inString) {
        int size = inString.length() / 2;
        byte[] rv = new byte[size];

        for (int i = 0; i < size; i += 1) {
            String strByte;
            Integer iByte;
            strByte = inString.substring(i * 2, i * 2 + 2);
            iByte = Integer.valueOf(strByte, 16);
            rv[i] = iByte.byteValue();
        }

        return rv;
    }

    private String bytesToHex(byte[] buf) {
        if (buf == null)
            return "";

        StringBuffer result = new StringBuffer(2 * buf.length);
        for (byte b : buf) {
            appendHexByte(result, b);
        }
        return result.toString();
    }

    public String decrypt(String plaintextPassword, String hexEncryptedTextBytes)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        byte[] encKey = md5Key(plaintextPassword.getBytes());
        byte[] decrypted = decryptAes(encKey, hexToBytes(hexEncryptedTextBytes));
        // new String decodes with the platform default charset, the same one encrypt relies on
        // through getBytes.
        return new String(decrypted);
    }


    public String encrypt(String plaintextPassword, String plaintextBytes)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        byte[] encKey = md5Key(plaintextPassword.getBytes());
        byte[] encrypted = encryptAes(encKey, plaintextBytes.getBytes());
        return bytesToHex(encrypted);
    }

}
