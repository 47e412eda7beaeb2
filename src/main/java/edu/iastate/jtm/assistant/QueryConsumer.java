/*
 * Receives the finished query when the builder's Search button is pressed.
 */
package edu.iastate.jtm.assistant;

import edu.iastate.jtm.jmed.Query;

public interface QueryConsumer
  {
  public void applyQuery(Query q);  
  }
