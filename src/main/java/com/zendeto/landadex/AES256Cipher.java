/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, building a new Cipher
 * on each call. Both methods use the same fixed IV and the caller's raw key bytes, so decrypt
 * reverses encrypt only with the same key.
 */
package com.zendeto.landadex;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Cipher {

        /**
         * CBC needs exactly 16 IV bytes, which these 16 characters supply under the default
         * charset.
         */
        private static byte[] ivBytes = "a2xhcgAAAAAAAAAA".getBytes();

        public static byte[] encrypt(byte[] key, byte[] clear) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            // The key must be 16, 24 or 32 bytes, or init throws InvalidKeyException.
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            // Padding rounds up to the next 16-byte multiple: 20 clear bytes give 32, and 16 give
            // 32 too.
            return cipher.doFinal(clear);
        }

        public static byte[] decrypt(byte[] key, byte[] encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{

            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            // A wrong key usually surfaces here as BadPaddingException.
            return cipher.doFinal(encrypted);

        }
}
