/*
 * Recovers the license key string embedded in this class. get() Base64-decodes the stored AES key
 * and the stored blob, splits the blob into a 16-byte IV and the ciphertext, decrypts the
 * ciphertext with AESCrypt and reads the bytes as UTF-8. Any crypto or encoding failure is logged
 * and get() returns null, so callers must cope with a null key.
 */
package com.ralrezo.billing;

import android.util.Base64;
import android.util.Log;

import com.ralrezo.aes.AESCrypt;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

public class LicenseKey {

    // IV (16 bytes) prepended to encrypted license key

    // base64-encoded result from encrypting the license key
    // using Base64AesKey (for in-app billing)
    private static final String Base64EncryptedLicenseKeyWithIV =
            "H8Hg9kSWlemk/HhA3WQydR95i7WpBi8NH1Ol24YMZGcaBXlGdWpOcNTD7ba5MXpbxSSO0lRY4cD/W70qXPVCd9RPGbE6b9Jr4oTZqaUTu09MqKOwu2gqLHQTTvs5ffmsr9oA8n/XBnMLLpy4T/HWPLMoh9NfIsKq/7qM9MG56QygBHA3d4ePAqgS+RU5jSgXegqIimUpF/1N/2gLSWaeXp+/BHkiJQreRrrF37Fu5YvgmgqzkOXGnyHM9rgSoqLMcPuH5La9BArbV7KEEebqQ9OLsxGH+gXHxwjPEY57C5dbnZ8kDAw+lCw3BhmYeWRGqfbEDGvXgFZoRdT/evFIVWjoHZ6qyKwEanO5IOlgGv+r14N0Fx2fANd9MnYZBqKzgJsSdH+ui12xPP5J6w3soTG0kIhW7LZqFk1WiUVr1q8YfgTbiGHSvlSCFqCxkfL6mjGzhLaO7njxqPtylnPP8eBseDMwG73dda8kOgGjv6loDJHVz15IOmAmfNysawMPGlWRmscZoe2ygKwE8+f3msjLmpNOyqhkNN3JJ5oeVgo=";

    // AES key used to decrypt the license key
    private static final String Base64AesKey = "A59AvnVjYDp8+fDBxO3ILIdcTdZw2ii/NnRsQTW5xis=";

    private static final String ALGORITHM_AES = "AES";

    static private final String CHARSET_UTF8 = "UTF-8";
    private static final String TAG = LicenseKey.class.getSimpleName();

    static public String get() {
        byte[] key = Base64.decode(Base64AesKey, Base64.NO_WRAP);
        // The blob layout is fixed: bytes 0 to 15 are the IV and every byte from 16 on is
        // ciphertext. A 48-byte blob, for example, gives a 16-byte IV and 32 bytes of ciphertext.
        byte[] encryptedLicenseWithIV = Base64.decode(Base64EncryptedLicenseKeyWithIV, Base64.NO_WRAP);

        // get IV
        byte[] iv = Arrays.copyOfRange(encryptedLicenseWithIV, 0, 16);

        // get msg
        byte[] encryptedLicense = Arrays.copyOfRange(encryptedLicenseWithIV, 16, encryptedLicenseWithIV.length);

        try {
            // The key length selects the AES variant. A key of an invalid AES length makes
            // decryption throw, and that exception is caught below.
            SecretKeySpec keySpec = new SecretKeySpec(key, ALGORITHM_AES);
            byte[] decryptedLicense = AESCrypt.decrypt(keySpec, iv, encryptedLicense);
            return new String(decryptedLicense, CHARSET_UTF8);
        } catch (GeneralSecurityException e) {
            Log.v(TAG, "get: " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.v(TAG, "get: " + e.getMessage());
        }
        return null;
    }
}
