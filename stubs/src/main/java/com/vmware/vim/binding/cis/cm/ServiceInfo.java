/*
 * Stand-in for CM's binding: a service registered in CM.
 */
package com.vmware.vim.binding.cis.cm;

public class ServiceInfo {
   private final ServiceEndPoint[] serviceEndPoints;

   public ServiceInfo(ServiceEndPoint[] serviceEndPoints) {
      this.serviceEndPoints = serviceEndPoints;
   }

   public ServiceEndPoint[] getServiceEndPoints() {
      return serviceEndPoints;
   }
}
