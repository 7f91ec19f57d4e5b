package com.weldero.adaptivemedia.utils;

import com.weldero.adaptivemedia.admin.storage.ClientApplicationDataSource;
import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.common.TenantCacheManager;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;
import com.weldero.adaptivemedia.common.util.SequenceUtil;
import com.weldero.adaptivemedia.interfaces.CDNCacheService;
import com.weldero.adaptivemedia.services.AdaptiveMediaServiceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Single threaded instance of queue processer handles the execution of
 * PURGE CDN for a given tenant.
 * 
 */
public class AsyncCDNRequestQueueProcessor implements Runnable {

	/**
	 * Logger for logging the debug messages to log files.
	 */
	private static final Log log = LogFactory
			.getLog(AsyncCDNRequestQueueProcessor.class);
	
	/**
	 * Used to run the CDN purge requests asynchronously.
	 */
	private Thread queueProcessor;
	
	/**
	 * Holds id for the tenant for which the CDN purge
	 * asynchronous requests needs to be processed.
	 */
	private Integer tenantId;
	
	/**
	 * Batch size of items to process in a batch.
	 */
	private Integer batchSize = 98;
	
	private DataSource datasource=null;

	/**
	 * Constructor for the queue processor which creates a daemon thread for
	 * the queue.
	 */
	private AsyncCDNRequestQueueProcessor() {
		// A daemon thread does not keep the JVM alive while it sleeps between batches.
		this.queueProcessor = new Thread(this);
		this.queueProcessor.setDaemon(true);
		datasource = ClientApplicationDataSource.getInstance().getDataSource();
	}
		
	/**
	 * Keeps the static map of processors per cache service implementation, and per tenant id for
	 * the tenants' schedules.
	 */
	private final static Map<String, AsyncCDNRequestQueueProcessor> processors = new HashMap<String, AsyncCDNRequestQueueProcessor>();

	/**
	 * Default instance.
	 */
	private static AsyncCDNRequestQueueProcessor defProcessor = new AsyncCDNRequestQueueProcessor();
	
	/**
	 * @return get the default instance of the queue processor.
	 */
	public static AsyncCDNRequestQueueProcessor getInstance() {
		return defProcessor;
	}
	
	/**
	 * @param cacheServiceImpl the cache service implementation to look up
	 * @return static instance for the cache service implementation if
	 * already created and added to the in memory.
	 */
	public static AsyncCDNRequestQueueProcessor getInstance(String cacheServiceImpl) {
		
		//If processor is created already return else create new
		AsyncCDNRequestQueueProcessor instance = processors
				.get(cacheServiceImpl);
		
		if (instance == null) {
			instance = new AsyncCDNRequestQueueProcessor();
			processors.put(cacheServiceImpl, instance);
		}
		
		return instance;
	}
	
	/**
	 * @return the tenantId
	 */
	public Integer getTenantId() {
		return tenantId;
	}

	/**
	 * @param tenantId the tenantId to set
	 */
	public void setTenantId(Integer tenantId) {
		this.tenantId = tenantId;
	}

	
	/** 
	 * Starts the asynchronous processing 
	 * of the queued CDN purge requests.
	 */
	public void startProcessing(){
		//If already processing do nothing.
		if (this.queueProcessor.isAlive()) {
			return;
		}
		
		final Thread.State processorState = this.queueProcessor.getState();
		// A Thread cannot be started twice, so a thread that has ended is replaced with a new
		// daemon thread.
		if( processorState.compareTo(Thread.State.NEW)==0){//New
			//Start the processor.
			this.queueProcessor.start();
		}else if( processorState.compareTo(Thread.State.TERMINATED)==0){
			//Processor is already closed re-start the processor
			this.queueProcessor = new Thread(this);
			this.queueProcessor.setDaemon(true);
			//Start the processor.
			this.queueProcessor.start();
		}
	}
	
	public void setBatchSize(Integer batchSize){
		this.batchSize=batchSize;
	}
	
	/**
	 * Collects queued requests and purges the
	 * request URLs from the CDN in batches.
	 * {@inheritDoc}
	 */
	@Override
	public void run(){

		log.trace(">>run");
		Connection connection = null;

		//Get from cache based on the tenant
		final Tenant tenant = TenantCacheManager.getInstance().retrieveTenant(tenantId);
		PreparedStatement retrieveStatement=null, updateStatement = null;
		ResultSet result = null;
		try {
			boolean jobsAvailable = true;
			int retryCount = 0;

			while (jobsAvailable) {
			// Rows are claimed by moving them from QUEUED to PURGE_STARTED in the same
			// transaction. This way two processors cannot both purge the same URLs.
			log.debug("Retrieving top:"+ batchSize + " jobs from queue for processing.");
			
			// tenantId and batchSize are concatenated into the SQL. Only the syntax for limiting
			// rows differs per database: TOP, FETCH NEXT or LIMIT.
			final String retrieveJobsQuerySqlServer="select TOP "+batchSize+" REQUEST_URL,ASSET_ID from " +
					"AMD_RENDITION_URL_REQUESTS " +
					"where status='QUEUED' AND TENANT_ID="+tenantId+" order by ASSET_ID,REQUEST_URL asc";
			
			final String retrieveJobsQueryOracle="select REQUEST_URL,ASSET_ID from " +
					"AMD_RENDITION_URL_REQUESTS " +
					"where status='QUEUED' AND TENANT_ID="+tenantId+" order by ASSET_ID,REQUEST_URL asc FETCH NEXT " +batchSize+" ROWS ONLY";
			
			final String retrieveJobsQueryPostgresql="select REQUEST_URL,ASSET_ID from " +
					"AMD_RENDITION_URL_REQUESTS " +
					"where status='QUEUED' AND TENANT_ID="+tenantId+" order by ASSET_ID,REQUEST_URL asc LIMIT " +batchSize;
			
			
			String retrieveJobsQuery="";
			if(SequenceUtil.DB_TYPE == SequenceUtil.DatabaseType.Oracle){
				retrieveJobsQuery=retrieveJobsQueryOracle;
			}
			else if(SequenceUtil.DB_TYPE == SequenceUtil.DatabaseType.Postgresql){
				retrieveJobsQuery=retrieveJobsQueryPostgresql;
			}			
			else{
				retrieveJobsQuery=retrieveJobsQuerySqlServer;
			}			
			
			List<String> contentPathList = null;
			try {
				log.trace("Executing jobs retrieve query:" + retrieveJobsQuery);

				connection = datasource
						.getConnection();
				connection.setAutoCommit(false);
				retrieveStatement = connection
						.prepareStatement(retrieveJobsQuery);
				// retryCount counts empty or failed fetches in a row, and a non-empty batch resets
				// it. After more than 5 empty polls 10 seconds apart, run ends until
				// startProcessing is called again.
				retryCount = retryCount + 1;
				result = retrieveStatement.executeQuery();
				
				if (result != null) {
					//Collect the request URLs to purge.
					contentPathList = new ArrayList<String>();
					while (result.next()) {						
						contentPathList.add(result.getString("REQUEST_URL"));
					}	
				}
				
			} catch (final SQLException e) {
				log.error("Database error occurred while retrieving jobs:");
				DeliveryServiceException.logStackTrace(log, e);

			} finally {
				closeStatement(retrieveStatement);
			}

			// When the fetch fails, contentPathList stays null and the loop counts the attempt as
			// empty.
			if (contentPathList != null && contentPathList.size() > 0 && connection != null) {
				log
						.trace("Count of jobs retrieved for processing:"
								+ contentPathList.size());
				retryCount = 0;
				
				StringBuilder updateQuery = new StringBuilder("update " +
						"AMD_RENDITION_URL_REQUESTS " +
						"set status='PURGE_STARTED' where status='QUEUED' and TENANT_ID=? and REQUEST_URL in ");
				
				StringBuilder inClause=new StringBuilder("(");
				for(String contentPath : contentPathList){
					inClause.append("?").append(",");
				}
				// Drops the trailing comma: 3 URLs give "(?,?,?)". The list is known to be
				// non-empty, so at least one ? remains.
				inClause.deleteCharAt(inClause.length()-1);
				inClause.append(")");
				updateQuery.append(inClause);
				
				int rowsUpdated=0;
				
				try {
					
					log.trace("Executing jobs update query:" + updateQuery.toString());
					updateStatement = connection.prepareStatement(updateQuery.toString());
					updateStatement.setInt(1, tenantId);
					for (int i = 0; i < contentPathList.size(); i++) {
						updateStatement.setString(i + 2, contentPathList.get(i));
					}
					log.trace("Updating the purge content status to inprogress..");

					rowsUpdated = updateStatement
							.executeUpdate();
					
				} catch (final SQLException e) {
					log
							.error("Database error occurred while updating job status:");
					DeliveryServiceException.logStackTrace(log, e);

				}finally{
					closeStatement(updateStatement);
				}
				try {
					log.trace("Number of rows updated:"+rowsUpdated);
					
					// A shorter count means another worker already claimed some rows. The claim is
					// rolled back and the batch is fetched again after 5 seconds. A longer one
					// claims the tenant's repeats of a fetched URL, which this purge covers too.
					if (rowsUpdated < contentPathList.size()) {
						log
								.warn("Could not update all" +
										" the intended rows. So retrying update of cdn purge status." +
										" Number of rows updated is:"
										+ rowsUpdated + " but expected is:"
										+ contentPathList.size());
						// continue goes back to fetching after the connection is closed. The next
						// pass opens a fresh connection, which makes this safe.
						connection.rollback();
						closeDatabaseConnectionAndWait(connection,5000);
						continue;
					} else {
						connection.commit();
					}
				} catch (final SQLException e) {
					log
							.error("Database error occurred while completing the transaction");
					DeliveryServiceException.logStackTrace(log, e);

				}
		
				/**
				 * Purge the cdn call here .
				 */
				
				final CDNCacheService cdnCleanupCacheService=AdaptiveMediaServiceFactory.getInstance().getServiceFactoryInstance(tenant).getCDNCleanupCacheServices().get(0);
				
				int statusCode = cdnCleanupCacheService.purge(contentPathList);
				// Only HTTP 200 or 202 counts as success. Anything else puts the rows back to
				// QUEUED so a later batch retries them.
				if(statusCode!= 202 && statusCode != 200)
				{
					updateQuery = new StringBuilder("update " +
							"AMD_RENDITION_URL_REQUESTS " +
							"set status='QUEUED' where TENANT_ID=? and REQUEST_URL in ");
					
					inClause=new StringBuilder("(");
					for(String contentPath : contentPathList){
						inClause.append("?").append(",");
					}
					inClause.deleteCharAt(inClause.length()-1);
					inClause.append(")");
					updateQuery.append(inClause);
					try {
						updateStatement = connection.prepareStatement(updateQuery.toString());
						updateStatement.setInt(1, tenantId);
						for (int i = 0; i < contentPathList.size(); i++) {
							updateStatement.setString(i + 2, contentPathList.get(i));
						}
						updateStatement.execute();
						connection.commit();
					} catch (Exception e) {
						log.error("Database error occurred while updating the Queued status in table");
						DeliveryServiceException.logStackTrace(log, e);
					}
					finally{
						closeStatement(updateStatement);
					}
				}
				else
				{
					// Delete the entry from table
					updateQuery = new StringBuilder("DELETE FROM " +
							"AMD_RENDITION_URL_REQUESTS " +
							"WHERE TENANT_ID=? AND STATUS='PURGE_STARTED' AND REQUEST_URL IN");
					inClause=new StringBuilder("(");
					for(String contentPath : contentPathList){
						inClause.append("?").append(",");
					}
					inClause.deleteCharAt(inClause.length()-1);
					inClause.append(")");
					updateQuery.append(inClause);
					
					try {						
						updateStatement = connection.prepareStatement(updateQuery.toString());
						updateStatement.setInt(1, tenantId);
						for (int i = 0; i < contentPathList.size(); i++) {
							updateStatement.setString(i + 2, contentPathList.get(i));
						}

						updateStatement.execute();
						connection.commit();
					} catch (Exception e) {
						log.error("Database error occurred while deleting the records from the table");
						DeliveryServiceException.logStackTrace(log, e);
					}
					finally{
						closeStatement(updateStatement);
					}
				}
				
				// After each purged batch the processor waits 5 minutes before fetching again,
				// which caps how often purges go out.
				closeDatabaseConnectionAndWait(connection,5*60*1000);

			} else {

				//Expect the batches to be more in upcoming job and try after some time.
				if (retryCount > 5) {
					//Reset to initial and wait for next batch to be triggered.
					jobsAvailable = false;
					retryCount = 0;
				} else {
					closeDatabaseConnectionAndWait(connection,10*1000);
				}
			}

			}// While for jobs

		} catch (final Exception e) {
			log.error("An error occurred while processing purge rendition jobs:" + e);
			DeliveryServiceException.logStackTrace(log, e);

		} finally {
			// The connection may already be closed here; closing it again is harmless because
			// errors are only logged.
			closeDatabaseConnectionAndWait(connection,0);
			

		}

		log.trace("<<run");

	
	}
	
	/**
	 * Closes the connection if there is one, then sleeps. An interrupt cuts the wait short and is
	 * only logged.
	 */
	private void closeDatabaseConnectionAndWait(Connection connection, long sleepTime){
		try {
			if (connection != null) {
				connection.close();
			}

		} catch (final Exception e) {
			log.error("Error while releasing database resources:" + e);
			DeliveryServiceException.logStackTrace(log, e);

		}
		
		if(sleepTime > 0){
			//Wait for some time.
			try {
				Thread.sleep(sleepTime);
			} catch (final InterruptedException e) {
				log.warn(e);
			}
		}
		

	}
	
	private void closeStatement(Statement statement){
		try {
			if (statement != null) {
				statement.close();
			}

		} catch (final Exception e) {
			log.error("Error while closing" +
					" the prepared statement:" + e);
			DeliveryServiceException.logStackTrace(log, e);

		}
	
	}
	
}
