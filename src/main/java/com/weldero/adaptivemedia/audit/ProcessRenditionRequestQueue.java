/*
 * Consumes queued rendition requests and writes them to the database in per-tenant batches. run
 * takes requests one at a time and appends each one to its tenant's pending list in a shared map.
 * Once a list reaches that tenant's batch size, run copies it into requestDetailsList and calls
 * saveRenditionRequeststoDB, which stores it with retries and then drops that tenant's entry. An
 * interrupt or any other error ends the loop, after which all pending requests are saved in one
 * final call.
 */
package com.weldero.adaptivemedia.audit;

import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.common.TenantCacheManager;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;
import com.weldero.adaptivemedia.interfaces.RenditionRequestDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessRenditionRequestQueue extends Thread {

	private static final Log log = LogFactory.getLog(ProcessRenditionRequestQueue.class);

	private BlockingQueue<RenditionRequestDetails> queue;
	private DataSource dataSource;

	private List<RenditionRequestDetails> requestDetailsList = new ArrayList<RenditionRequestDetails>();
	private boolean shutdownNow = false;

	/**
	 * Batch size used for any tenant whose configured value is null or empty.
	 */
	private static final int EVENT_PROCESSING_BATCH_SIZE = 20;

	/**
	 * Read when the class loads; a tenant added to the cache later gets its entry with its first
	 * request.
	 */
	public static final Map<Integer, Integer> TENANT_ID_TO_AUDIT_BATCH_SIZE_MAP = getAuditBatchSizeMap();

	private static ProcessRenditionRequestQueue instance = new ProcessRenditionRequestQueue();

	private static Map<Integer, List<RenditionRequestDetails>> tenanttoRenditionListMap = new HashMap<Integer, List<RenditionRequestDetails>>();

	public static ProcessRenditionRequestQueue getInstance() {
		return instance;
	}

	public BlockingQueue<RenditionRequestDetails> getQueue() {
		return queue;
	}

	public void setQueue(BlockingQueue<RenditionRequestDetails> queue) {
		this.queue = queue;
	}

	public void setShutdownNow(boolean shutdownNow) {
		this.shutdownNow = shutdownNow;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * This methods consumes the rendition Request Details from queue.
	 */
	@Override
	public void run() {

		while (!shutdownNow) {
			// Reset on each pass; it holds the tenant whose batch filled and stays 0 if the inner
			// loop ends without one.
			int tenantIdTobeCleared = 0;
			try {
				while (!Thread.currentThread().isInterrupted() && !shutdownNow) {
					// Blocks until a request arrives; an interrupt throws InterruptedException,
					// which the catch below turns into shutdown.
					RenditionRequestDetails details = queue.take();
					if (details == null) {
						continue;
					}

					int tenantId = details.getTenantId();
					// For a tenant not yet in the map, the whole map is rebuilt from the tenant
					// cache and only this tenant's entry is taken; if the tenant is still unknown,
					// null comes back and unboxing it throws, which also ends the loop.
					int batchSize = TENANT_ID_TO_AUDIT_BATCH_SIZE_MAP.computeIfAbsent(tenantId,
							id -> getAuditBatchSizeMap().get(id));
					if (tenanttoRenditionListMap.containsKey(tenantId)) {
						tenanttoRenditionListMap.get(tenantId).add(details);
					} else {
						List<RenditionRequestDetails> requestDetailsList = new ArrayList<RenditionRequestDetails>();
						requestDetailsList.add(details);
						tenanttoRenditionListMap.put(details.getTenantId(), requestDetailsList);
					}

					// This tests for equality, not at-least: with batch size 20, the 20th pending
					// request for a tenant triggers a save, and the count starts again from one
					// after the save removes the entry.
					if (tenanttoRenditionListMap.get(tenantId).size() == batchSize) {
						requestDetailsList.addAll(tenanttoRenditionListMap.get(tenantId));
						tenantIdTobeCleared = tenantId;
						break;
					}
				}

				// Does nothing when no batch filled, because requestDetailsList is then empty.
				saveRenditionRequeststoDB(tenantIdTobeCleared);

			} catch (Throwable t) {
				log.error(
						"Interrupted while waiting to load rendition request data from queue, trying to commit messages accumulated so far."
								+ t);
				shutdownNow = true;
				break;
			}
		}

		if (Thread.currentThread().isInterrupted()) {
			shutdownNow = true;
		}

		// Save the remaining Events if service is shutdown.
		if (shutdownNow) {
			if (!tenanttoRenditionListMap.isEmpty()) {
				for (Map.Entry<Integer, List<RenditionRequestDetails>> renRequests : tenanttoRenditionListMap.entrySet()) {
					if (renRequests.getValue() != null && renRequests.getValue().size() > 0) {
						requestDetailsList.addAll(renRequests.getValue());
					}

				}

			}
			saveRenditionRequeststoDB(null);
		}
	}

	/**
	 * Stores the collected requests, trying up to five times before dropping them.
	 */
	public void saveRenditionRequeststoDB(Integer tenantIdTobeCleared) {

		if(requestDetailsList.size() > 0){
		int retryCount = 0;
		while (retryCount < 5) {
			
				try {
					RenditionRequestStorageManager.getInstance().createRenditionRequestDetails(requestDetailsList, dataSource);
					requestDetailsList = new ArrayList<RenditionRequestDetails>();
					if (tenantIdTobeCleared != null) {
						tenanttoRenditionListMap.remove(tenantIdTobeCleared);
					} else {
						tenanttoRenditionListMap.clear();
					}
					return;

				} catch (DeliveryServiceException e) {
					log.error("Error occurred while storing the rendition request details to database.");
					DeliveryServiceException.logStackTrace(log, e);
					// Attempts one to four fail into continue; the fifth failure makes the count 5
					// and takes the drop path.
					if (++retryCount < 5) {
						continue;
					} else {
						log.error(
								"Error occurred while storing the rendition request details to database.Tried maximum number of times, but still failed. Tenant Id : "
										+ tenantIdTobeCleared);
						requestDetailsList = new ArrayList<RenditionRequestDetails>();
						if (tenantIdTobeCleared != null) {
							tenanttoRenditionListMap.remove(tenantIdTobeCleared);
						} else {
							tenanttoRenditionListMap.clear();
						}
						retryCount = 0;
						return;
					}
				}
			

		}
		}

	}

	/**
	 * A blank value maps to 20 and "50" maps to 50; a non-numeric value makes parseInt throw
	 * NumberFormatException, which during class loading fails the static field above.
	 */
	public static Map<Integer, Integer> getAuditBatchSizeMap() {
		// We will put the batch size into a map indexed by tenant.
		Map<Integer, Integer> tenantsAuditBatchSizeMap = new HashMap<Integer, Integer>();

		List<Tenant> tenantList = TenantCacheManager.getInstance().getAllTenants();
		for (Tenant t : tenantList) {
			tenantsAuditBatchSizeMap.put(t.getId(), (t.getRenditionEventBatchSize() == null
					|| t.getRenditionEventBatchSize().length() <= 0) ? EVENT_PROCESSING_BATCH_SIZE
							: Integer.parseInt(t.getRenditionEventBatchSize()));
		}
		return tenantsAuditBatchSizeMap;
	}
}
