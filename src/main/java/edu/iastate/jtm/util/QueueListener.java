package edu.iastate.jtm.util;

/**
 * Used for listeners associated with Queues,
 * who have an interest on the change of the status of the 
 * queue.
 */
public interface QueueListener {
    public void queueChanged(Queue queue);
}
