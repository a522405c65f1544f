/*
 * Builds an embedded TcServer with one HTTP endpoint on the configured port and one service that
 * routes /pcnotification to a NotificationServlet. The constructor collects this host's interface
 * addresses and names, installs them on the servlet class, and creates the servlet from the key
 * store, CM URL and output file paths. start then runs the server and blocks until it shuts down.
 * If the servlet cannot be created, the error is logged and the service slot is left null.
 */
package com.vmware.proxyconfigurator;

import com.vmware.cis.common.sso.KeyStoreHelper;
import com.vmware.vim.vmomi.server.http.Endpoint;
import com.vmware.vim.vmomi.server.http.Service;
import com.vmware.vim.vmomi.server.http.impl.HttpEndpoint;
import com.vmware.vim.vmomi.server.http.impl.ServiceImpl;
import com.vmware.vim.vmomi.server.http.impl.TcServer;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * This class initializes the TCServer using the parameters that are passed to
 * it.
 *
 */
public class ProxyConfigHttpServer {

   private TcServer server;
   private int httpPort;
   private final String keyStorePath;
   /**
    * Not final, because it is overwritten with an empty string once the servlet has been built.
    */
   private String keyStorePassword;
   private final String cmUrl;
   private final String endpointsMapFile;
   private final String trustedCertFile;
   private static final String notificationServicePath = "/pcnotification";

   static Logger logger = Logger.getLogger(ProxyConfigHttpServer.class);

   public ProxyConfigHttpServer(int httpPort, final String keyStorePath,
         String keyStorePassword, final String cmUrl,
         final String endpointsMapFile, String trustedCertFile) {
      this.httpPort = httpPort;
      this.keyStorePath = keyStorePath;
      this.keyStorePassword = keyStorePassword;
      this.cmUrl = cmUrl;
      this.endpointsMapFile = endpointsMapFile;
      this.trustedCertFile = trustedCertFile;

      // Endpoints and services are built in the constructor, so the servlet's key store is already
      // loaded before start is called.
      server = new TcServer();
      server.setEndpoints(createHttpEndpoint());
      server.setServices(createNotificationService());
   }

   public void start() {
      try {
         // start and wait for the server to shut down
         server.start();
         // join blocks the calling thread, so start returns only after the server stops or fails.
         // Exceptions from either call are only logged.
         server.join();
      } catch (Exception e) {
         logger.error("Failed to start TcServer", e);
      }
   }

   public void stop() {
      try {
         server.stop();
      } catch (Exception e) {
         logger.error("Failed to stop TcServer", e);
      }
   }

   private Endpoint[] createHttpEndpoint() {
      Endpoint[] endpoints = new Endpoint[1];
      HttpEndpoint httpEndpoint = new HttpEndpoint(httpPort);
      endpoints[0] = httpEndpoint;
      return endpoints;
   }

   private Service[] createNotificationService() {
      Service[] services = new Service[1];

      NotificationServlet notificationServlet = null;
      try {
         /*
          * Forward the set of IP addresses and hostnames of this server to the
          * notification servlet. This is important because the notification
          * servlet identifies endpoints local to this server based on whether
          * the endpoint is registered with CM with the same hostname or not.
          */
         NotificationServlet
               .setIpAddressHostNameList(fetchNetworkInterfaces());

         // If this constructor throws, control jumps to a catch, and the password clear below does
         // not run.
         notificationServlet =
               new NotificationServlet(keyStorePath, keyStorePassword, cmUrl,
                     endpointsMapFile, trustedCertFile);
         // Erase the keyStorePassword after passing it to
         // NotificationServlet
         keyStorePassword = "";
      } catch (KeyStoreHelper.KeyStoreHelperException e) {
         logger.error(
               "Failed to initialize Notification Servlet due to keyStore issues."
                     + "Notifications will not be processed", e);
      } catch (SocketException e) {
         logger.error("Failed to bind to socket", e);
      } catch (URISyntaxException e) {
         logger.error("Failed to parse URI", e);
      }

      // Without a servlet, services[0] stays null and no path is registered for notifications.
      if (null != notificationServlet) {
         Service notificationService = new ServiceImpl();
         notificationService.setPath(notificationServicePath);
         notificationService.setServlet(notificationServlet);
         services[0] = notificationService;
      }

      return services;
   }

   private HashSet<String> fetchNetworkInterfaces() throws SocketException {
      HashSet<String> ipAddressHostNameList = new HashSet<String>();
      Enumeration<NetworkInterface> nets =
            NetworkInterface.getNetworkInterfaces();
      for (NetworkInterface netint : Collections.list(nets)) {
         Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
         for (InetAddress inetAddress : Collections.list(inetAddresses)) {
            ipAddressHostNameList.add(inetAddress.getHostAddress());
            ipAddressHostNameList.add(inetAddress.getHostName());
            logger.debug("InetAddress:" + inetAddress.getHostAddress());
         }
      }

      return ipAddressHostNameList;
   }
}
