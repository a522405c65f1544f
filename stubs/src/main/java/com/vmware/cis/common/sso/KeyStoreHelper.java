/*
 * Stand-in for the SSO library's key store helper.
 */
package com.vmware.cis.common.sso;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class KeyStoreHelper {

   public static class KeyStoreHelperException extends Exception {
      private static final long serialVersionUID = 1L;

      public KeyStoreHelperException(String message, Throwable cause) {
         super(message, cause);
      }
   }

   public static KeyStore loadKeyStore(String path, char[] password)
         throws KeyStoreHelperException {
      try (InputStream in = new FileInputStream(path)) {
         KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
         keyStore.load(in, password);
         return keyStore;
      } catch (IOException | GeneralSecurityException e) {
         throw new KeyStoreHelperException("Failed to load key store " + path, e);
      }
   }
}
