/*
 * Is notified of tree-node selections and of whole-query replacements in the builder.
 */
package edu.iastate.jtm.assistant;

import edu.iastate.jtm.jmed.Query;

public interface QueryListener
  {
  public void termSelected(Query.Term term);  
  public void queryUpdated(Query query);  
  }
