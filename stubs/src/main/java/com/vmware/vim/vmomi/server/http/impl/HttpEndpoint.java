/*
 * Stand-in for the HTTP server library's plain HTTP endpoint.
 */
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.http.Endpoint;

public class HttpEndpoint implements Endpoint {
   private final int port;

   public HttpEndpoint(int port) {
      this.port = port;
   }

   @Override
   public int getPort() {
      return port;
   }
}
