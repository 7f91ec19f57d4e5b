/*
 * Purges cached paths from an Azure CDN endpoint through the management REST API, and queues a
 * retry when the purge is not accepted. purgeContent loads an asset's request URLs from storage
 * and passes them to purge. purge reads seven tenant settings in initialize, gets a
 * client-credential token and builds one POST in buildPostRequest, then sends the paths in batches
 * of up to 98. The settings, the flag and the request are instance fields refreshed on each purge
 * call, so initialize must run before buildPostRequest. A status other than 200 or 202 marks the
 * asset's URL status in storage and submits the shared queue processor for the tenant.
 */
package com.weldero.adaptivemedia.services.impl;

import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;
import com.weldero.adaptivemedia.interfaces.BaseTenantService;
import com.weldero.adaptivemedia.interfaces.CDNCacheService;
import com.weldero.adaptivemedia.storage.DeliveryServiceStorageManager;
import com.weldero.adaptivemedia.utils.AsyncCDNRequestQueueProcessor;
import com.weldero.adaptivemedia.utils.ThreadExecutor;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.naming.ServiceUnavailableException;

import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * This class purges and initializes connections for Azure CDN
 *
 */
public class AzureCDNCacheServiceImpl extends BaseTenantService implements CDNCacheService {

	/*Azure account specific configuration parameters */
	private String clientId;
	private String password;
	private String tenantId;
	private String subscriptionId;
	private String resourceGroupName;
	private String profileName;
	private String endpointName;

	/**
	 * Built once per purge call and reused for every batch; only its entity is replaced. If
	 * building the token or request fails, it keeps its earlier value, which is null before the
	 * first success, and purge then sends nothing.
	 */
	private HttpPost request;

	public AzureCDNCacheServiceImpl(Tenant tenant) {
		super(tenant);
	}

	/**
	 * Set to true by initialize when all seven settings are non-blank; purgeContent checks it
	 * before it queues a retry.
	 */
	private boolean parametersInitalised = false;
	private static final int batchSize = 98;
	private static final Log log = LogFactory
			.getLog(AzureCDNCacheServiceImpl.class);

	/**
	 * purge AMD cached content for given asset
	 * 
	 * @param assetId
	 */
	@Override
	public void purgeContent(String assetId) {
		log.trace(">>>purgeAsset from Azure CDN");
		List<String> data = DeliveryServiceStorageManager.getInstance()
				.retrieveAMDRequestUrls(assetId);
		Integer status = purge(data);
		if (status != null) {
			log.info(status + " Status code is returned by Azure CDN for assetId " + assetId);
		}
		// A null status means nothing was sent, so no retry is queued; 200 and 202 both count as
		// accepted.
		if (status != null && parametersInitalised) {
			if (status.intValue() != 200 && status.intValue() != 202) {
				DeliveryServiceStorageManager.getInstance()
				.updateRenditionURLStatus(assetId);
				// The processor is looked up by this class's name and given this tenant and the
				// batch size before it is submitted under the tenant id.
				AsyncCDNRequestQueueProcessor processor = AsyncCDNRequestQueueProcessor
						.getInstance(AzureCDNCacheServiceImpl.class.getName());
				processor.setBatchSize(batchSize);
				processor.setTenantId(tenant.getId());
				ThreadExecutor.submitPurgeRequest(tenant.getId(), processor);
			}
			log.trace("<<<purgeAsset from Azure CDN");
		}
	}

	/**
	 * purges cached content in batches
	 * 
	 * @param data
	 * @return status of the last response
	 */
	@Override
	public Integer purge(List<String> data) {
		log.trace(">>>purgeAsset from Azure CDN");
		// Stays null when there is no request or the list is null or empty. Otherwise it holds
		// the status of the last batch, or 500 when a batch failed.
		Integer statusCode = null;
		initialize();
		buildPostRequest();
		try {
			if (request != null) {
				int start = 0;
				int end = 0;
				if (data != null && !data.isEmpty()) {
					// For 200 paths, end goes 98, then 196, then 200, giving batches of 98, 98 and
					// 4; a list of 98 or fewer is sent whole without subList.
					while (start < data.size()) {
						if (end + batchSize < data.size()) {
							end += batchSize;
						} else {
							end = data.size();
						}
						List<String> contents;
						if (start == 0 && end == data.size()) {
							contents = data;
						} else {
							contents = data.subList(start, end);
						}
						start = end;

						JSONObject json = new JSONObject();
						json.put("contentPaths", contents);
						// Each batch uses a fresh client that is shut down after the response body
						// is consumed; an exception in any batch ends the loop, so later batches
						// are not sent.
						HttpClient client = new DefaultHttpClient();
						request.setEntity(new StringEntity(json.toString(),
								"UTF-8"));
						HttpResponse response = client.execute(request);
						statusCode = response.getStatusLine().getStatusCode();
						EntityUtils.consume(response.getEntity());
						client.getConnectionManager().shutdown();
					}
				}
			}
		} catch (Exception e) {
			// A failed batch reports 500, as the CloudFront service does, so the URLs are queued
			// for a retry.
			statusCode = 500;
			log.error("Error purging the content from Azure CDN");
			DeliveryServiceException.logStackTrace(log, e);

		}
		log.trace("<<<purgeAsset from Azure CDN");
		return statusCode;
	}

	/**
	 * creates http url
	 */
	private void buildPostRequest() {
		log.trace(">>>buildPostRequest .");
		try {
			if (parametersInitalised) {
				// getAccessToken throws on failure, and the catch below only logs it, so no new
				// request is built for that call.
				AuthenticationResult token = getAccessToken();
				String url = "https://management.azure.com/subscriptions/"
						+ subscriptionId + "/resourceGroups/"
						+ resourceGroupName + "/providers/Microsoft.Cdn"
						+ "/profiles/" + profileName + "/endpoints/"
						+ endpointName + "/purge?api-version=2019-04-15";
				request = new HttpPost(url);
				request.addHeader("Authorization",
						"Bearer " + token.getAccessToken());
				request.addHeader("Content-Type", "application/json");
			}
		} catch (Exception e) {
			log.error("Error creating the Azure Http Client request");
			DeliveryServiceException.logStackTrace(log, e);
		}
		log.trace(">>>buildPostRequest .");
	}

	/**
	 * initializes connection parameters based on the tenent
	 */
	private void initialize() {
		log.trace(">>>initialize .");
		this.clientId = tenant.getSetting("azure_client_id");
		this.password = tenant.getSetting("azure_AD_password");
		this.tenantId = tenant.getSetting("azure_tenant_id");
		this.subscriptionId = tenant.getSetting("azure_subscription_id");
		this.resourceGroupName = tenant.getSetting("azure_resource_group_name");
		this.profileName = tenant.getSetting("azure_profile_name");
		this.endpointName = tenant.getSetting("azure_endpoint_name");

		// isNotBlank rejects null, empty and whitespace-only values, so one missing setting leaves
		// the flag unchanged and buildPostRequest builds nothing.
		if (StringUtils.isNotBlank(clientId)
				&& StringUtils.isNotBlank(password)
				&& StringUtils.isNotBlank(tenantId)
				&& StringUtils.isNotBlank(subscriptionId)
				&& StringUtils.isNotBlank(resourceGroupName)
				&& StringUtils.isNotBlank(profileName)
				&& StringUtils.isNotBlank(endpointName)) {
			parametersInitalised = true;
			log.trace("Azure CDN connection parameters are configured.");
		} else {
			log.error("Azure CDN connection parameters are not configured.");
		}
		log.trace(">>>initialize .");
	}

	/**
	 * Acquires an access token with the configured client credentials
	 *
	 * @return The access token.
	 */
	private AuthenticationResult getAccessToken() throws Exception {
		log.trace(">>>getAccessToken .");
		AuthenticationContext context = null;
		AuthenticationResult result = null;
		String AUTHORITY = "https://login.windows.net/"
				+ tenantId;
		ExecutorService service = null;
		try {
			// A single-thread pool runs the asynchronous token request; future.get blocks until it
			// completes and rethrows any failure wrapped in ExecutionException, and the pool is
			// shut down in finally either way.
			service = Executors.newFixedThreadPool(1);
			context = new AuthenticationContext(AUTHORITY, false, service);
			ClientCredential credential = new ClientCredential(clientId,
					password);
			Future<AuthenticationResult> future = context.acquireToken(
					"https://management.azure.com/", credential, null);
			result = future.get();
		} finally {
			service.shutdown();
		}
		if (result == null) {
			throw new ServiceUnavailableException("authentication result was null");
		}
		log.trace("<<<getAccessToken .");
		return result;
	}
}
