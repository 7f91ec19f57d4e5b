/*
 * Gives producers one shared way to put rendition requests on the audit queue:
 * AuditServiceInitializer.start passes the queue to this instance through setQueue, and
 * ProcessRenditionRequestQueue takes from that same queue on its own thread.
 */
package com.weldero.adaptivemedia.audit;

import com.weldero.adaptivemedia.interfaces.RenditionRequestDetails;

import java.util.concurrent.BlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddRenditionRequestToQueue {

    private static final Log log = LogFactory.getLog(AddRenditionRequestToQueue.class);

    private BlockingQueue<RenditionRequestDetails> queue;

    private static AddRenditionRequestToQueue instance = new AddRenditionRequestToQueue();

    public static AddRenditionRequestToQueue getInstance() {
        return instance;
    }

    public AddRenditionRequestToQueue() {

    }

    public BlockingQueue<RenditionRequestDetails> getQueue() {
        return queue;
    }

    public void setQueue(BlockingQueue<RenditionRequestDetails> queue) {
        this.queue = queue;
    }

    /**
     * Throws NullPointerException if setQueue has not run yet; add never blocks, and it throws
     * IllegalStateException only when a bounded queue is full.
     */
    public void addToQueue(RenditionRequestDetails renditionRequestDetails) {
        queue.add(renditionRequestDetails);
    }
}
