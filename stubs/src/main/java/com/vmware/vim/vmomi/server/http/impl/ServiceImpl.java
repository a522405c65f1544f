/*
 * Stand-in for the HTTP server library's service.
 */
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.http.Service;

import javax.servlet.Servlet;

public class ServiceImpl implements Service {
   private String path;
   private Servlet servlet;

   @Override
   public void setPath(String path) {
      this.path = path;
   }

   @Override
   public String getPath() {
      return path;
   }

   @Override
   public void setServlet(Servlet servlet) {
      this.servlet = servlet;
   }

   @Override
   public Servlet getServlet() {
      return servlet;
   }
}
