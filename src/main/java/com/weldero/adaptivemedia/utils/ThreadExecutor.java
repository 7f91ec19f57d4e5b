/*
 * Keeps three executors per tenant id in static maps: a fixed pool for processing jobs, a
 * single-thread scheduler for the tenant's first cleanup service, and a single-thread scheduler
 * that drives its CDN purge queue processor. addNewExecutorsForTenant creates whichever are
 * missing. submitJob and submitPurgeRequest hand work to an existing tenant's pool or purge
 * scheduler, and shutdownTenantExeecutorSerivce stops and drops all three. A shutdown hook stops
 * the executors and clears the temp directory when the JVM exits.
 */
package com.weldero.adaptivemedia.utils;

import com.weldero.adaptivemedia.common.DeliveryServiceSettings;
import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;
import com.weldero.adaptivemedia.interfaces.RenditionsCleanupService;
import com.weldero.adaptivemedia.services.AdaptiveMediaServiceFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class responsible for creating and managing threads 
 *
 */
public class ThreadExecutor  {
	
	private static Log log = LogFactory.getLog(ThreadExecutor.class);
	
	/**
	 * Each map is keyed by tenant id. They are concurrent maps so that lookups can run while the
	 * notification thread adds or removes entries.
	 */
	private static Map<Integer, ExecutorService> processExecutorMap = new ConcurrentHashMap<Integer, ExecutorService>();
	private static Map<Integer, ExecutorService> cleanupExecutorMap = new ConcurrentHashMap<Integer, ExecutorService>();
	private static Map<Integer, ExecutorService> purgeRendtionExecutorMap = new ConcurrentHashMap<Integer, ExecutorService>();
	

	/**
	 * Each create step skips a tenant that already has that kind of executor, so a second call
	 * adds nothing.
	 */
	public static void addNewExecutorsForTenant(final Tenant tenant) throws DeliveryServiceException {
		log.debug(">>initialize: Creating Thread Executor for tenant:" + tenant.getId());
		createNewCleanupExecutors(tenant);
		createNewProcessExecutors(tenant);
		createNewPurgeRendtionExecutors(tenant);
		log.debug(">>initialize: Creating Thread Executor for tenant:" + tenant.getId());
	}

	private static void createNewProcessExecutors(final Tenant tenant) throws DeliveryServiceException {
		if (processExecutorMap.get(tenant.getId()) == null) {
			// The pool size comes from the tenant setting MAX_PROCESS_THREAD_COUNT, 5 by default.
			// A non-numeric value throws NumberFormatException out of this call.
			Integer maxTenantProcessCount = new Integer(tenant.getSetting("MAX_PROCESS_THREAD_COUNT", "5"));
			processExecutorMap.put(tenant.getId(),
					Executors.newFixedThreadPool(maxTenantProcessCount));	
		}
	}

	private static void createNewCleanupExecutors(final Tenant tenant) throws DeliveryServiceException {

		if (cleanupExecutorMap.get(tenant.getId()) == null) {

			// Only the first cleanup service in the factory's list is scheduled; an empty list
			// makes get(0) throw.
			final RenditionsCleanupService cleanerJob = AdaptiveMediaServiceFactory
			.getInstance().getServiceFactoryInstance(tenant)
			.getCleanupServices().get(0);
			
			ScheduledExecutorService cleanupExecutor = Executors.newSingleThreadScheduledExecutor();
			cleanupExecutorMap.put(tenant.getId(), cleanupExecutor);
			// The first run starts at once, then repeats every CLEANUP_TASK_INTERVAL_IN_HOURS
			// hours, 12 by default. The executor has one thread, so a run that overruns delays the
			// next one instead of overlapping it.
			cleanupExecutor.scheduleAtFixedRate(new Runnable() {
				public void run() {
					cleanerJob.cleanupRenditions();
				}
			}, 0, Long.parseLong(tenant.getSetting("CLEANUP_TASK_INTERVAL_IN_HOURS", "12")), TimeUnit.HOURS);
			
		}
	}
	
	private static void createNewPurgeRendtionExecutors(final Tenant tenant) throws DeliveryServiceException {
		
		
		if(purgeRendtionExecutorMap.get(tenant.getId()) == null){
			
			// Each tenant's schedule has a processor of its own, kept under the tenant id.
			final AsyncCDNRequestQueueProcessor purgeProcessor = AsyncCDNRequestQueueProcessor
					.getInstance(String.valueOf(tenant.getId()));
			purgeProcessor.setTenantId(tenant.getId());
			ScheduledExecutorService cleanupExecutor = Executors
					.newSingleThreadScheduledExecutor();
			purgeRendtionExecutorMap.put(tenant.getId(), cleanupExecutor);

			// The first run starts at once, then repeats every
			// CDN_PURGE_QUEUE_PROCESSOR_INTERVAL_IN_SECONDS seconds, 1800 or 30 minutes by
			// default. submitPurgeRequest queues work on this same single thread, so purge
			// requests and scheduled processing run one at a time.
			cleanupExecutor.scheduleAtFixedRate(new Runnable() {
				public void run() {
					purgeProcessor.startProcessing();
				}
			}, 0, Long.parseLong(tenant.getSetting("CDN_PURGE_QUEUE_PROCESSOR_INTERVAL_IN_SECONDS", "1800")), TimeUnit.SECONDS);
			
		}
	}

	
	public static void addShutdownHook() {
		// Register shutdown hook to close all the thread executor
        Runtime.getRuntime().addShutdownHook(new ShutdownExecutorServiceThread());
	}

	private static class ShutdownExecutorServiceThread extends Thread {

		@Override
		public void run() {
			log.debug("Shutting down executor Service ");

			try {
				// Uses the process map's ids and stops all three executors for each. shutdownNow
				// interrupts running tasks, and each wait is capped at five minutes.
				for (Integer id : processExecutorMap.keySet() ) {
					processExecutorMap.get(id).shutdownNow();
					processExecutorMap.get(id).awaitTermination(5,
							TimeUnit.MINUTES);

					cleanupExecutorMap.get(id).shutdownNow();
					cleanupExecutorMap.get(id).awaitTermination(5,
							TimeUnit.MINUTES);

					purgeRendtionExecutorMap.get(id).shutdownNow();
					purgeRendtionExecutorMap.get(id).awaitTermination(5,
							TimeUnit.MINUTES);
				}

			} catch (InterruptedException e) {
				log.debug("Interrupted while shutting down thread executor");
			}
			// Deletes each entry of the tmp directory, then the directory itself. File.delete
			// removes a directory only when it is empty.
			File tempFile = new File(DeliveryServiceSettings.DELIVERY_SERVICE_HOME + "/tmp");
			File[] tempFiles = tempFile.listFiles();
			if (tempFiles != null) {
				for (File file : tempFiles) {
					file.delete();
				}
				tempFile.delete();
			}
			log.debug("Shut down executor Service ");
		}
	}
	
	/**
	 * Each executor is interrupted, awaited for up to five minutes and removed from its map, so a
	 * later addNewExecutorsForTenant creates fresh ones. An interrupt during a wait ends the
	 * method, leaving that executor and the later ones in their maps.
	 */
	public static void shutdownTenantExeecutorSerivce(Integer tenantId) {

		try {
			if(processExecutorMap.get(tenantId) != null){
				processExecutorMap.get(tenantId).shutdownNow();
				processExecutorMap.get(tenantId).awaitTermination(5,
						TimeUnit.MINUTES);
				processExecutorMap.remove(tenantId);
			}

			if(cleanupExecutorMap.get(tenantId) != null){
				cleanupExecutorMap.get(tenantId).shutdownNow();
				cleanupExecutorMap.get(tenantId).awaitTermination(5,
						TimeUnit.MINUTES);
				cleanupExecutorMap.remove(tenantId);
			}

			if(purgeRendtionExecutorMap.get(tenantId) != null){
				purgeRendtionExecutorMap.get(tenantId).shutdownNow();
				purgeRendtionExecutorMap.get(tenantId).awaitTermination(5,
						TimeUnit.MINUTES);
				purgeRendtionExecutorMap.remove(tenantId);
			}


		} catch (InterruptedException e) {
			log.debug("Interrupted while shutting down thread executor");
		}
	}

	/**
	 * The tenant must already have a process pool. The Future yields the job's ProcessThreadOuput
	 * once the pool has run it.
	 */
	public static Future<ProcessThreadOuput> submitJob(Integer tenantId, Callable<ProcessThreadOuput> runnable) {
		log.debug("Queuing runnable " + runnable.toString());
		return processExecutorMap.get(tenantId).submit(runnable);
	}
	
	/**
	 * The Future from submit is dropped, so the caller gets no result or error from the task.
	 */
	public static void submitPurgeRequest(Integer tenantId,Runnable runnable) {
		log.debug("Queuing runnable " + runnable.toString());
		purgeRendtionExecutorMap.get(tenantId).submit(runnable);
	}
}
