/*
 * Runs a background loop that takes tenant lifecycle notifications from a shared queue and applies
 * each one through TenantSystemInitializer. Create adds a tenant's services, update removes and
 * re-adds them, and delete removes them. The thread is started at the end of initialize and has no
 * exit from its loop.
 */
package com.weldero.adaptivemedia.utils;

import com.weldero.adaptivemedia.common.TenantNotification;
import com.weldero.adaptivemedia.common.TenantNotificationUtil;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TenantNotificationRecevier implements Runnable {
	 
	static final Log logger = LogFactory.getLog(TenantNotificationRecevier.class);

    @Override
    public void run() {
        while (true) {
	            try {
                TenantNotification notification = TenantNotificationUtil.getInstance()
						.getSharedQueue().poll(1000, TimeUnit.MILLISECONDS);
	                // After a one-second poll finds nothing, the loop sleeps ten seconds more, so
	                // a new notification can wait about ten seconds before it is handled.
	                if (notification == null) {
	                    Thread.sleep(10000);
	                    continue;
	                }
	                logger.debug("Consumed: " + notification.getTenantId() + " : " + notification.getStateChanged());
					// A state other than these three is logged and otherwise ignored.
					if (TenantNotificationUtil.TenantState.CREATE.equals(notification.getStateChanged())) {
						TenantSystemInitializer.addTenantServices(notification.getTenantId());
					} else if (TenantNotificationUtil.TenantState.UPDATE.equals(notification
							.getStateChanged())) {
						TenantSystemInitializer.updateTenantServices(notification.getTenantId());
					} else if (TenantNotificationUtil.TenantState.DELETE.equals(notification
							.getStateChanged())) {
						TenantSystemInitializer.removeTenantServices(notification.getTenantId());
					}
	            } catch (InterruptedException ex) {
	                logger.error(ex);                   
	            }
	    }
    }
}
