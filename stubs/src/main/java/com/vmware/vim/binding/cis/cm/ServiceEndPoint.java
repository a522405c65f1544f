/*
 * Stand-in for CM's binding: an endpoint of a service, with the certificates
 * (base64 DER) that its host presents.
 */
package com.vmware.vim.binding.cis.cm;

import java.net.URI;

public class ServiceEndPoint {
   private final URI url;
   private final String[] sslTrust;

   public ServiceEndPoint(URI url, String[] sslTrust) {
      this.url = url;
      this.sslTrust = sslTrust;
   }

   public URI getUrl() {
      return url;
   }

   public String[] getSslTrust() {
      return sslTrust;
   }
}
