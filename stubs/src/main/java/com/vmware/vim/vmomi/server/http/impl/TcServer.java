/*
 * Stand-in for the HTTP server library's server. It hands on to embedded
 * Tomcat: a connector on each endpoint's port and each service's servlet at
 * its path.
 */
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.http.Endpoint;
import com.vmware.vim.vmomi.server.http.Service;

import java.io.IOException;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;

public class TcServer {
   private final Tomcat tomcat = new Tomcat();
   private Endpoint[] endpoints;
   private Service[] services;

   public void setEndpoints(Endpoint[] endpoints) {
      this.endpoints = endpoints;
   }

   public void setServices(Service[] services) {
      this.services = services;
   }

   public void start() throws IOException, LifecycleException {
      tomcat.setBaseDir(Files.createTempDirectory("tcserver").toString());
      for (Endpoint endpoint : endpoints) {
         Connector connector = new Connector();
         connector.setPort(endpoint.getPort());
         tomcat.getService().addConnector(connector);
      }
      Context context = tomcat.addContext("", null);
      // the servlets see the classes that loaded this server
      context.setParentClassLoader(getClass().getClassLoader());
      for (Service service : services) {
         // a service that could not be created is left out
         if (service != null) {
            Tomcat.addServlet(context, service.getPath(), service.getServlet());
            context.addServletMappingDecoded(service.getPath(), service.getPath());
         }
      }
      tomcat.start();
   }

   // waits until the server is stopped
   public void join() {
      tomcat.getServer().await();
   }

   public void stop() throws LifecycleException {
      tomcat.stop();
   }
}
