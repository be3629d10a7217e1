/*
 * Each call builds a fresh Cipher from the fixed key, so no cipher state is shared between
 * threads. Encryption failures become a general BizException carrying the cause's message;
 * decryption failures carry the token error code and the caller's own message.
 */
package com.jalvivik.mscore.util;

import com.jalvivik.mscore.exception.BizCode;
import com.jalvivik.mscore.exception.BizException;
import com.jalvivik.mscore.util.security.SecurityCoder;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * DES layer around the token, through the BouncyCastle provider that SecurityCoder registers. The
 * cipher text is URL-safe Base64, so it can travel in an HTTP header.
 */
public class SecurityUtil extends SecurityCoder {

    private static final String DES = "DES";
    /**
     * ECB encrypts each 8-byte block on its own, so the same plain text always gives the same
     * cipher text.
     */
    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
    private static final String DES_KEY = "<DES_SECRET_KEY>";

    public static String encryptDes(String value) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Padding characters are dropped; the URL decoder used on the way back accepts input
            // without them.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(encrypted);
        } catch (Exception e) {
            throw new BizException("加密失败:" + e.getMessage());
        }
    }

    /**
     * A value that does not decrypt throws BizException(UNAUTHORIZED_TOKEN_ERROR, errorMsg).
     */
    public static String decryptDes(String value, String errorMsg) {
        try {
            // Bad Base64, a wrong length, bad padding or a null value all throw here and end in
            // the catch below.
            byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getUrlDecoder().decode(value));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new BizException(BizCode.UNAUTHORIZED_TOKEN_ERROR.value(), errorMsg);
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        // DESKeySpec uses the first 8 bytes of the key and throws if there are fewer.
        DESKeySpec keySpec = new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES, BouncyCastleProvider.PROVIDER_NAME);
        // Naming the provider makes getInstance throw NoSuchProviderException when it is not
        // registered, which the callers turn into a BizException.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION, BouncyCastleProvider.PROVIDER_NAME);
        cipher.init(mode, keyFactory.generateSecret(keySpec));
        return cipher;
    }
}
