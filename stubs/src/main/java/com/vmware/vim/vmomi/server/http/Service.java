/*
 * Stand-in for the HTTP server library's service: a servlet served at a path.
 */
package com.vmware.vim.vmomi.server.http;

import javax.servlet.Servlet;

public interface Service {
   void setPath(String path);

   String getPath();

   void setServlet(Servlet servlet);

   Servlet getServlet();
}
