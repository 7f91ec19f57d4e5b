package com.weldero.adaptivemedia.audit.events;

import com.weldero.adaptivemedia.admin.storage.TenantStorageManager;
import com.weldero.adaptivemedia.common.DeliveryServiceConstants;
import com.weldero.adaptivemedia.common.DeliveryServiceSettings;
import com.weldero.adaptivemedia.common.Setting;
import com.weldero.adaptivemedia.interfaces.AuditService;
import com.weldero.adaptivemedia.interfaces.RenditionRequestDetails;
import com.weldero.adaptivemedia.services.AdaptiveMediaServiceFactory;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to process audit messages asynchronously.
 * <p>
 * <code>RenditionEventDispatcher</code> Reads the request details from the queue and dispatches
 * each request to the audit services available
 * 
 */
public class RenditionEventDispatcher extends Thread {
	
	/**
	 * The flag is volatile, so other threads see the dispatcher thread's updates.
	 */
	private static final Log log = LogFactory.getLog(RenditionEventDispatcher.class);
	private volatile boolean isRunning = false;

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	/*
	 * A blocking queue which collects the rendition request details to post
	 * them to the audit service providers asynchronously
	 */
	private static BlockingQueue<RenditionRequestDetails> eventQueue = new LinkedBlockingQueue<RenditionRequestDetails>();
	/*
	 * Singleton instance
	 * */
	private final static RenditionEventDispatcher instance = new RenditionEventDispatcher();

	public static RenditionEventDispatcher getInstance() {
		return instance;
	}

	/**
	 * Adds the rendition request details to the queue
	 * 
	 * @param renditionRequestDetails
	 */
	public static void addToQueue(
			RenditionRequestDetails renditionRequestDetails) {
		eventQueue.add(renditionRequestDetails);
	}

	@Override
	public void run() {
		// Set here, not at start(), so the flag only reports true once the loop is actually
		// running.
		this.isRunning = true;
		int sleepTime = 500;
		// The interval is read once per thread start; changing the property later has no effect
		// until restart.
		String         sleepTimeStr    = DeliveryServiceSettings.getPropertyValue("amd", "thread.polling.interval", "500");
		try {
			// A non-numeric value falls back to 500 ms instead of stopping the thread.
			sleepTime = Integer.parseInt(sleepTimeStr);
		} catch (NumberFormatException e) {
			sleepTime = 500;
		}
		// Continuous loop
		for (;;) {
			/*
			 * Object which will hold the request details retrieved from the
			 * queue
			 */
			RenditionRequestDetails details = null;
			boolean eventAvailable = true;
			try {
				// Checking if any event is available
				details = eventQueue.poll(1, TimeUnit.SECONDS);
				if(log.isDebugEnabled()) {
					log.debug("Retrieved event : " + (details !=null ? details.toString() : " null"));
				}
				if (details == null) { // No events in the queue
					eventAvailable = false; // Set this as false so that no
											// request details will be posted
					log.debug("No events available, going to sleep");
					// An interrupt during this sleep also ends the thread through the catch below.
					Thread.sleep(sleepTime); // Sleep
				}
			} catch (InterruptedException e) {
				/*
				 * The thread was interrupted, so stop it
				 */
				this.isRunning = false;
				log.error("Queue Listener interrupted while waiting for"
						+ " events. Stopping dispatcher thread");
				// After return the singleton thread cannot be started again, so events queued
				// later are never dispatched.
				return;
			}
			List<AuditService> auditServices = null;
			if (details != null && eventAvailable) {
				try {
					auditServices = AdaptiveMediaServiceFactory.getInstance()
							.getServiceFactoryInstance(details.getTenantId()).getAuditServices();
					if (auditServices != null) {
						Map<String, String> originalRequestHeaders = details.getHeaders();
						Set<String> allowedRequestHeaders = new HashSet<String>();
						String        allowedHeadersForAuditStr 	= null;
						Setting       allowedHeadersSetting     	= null;
						
						try {
							// A SQL failure is logged and treated as no allowed headers, which
							// strips every header below.
							allowedHeadersSetting = TenantStorageManager.getInstance().retrieveTenantSettings(details.getTenantId()).get(DeliveryServiceConstants.AUDIT_ALLOWED_HEADERS);
						} catch(SQLException e) {
							log.error("An error occurred while retrieving tenant settings:" + e.getMessage());
						}
						
						if(allowedHeadersSetting != null) {
							allowedHeadersForAuditStr = allowedHeadersSetting.getValue();
						}
						
						if (StringUtils.isNotBlank(allowedHeadersForAuditStr)) {
							// A value such as "User-Agent, ,Referer" yields the set {User-Agent,
							// Referer}; blank entries are dropped and names are trimmed.
							String[] configuredHeaders = allowedHeadersForAuditStr.split(",");
							if(null != configuredHeaders && configuredHeaders.length > 0) {
								Arrays.stream(configuredHeaders).forEach(h -> {
									if(StringUtils.isNotBlank(h)) {
										allowedRequestHeaders.add(h.trim());
									}
								});
							}
						}
						if (originalRequestHeaders != null) {
							// This edits the headers map held by the details object itself, so
							// every audit service sees only the allowed headers; with no setting
							// all headers are removed.
							originalRequestHeaders.keySet().retainAll(allowedRequestHeaders);
						}
						for (AuditService service : auditServices) {
							// An exception from one service is logged, and the remaining services
							// still get the event.
							try {
								service.auditRenditionRequest(details);
								log.debug("Posted event to the audit service : "
										+ service.getClass().getName());
							} catch (Exception e) {
								log.error("An error occurred while posting to the audit service " + service.getClass().getName() + ": " + e.getMessage());
							}
						}
					}
				} catch (Exception e) {
					// Any failure is logged and the event is dropped; the loop keeps running.
					log.error("An error occurred while retrieving audit services: "+e.getMessage());
				}
			}
		}
	}

}
