/*
 * Receives CM notifications posted over HTTP. On each service-spec-changed message it re-queries
 * CM for every registered service and keeps the endpoints whose host is not one of this machine's
 * addresses or names. From those it rewrites two files: a tab-separated endpoint map and a PEM
 * trust file. doPost serializes handling under one static lock, because fetchEndpointsFromCM
 * clears and refills endpointMap and hostCertificateMap, and the two persist methods then read
 * them in that order. The static host set must be installed through setIpAddressHostNameList
 * before any notification arrives.
 */
package com.vmware.proxyconfigurator;

import com.vmware.cis.cm.client.ComponentManagerClient;
import com.vmware.cis.cm.common.jaxb.cmnotification.Message;
import com.vmware.cis.cm.common.jaxb.cmnotification.MessageId;
import com.vmware.cis.cm.common.jaxb.cmnotification.Notification;
import com.vmware.cis.cm.common.jaxb.response.Response;
import com.vmware.cis.common.sso.KeyStoreHelper;
import com.vmware.vim.binding.cis.cm.SearchCriteria;
import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.impl.cis.cm.SearchCriteriaImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 *
 * Servlet which performs the following functions
 *
 * 1) Accept notifications from CM
 *    Upon notfication from CM:
 *       - Re-write the endpoints map file and the trusted certificates file
 *
 * 2) Fetch/Parse fresh list of endpoints from CM
 */

public class NotificationServlet extends HttpServlet {

   private static final long serialVersionUID = 1L;

   static Logger logger = Logger.getLogger(NotificationServlet.class);

   /**
    * Per-path attributes of one remote endpoint: the URI authority (host and optional port) it is
    * forwarded to, and which of redirect, plain HTTP and HTTPS its map line grants.
    * fetchEndpointsFromCM always creates entries that accept HTTPS only.
    */
   private class EndpointEntry {
      private final String authority;
      private boolean redirect;
      private boolean acceptHttp;
      private boolean acceptHttps;

      public EndpointEntry(String authority, boolean redirect,
            boolean acceptHttp, boolean acceptHttps) {
         this.authority = authority;
         this.redirect = redirect;
         this.acceptHttp = acceptHttp;
         this.acceptHttps = acceptHttps;
      }

      public String getAuthority() {
         return authority;
      }

      public boolean isRedirect() {
         return redirect;
      }

      public boolean isAcceptHttp() {
         return acceptHttp;
      }

      public boolean isAcceptHttps() {
         return acceptHttps;
      }
   }

   /**
    * Loaded once in the constructor and handed to every ComponentManagerClient created during a
    * fetch.
    */
   private final KeyStore trustStore;
   private final URI cmUri;
   private final String endpointsMapFile;
   private final String trustedCertFile;

   /*
    * This map contains all the endpoints that should be written to the
    * endpointsMapFile. Endpoints are identified by their path. The
    * value is an EndpointEntry object which contains all the other attributes
    * of an endpoint.
    */
   private HashMap<String, EndpointEntry> endpointMap;

   /*
    * List of IP addresses and hostnames of this machine. Endpoints present in
    * CM but not on the current VC are added to the endpointsMapFile.
    */
   private static HashSet<String> ipAddressHostNameList;
   /*
    * Certificates of the vCenter servers which are the provider of endpoints
    * present in CM. This list is used to prepare the trusted certs file.
    */
   private HashMap<String, String[]> hostCertificateMap;

   // synchronize concurrent notifications from CM
   private static Object lockObj = new Object();

   /**
    * Loads the key store from the given path and password, then parses the CM URL. A bad store
    * raises KeyStoreHelperException and a malformed URL raises URISyntaxException, so no servlet
    * is built. Both maps start empty, and the output files are not touched until the first
    * notification.
    */
   public NotificationServlet(String keyStorePath, String keyStorePassword,
         String cmUrl, String endpointsMapFile, String trustedCertFile)
         throws KeyStoreHelper.KeyStoreHelperException, URISyntaxException, SocketException {
      trustStore =
            KeyStoreHelper.loadKeyStore(keyStorePath,
                  keyStorePassword.toCharArray());
      cmUri = new URI(cmUrl);
      this.endpointsMapFile = endpointsMapFile;
      endpointMap = new HashMap<String, EndpointEntry>();
      hostCertificateMap = new HashMap<String, String[]>();
      this.trustedCertFile = trustedCertFile;
   }


   /**
    * Nothing is written to the response; read and parse failures are only logged.
    */
   @Override
   public void doPost(HttpServletRequest request, HttpServletResponse response) {

      logRequest(request);

      try {
         // The lock is static, so even separate servlet instances handle one notification at a
         // time. Without it, one thread could clear and refill the maps while another is writing
         // them out.
         synchronized (lockObj) {
            handleNotification(request.getInputStream());
         }
      } catch (IOException e) {
         logger.error(
               "Caught exception while accessing InputStream of HttpServletRequest",
               e);
      }
   }

   /**
    * This method parses the notifications received from CM and calls another
    * method to re-configure endpoints.
    */
   private void handleNotification(InputStream in) {
      try {
         // The JAXB context is built anew for every notification; the unmarshalled root is treated
         // as a Notification.
         JAXBContext jc =
               JAXBContext.newInstance(Response.class, Notification.class);

         Unmarshaller unmarshaller = jc.createUnmarshaller();
         // parse without DTDs or external entities
         XMLInputFactory xif = XMLInputFactory.newFactory();
         // With DTD support and external entities off, entity declarations in the posted body
         // cannot make the parser pull in local files or remote URLs.
         xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
         xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
         Notification notificationResponse =
               (Notification) unmarshaller.unmarshal(xif.createXMLStreamReader(in));
         logger.debug("Received notification with schema version: "
               + notificationResponse.getSchemaVersion());

         List<Message> notificationMessages = notificationResponse.getMessage();
         for (Message message : notificationMessages) {
            logger.debug("Received notification of type:" + message.getValue());

            // Each SERVICESPECCHANGED message triggers a full refetch, so a notification carrying
            // several of them rewrites the files once per message. When a fetch fails, both files
            // keep their previous contents and the loop moves on.
            if (message.getId() == MessageId.SERVICESPECCHANGED) {
               if (!fetchEndpointsFromCM()) {
                  continue;
               }
               // Endpoints are written before certificates; both methods read the maps that the
               // fetch just refilled.
               persistEndpointsToFile();
               persistCertificatesToFile();
               logger.debug("Service registration in CM has changed. Re-write endpoints");
            } else {
               // TODO: Not handling other notifications
               continue;
            }
         }
      } catch (JAXBException e) {
         logger.error(
               "Caught JAXBException trying to parse notification from CM", e);
      } catch (XMLStreamException e) {
         logger.error(
               "Caught XMLStreamException trying to parse notification from CM", e);
      }

   }

   /**
    * Parses CM and retrieves all the endpoints registered in it. The endpoints
    * belonging to the current vCenter server will not be considered for proxy
    * configuration. Returns false when CM could not be read.
    */
   private boolean fetchEndpointsFromCM() {
      // Returns true once the maps reflect the latest lookup. On an ExecutionException,
      // InterruptedException or URISyntaxException it returns false, and the caller then skips
      // both rewrites.
      try {
         ComponentManagerClient cmClient =
               new ComponentManagerClient(cmUri, trustStore, null);
         SearchCriteria cmSearchCriteria = new SearchCriteriaImpl();
         // Selection method ALL asks CM for every registered service rather than a filtered
         // subset.
         cmSearchCriteria.setSelectionMethod("ALL");
         try {
            // The maps are cleared only after lookup returns, so a failed lookup leaves the
            // previous contents in place.
            ServiceInfo[] serviceInfoList = cmClient.lookup(cmSearchCriteria);
            // the maps hold only what CM has now
            endpointMap.clear();
            hostCertificateMap.clear();
            for (ServiceInfo serviceInfo : serviceInfoList) {
               ServiceEndPoint[] serviceEndPointsList =
                     serviceInfo.getServiceEndPoints();
               for (ServiceEndPoint serviceEndPoint : serviceEndPointsList) {
                  URI serviceURI = serviceEndPoint.getUrl();
                  String sslTrust[] = serviceEndPoint.getSslTrust();

                  // The check is an exact string lookup of the URI host in the set of local
                  // addresses and names; any host not in that set counts as remote.
                  String serviceURIHost = serviceURI.getHost();
                  /*
                   * The endpoints local to the current vCenter server should
                   * not be added to the map
                   */
                  if (!ipAddressHostNameList.contains(serviceURIHost)) {
                     // Only the first endpoint seen for a host records its trust array. Example:
                     // two services on host h1 with different sslTrust arrays keep only the first
                     // array.
                     if (!hostCertificateMap.containsKey(serviceURIHost)) {
                        hostCertificateMap.put(serviceURIHost, sslTrust);
                     }

                     logger.debug("Endpoint located remotely has been detected.");
                     endpointMap.put(serviceURI.getPath(), new EndpointEntry(
                           serviceURI.getAuthority(), false, false, true));
                     logger.debug("Value of authority:"
                           + serviceURI.getAuthority());
                     logger.debug("Value of scheme:" + serviceURI.getScheme());
                     logger.debug("Value of path:" + serviceURI.getPath());
                  }

               }
            }
            return true;

         } catch (ExecutionException e) {
            logger.error(
                  "Caught execution exception while trying to retrieve endpoints from CM.",
                  e);
         } catch (InterruptedException e) {
            logger.error(
                  "Caught InterruptedException while trying to retrieve endpoints from CM.",
                  e);
            // Restores the interrupt flag that catching the exception cleared, so code further up
            // the stack can still see it.
            Thread.currentThread().interrupt();
         }

      } catch (URISyntaxException e) {
         logger.error("Caught exception while trying to parse URI from CM.", e);
      }
      return false;
   }

   /**
    * Creates proxy endpoint configuration entries from the map which stores all
    * the endpoints located remotely.
    *
    * */
   private void persistEndpointsToFile() {
      BufferedWriter out = null;
      File tmpFile = null;

      try {

         // The lines go to a temp file in the default temp directory, which is then copied over
         // endpointsMapFile. A write error before the copy leaves the target as it was, and
         // finally always deletes the temp file.
         tmpFile = File.createTempFile("rhttpproxy",null,null);

         out = new BufferedWriter(new FileWriter(tmpFile));
         for (Map.Entry<String, EndpointEntry> endpoint : endpointMap.entrySet()) {
            String endpointPath = endpoint.getKey();
            String endpointHostName = endpoint.getValue().getAuthority();
            // Every line is typed remotessl, since the map holds only endpoints on other hosts.
            String endpointType = "remotessl";

            // Redirect takes precedence over plain HTTP. The entries built by the fetch have both
            // flags false, so their lines read reject for HTTP and allow for HTTPS.
            String httpAllow = "reject";
            if (endpoint.getValue().isRedirect()) {
               httpAllow = "redirect";
            } else if (endpoint.getValue().isAcceptHttp()) {
               httpAllow = "allow";
            }

            String httpsAllow = "allow";
            if (!endpoint.getValue().isAcceptHttps()) {
               httpsAllow = "reject";
            }

            // Example: path /sdk with authority h1:443 gives "/sdk", "remotessl", "h1:443",
            // "reject", "allow", joined by tab-and-space separators and ended by a newline.
            String endpointEntry =
                  String.format("%1$s \t %2$s \t %3$s \t %4$s \t %5$s\n", endpointPath,
                        endpointType, endpointHostName, httpAllow, httpsAllow);

            out.write(endpointEntry);
         }
         out.flush();
         // Closing before the copy puts all buffered text in the file. The second close in finally
         // then has no effect, as BufferedWriter ignores repeated closes.
         out.close();
         // An empty map still produces an empty file, which replaces the previous map.
         FileUtils.copyFile(tmpFile, new File(endpointsMapFile));
      } catch (IOException e) {
         logger.error("Error in persisting endpoint mappings to file", e);
      } finally {
         if (out != null) {
            try {
               out.close();
            } catch (IOException e) {
               logger.error("Failed to close BufferedWriter while persisting endpoints");
            }
         }
         FileUtils.deleteQuietly(tmpFile);
      }

   }

   /**
    * Store all the vCenter server certificats that are stored in CM in the
    * trusted certificates file.
    *
    * */
   private void persistCertificatesToFile() {
      BufferedWriter out = null;
      File tmpFile = null;

      try {
         // Uses the same temp-file-then-copy scheme as the endpoint map, with one block per host
         // in HashMap iteration order.
         tmpFile = File.createTempFile("rhttpproxy-cert", null, null);

         out = new BufferedWriter(new FileWriter(tmpFile));

         String beginCertificate = "-----BEGIN CERTIFICATE-----";
         String endCertificate = "-----END CERTIFICATE-----";

         for (Map.Entry<String, String[]> endpoint : hostCertificateMap.entrySet()) {
            String[] certificates = endpoint.getValue();
            String pemEntry = "";
            // Each string in a host's sslTrust array is wrapped in BEGIN and END CERTIFICATE
            // lines. Example: a host with two certificates contributes six lines.
            for (String certificate : certificates) {
               pemEntry +=
                     String.format("%1$s\n%2$s\n%3$s\n", beginCertificate,
                           certificate, endCertificate);
            }
            out.write(pemEntry);
         }

         // Flushing pushes the buffered text into the temp file so the copy sees all of it; the
         // writer is closed only in finally.
         out.flush();
         FileUtils.copyFile(tmpFile, new File(trustedCertFile));
      } catch (IOException e) {
         logger.error("Error in persisting trusted certificates to file", e);
      } finally {
         if (out != null) {
            try {
               out.close();
            } catch (IOException e) {
               logger.error("Failed to close BufferedWriter while persisting certificates");
            }
         }
         FileUtils.deleteQuietly(tmpFile);
      }
   }

   /**
    * The set is static and shared by all servlet instances. fetchEndpointsFromCM reads it, so it
    * must be set before the first notification.
    */
   public static void setIpAddressHostNameList(HashSet<String> ipAddressList) {
      ipAddressHostNameList = ipAddressList;
   }

   /**
    * Logs the caller's User-Agent, content length and content type. getContentLength reports -1
    * when the length is unknown.
    */
   private void logRequest(HttpServletRequest request) {
      logger.info("Received request from agent '"
            + request.getHeader("User-Agent") + "' with content-length "
            + request.getContentLength() + " and content-type '"
            + request.getContentType() + "'");

      logger.debug("Received request from agent '"
            + request.getHeader("User-Agent") + "' with content-length "
            + request.getContentLength() + " and content-type '"
            + request.getContentType() + "'");
   }

}
