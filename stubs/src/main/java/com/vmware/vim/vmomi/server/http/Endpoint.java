/*
 * Stand-in for the HTTP server library's endpoint: the port a TcServer
 * listens on.
 */
package com.vmware.vim.vmomi.server.http;

public interface Endpoint {
   int getPort();
}
