/*
 * Invalidates an asset's cached paths on an Amazon CloudFront distribution and queues a retry when
 * that fails. purge reads three tenant settings in initialize, builds a client in
 * initAmazonCloudFront, and sends the paths as invalidation batches of up to 2990. purgeContent
 * loads the asset's request URLs from storage and calls purge. On a status other than 200 or 202
 * it marks the asset's URL status and submits the shared queue processor for the tenant. The
 * settings, the flag and the client are instance fields rebuilt on each purge call, so initialize
 * must run first.
 */
package com.weldero.adaptivemedia.services.impl;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudfront.AmazonCloudFrontClient;
import com.amazonaws.services.cloudfront.model.CreateInvalidationRequest;
import com.amazonaws.services.cloudfront.model.CreateInvalidationResult;
import com.amazonaws.services.cloudfront.model.InvalidationBatch;
import com.amazonaws.services.cloudfront.model.Paths;
import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;
import com.weldero.adaptivemedia.interfaces.BaseTenantService;
import com.weldero.adaptivemedia.interfaces.CDNCacheService;
import com.weldero.adaptivemedia.storage.DeliveryServiceStorageManager;
import com.weldero.adaptivemedia.utils.AsyncCDNRequestQueueProcessor;
import com.weldero.adaptivemedia.utils.ThreadExecutor;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloudFrontCacheServiceImpl extends BaseTenantService implements CDNCacheService {

	private String accessKeyId;
	private String secretAccessKey;
	private String distributionId;

	/** Amazon cloud front client. */
	private AmazonCloudFrontClient amazonCloudFrontClient;

	public CloudFrontCacheServiceImpl(Tenant tenant) {
		super(tenant);
	}

	/**
	 * Becomes true in initialize only when the access key, secret key and distribution id are all
	 * non-blank; without it initAmazonCloudFront creates no client.
	 */
	private boolean parametersInitalised = false;
	/** Maximum number of paths per invalidation batch. */
	private static final int batchSize = 2990;

	/** The Constant log. */
	private static final Log log = LogFactory
			.getLog(CloudFrontCacheServiceImpl.class);

	/**
	 * This method will invoke the purge method to clear the cache from
	 * CloudFront for the given assetId
	 * 
	 */
	@Override
	public void purgeContent(String assetId) {
		log.trace(">>>purgeAsset from CloudFront CDN");
		try {
			log.info("Invalidating cache in cdn for the asset:" + assetId);

			List<String> data = DeliveryServiceStorageManager.getInstance()
					.retrieveAMDRequestUrls(assetId);
			Integer status = purge(data);
			// No status or no configuration means there is nothing to retry.
			if(status == null || !parametersInitalised) {
				return;
			}
			
			if(status.intValue() != 200 && status.intValue() != 202) {
				DeliveryServiceStorageManager.getInstance()
				.updateRenditionURLStatus(assetId);
				AsyncCDNRequestQueueProcessor processor = AsyncCDNRequestQueueProcessor
						.getInstance(CloudFrontCacheServiceImpl.class.getName());
				processor.setBatchSize(batchSize);
				processor.setTenantId(tenant.getId());
				ThreadExecutor.submitPurgeRequest(tenant.getId(), processor);
			}
			
		} catch (Exception e) {
			log.error("Error invalidating the content from the AmazonCloudFront");
			DeliveryServiceException.logStackTrace(log, e);
		}
		log.trace("<<<purgeAsset from CloudFront CDN");
	}

	
	/**
	 * Init the amazon cloud front. intializes and configures the cloud front
	 * client
	 */
	private void initAmazonCloudFront() {
		log.trace(">>>initAmazonCloudFront .");
		try {
			if(parametersInitalised){
				// Throwable is caught here, not just Exception, so errors raised while building
				// the client are logged too. The field then keeps its earlier value, which is null
				// on first use, and purge reports 500.
				try{
					BasicAWSCredentials awsCreds = new BasicAWSCredentials(
							accessKeyId,
							secretAccessKey);
					amazonCloudFrontClient = new AmazonCloudFrontClient(awsCreds);
				} catch (Throwable th) {
					DeliveryServiceException.logStackTrace(log,
							new Exception(th));
				}
			}else{
				log.error("CloundFront parameters not configured....");
			}
		} catch (Exception e) {
			log.error("Error creating the amazonCloudFront Client");
			DeliveryServiceException.logStackTrace(log, e);
		}
		log.trace(">>>initAmazonCloudFront .");
	}

	/**
	 * Initialized the needed parameters
	 */
	private void initialize() {
		log.trace(">>>initialize .");
		accessKeyId = tenant.getSetting("Cloud_front_access_key_id");
		secretAccessKey = tenant.getSetting("Cloud_front_secret_access_key");
		distributionId = tenant.getSetting("Cloud_front_distribution_id");
		
		if(StringUtils.isNotBlank(accessKeyId) && StringUtils.isNotBlank(secretAccessKey) && StringUtils.isNotBlank(distributionId)){
			parametersInitalised = true;
			log.trace("CloudFront connection parameters are configured");
		}else{
			log.error("CloudFront connection parameters are not configured");
		}
		log.trace(">>>initialize .");
	}

	/**
	 * Purges content from amazon cloud front.
	 * 
	 * @return response status
	 */
	@Override
	public Integer purge(List<String> contentPathList) {
		log.trace(">>>purge batch content from Cloud CDN");
		// Starts at 200, so a configured client given a null or empty list reports success without
		// sending any request; a missing client or any exception gives 500.
		Integer statusCode = 200;
		initialize();
		initAmazonCloudFront();
		// One timestamp per call is the caller reference of every batch and tags the log lines,
		// which links them to this purge.
		long time = System.currentTimeMillis();
		try {
			if (amazonCloudFrontClient != null) {
				int start = 0;
				int end = 0;
				if (contentPathList != null && !contentPathList.isEmpty()) {
					log.info("Total number of rendition urls to purge:"+contentPathList.size());
					// For 7000 paths, end goes 2990, 5980, then 7000, giving batches of 2990, 2990
					// and 1020; a list of 2990 or fewer is sent whole.
					while (start < contentPathList.size()) {
						if (end + batchSize < contentPathList.size()) {
							end += batchSize;
						} else {
							end = contentPathList.size();
						}
						List<String> contents = null;
						if (start == 0 && end == contentPathList.size()) {
							contents = contentPathList;
						} else {
							contents = contentPathList.subList(start, end);
						}
						start = end;

						// The quantity is taken from the same sub-list, so it always matches the
						// item count.
						Paths invalidationRelativePath = new Paths()
								.withItems(contents)
								.withQuantity(contents.size());
						InvalidationBatch invalidation_batch = new InvalidationBatch(
								invalidationRelativePath, Long.toString(time));
						CreateInvalidationRequest invalidation = new CreateInvalidationRequest(
								distributionId, invalidation_batch);
						// createInvalidation throws on rejection; the catch turns that into 500
						// and skips the remaining batches. A returned result leaves the status at
						// 200.
						CreateInvalidationResult invalidateResult = amazonCloudFrontClient
								.createInvalidation(invalidation);
						log.trace("Invalidation result received:" + invalidateResult.toString());
						log.debug("Invalidation status for the reference:" + time + "is:" + invalidateResult.getInvalidation().
								getStatus());
					}
				}
			} else {
				log.error("Unable to purge batch as initiate failed..");
				statusCode = 500;
			}
		} catch (Exception e) {
			statusCode = 500;
			log.error("Error purging the content from CloudFront CDN for the reference:"+ time);
			DeliveryServiceException.logStackTrace(log, e);
		}
		log.trace("<<<purge batch content from CloudFront CDN");
		return statusCode;
	}

}
