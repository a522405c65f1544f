/*
 * Stand-in for the CM client. The CM server can't be had here: lookup reads a
 * registry text file from the CM URL (file:, http: or https:, trusting the
 * certificates of the trust store), one endpoint a line:
 *    serviceId url sslTrust...
 * '#' starts a comment; the lines of one serviceId make one service.
 */
package com.vmware.cis.cm.client;

import com.vmware.vim.binding.cis.cm.SearchCriteria;
import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;

public class ComponentManagerClient {
   private final URI cmUri;
   private final KeyStore trustStore;
   private final HostnameVerifier hostnameVerifier;

   // a null hostnameVerifier keeps the default one
   public ComponentManagerClient(URI cmUri, KeyStore trustStore,
         HostnameVerifier hostnameVerifier) {
      this.cmUri = cmUri;
      this.trustStore = trustStore;
      this.hostnameVerifier = hostnameVerifier;
   }

   public ServiceInfo[] lookup(SearchCriteria searchCriteria)
         throws ExecutionException, InterruptedException, URISyntaxException {
      if (!"ALL".equals(searchCriteria.getSelectionMethod())) {
         throw new ExecutionException(new UnsupportedOperationException(
               "Selection method not supported: "
                     + searchCriteria.getSelectionMethod()));
      }
      Map<String, List<ServiceEndPoint>> services =
            new LinkedHashMap<String, List<ServiceEndPoint>>();
      for (String line : readRegistry()) {
         String[] fields = line.replaceFirst("#.*", "").trim().split("\\s+");
         if (fields.length < 2) {
            continue;
         }
         if (!services.containsKey(fields[0])) {
            services.put(fields[0], new ArrayList<ServiceEndPoint>());
         }
         services.get(fields[0]).add(new ServiceEndPoint(new URI(fields[1]),
               Arrays.copyOfRange(fields, 2, fields.length)));
      }
      List<ServiceInfo> serviceInfos = new ArrayList<ServiceInfo>();
      for (List<ServiceEndPoint> endPoints : services.values()) {
         serviceInfos.add(new ServiceInfo(endPoints.toArray(new ServiceEndPoint[0])));
      }
      return serviceInfos.toArray(new ServiceInfo[0]);
   }

   private List<String> readRegistry() throws ExecutionException {
      try {
         URLConnection connection = cmUri.toURL().openConnection();
         if (connection instanceof HttpsURLConnection) {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                  .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(sslContext.getSocketFactory());
            if (hostnameVerifier != null) {
               https.setHostnameVerifier(hostnameVerifier);
            }
         }
         try (InputStream in = connection.getInputStream()) {
            return IOUtils.readLines(in, StandardCharsets.UTF_8);
         }
      } catch (IOException | GeneralSecurityException e) {
         throw new ExecutionException("Failed to read CM registry " + cmUri, e);
      }
   }
}
