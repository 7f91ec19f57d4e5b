/*
 * Passes tenant change events from producers to consumers through a single static unbounded
 * LinkedBlockingQueue. Producers call addToSharedQueue, and consumers take events from the queue
 * returned by getSharedQueue; because the queue is static, every instance shares it.
 */
package com.weldero.adaptivemedia.common;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TenantNotificationUtil {

    private static BlockingQueue<TenantNotification> sharedQueue = new LinkedBlockingQueue<>();

    private static final Log logger = LogFactory.getLog(TenantNotificationUtil.class);

    public static TenantNotificationUtil getInstance() {
        return InstanceBuilder.INSTANCE;
    }

    private static class InstanceBuilder {
        static TenantNotificationUtil INSTANCE = new TenantNotificationUtil();
    }

    public enum TenantState {
        CREATE, UPDATE, DELETE;
    }

    public void addToSharedQueue(Integer tenantId, TenantState stateChanged) {
        try{
            // The queue has no capacity limit, so put does not wait for space; if the thread is
            // interrupted, the event is not queued and the error is logged.
            sharedQueue.put(new TenantNotification(tenantId, stateChanged));
        }catch(InterruptedException e){
            logger.error(e);
        }
    }

    public BlockingQueue<TenantNotification> getSharedQueue() {
        return sharedQueue;
    }
}
