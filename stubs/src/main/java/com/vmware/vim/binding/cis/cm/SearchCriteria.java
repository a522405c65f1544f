/*
 * Stand-in for CM's binding: what a lookup selects.
 */
package com.vmware.vim.binding.cis.cm;

public interface SearchCriteria {
   void setSelectionMethod(String selectionMethod);

   String getSelectionMethod();
}
