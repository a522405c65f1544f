/*
 * Reads a properties file named by the single command-line argument, then builds and starts the
 * proxy configuration HTTP server from its pc.* keys. A wrong argument count or an unreadable file
 * logs an error and exits with status 1.
 */
package com.vmware.proxyconfigurator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Entry point of proxy configurator tool
 */

public class Configurator {
   static Logger logger = Logger.getLogger(Configurator.class);

   public static void main(String[] args) {
      // Sets up console logging before anything is logged, so that the errors below are visible.
      BasicConfigurator.configure();

      if (args.length != 1) {
         logger.error("Args: propertiesFile");
         System.exit(1);
      }

      Properties props = new Properties();
      try (FileInputStream in = new FileInputStream(args[0])) {
         props.load(in);
      } catch (FileNotFoundException e) {
         logger.error("Properties file not found. File:" + args[0], e);
         System.exit(1);
      } catch (IOException e) {
         logger.error("Error loading properties,", e);
         System.exit(1);
      }

      // Integer.parseInt throws NumberFormatException when pc.httpPort is absent or not a number.
      // The start call blocks until the server stops.
      ProxyConfigHttpServer httpServer = new ProxyConfigHttpServer(
            Integer.parseInt(props.getProperty("pc.httpPort")),
            props.getProperty("pc.keystore"), props.getProperty("pc.storepass"),
            props.getProperty("pc.cmurl"),
            props.getProperty("pc.endpointsMapFile"),
            props.getProperty("pc.trustedCertFile"));
      httpServer.start();
   }
}
