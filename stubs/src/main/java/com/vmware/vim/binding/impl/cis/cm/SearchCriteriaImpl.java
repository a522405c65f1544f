/*
 * Stand-in for CM's binding: the search criteria.
 */
package com.vmware.vim.binding.impl.cis.cm;

import com.vmware.vim.binding.cis.cm.SearchCriteria;

public class SearchCriteriaImpl implements SearchCriteria {
   private String selectionMethod;

   @Override
   public void setSelectionMethod(String selectionMethod) {
      this.selectionMethod = selectionMethod;
   }

   @Override
   public String getSelectionMethod() {
      return selectionMethod;
   }
}
