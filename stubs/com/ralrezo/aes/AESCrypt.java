// Stand-in for the decoder of LicenseKey's hidden billing key. It decodes nothing: the key stays
// hidden, LicenseKey.get() returns null and the app starts no billing.
package com.ralrezo.aes;

import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

public class AESCrypt {
    public static byte[] decrypt(SecretKeySpec key, byte[] iv, byte[] message) throws GeneralSecurityException {
        throw new GeneralSecurityException("no decoder here");
    }
}
