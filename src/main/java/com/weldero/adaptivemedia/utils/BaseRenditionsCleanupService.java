package com.weldero.adaptivemedia.utils;

import com.weldero.adaptivemedia.audit.RenditionRequestDataSource;
import com.weldero.adaptivemedia.common.DeliveryServiceConstants;
import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;
import com.weldero.adaptivemedia.interfaces.BaseTenantService;
import com.weldero.adaptivemedia.interfaces.RenditionStorageManagerService;
import com.weldero.adaptivemedia.interfaces.RenditionStorageObjectId;
import com.weldero.adaptivemedia.interfaces.RenditionsCleanupService;
import com.weldero.adaptivemedia.services.AdaptiveMediaServiceFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base implementation for cleaning up renditions for assets to be deleted
 *
 */
public class BaseRenditionsCleanupService extends BaseTenantService implements RenditionsCleanupService {

	
	
    public BaseRenditionsCleanupService(Tenant tenant){
		super(tenant);
	}
	
    public BaseRenditionsCleanupService(){

	}
	
    /**
	 * A static reference to the access and usage information.
	 * Access and usage information are retrieved
	 * from the static/singleton instance of RenditionRequestDataSource
	 */
	private static RenditionRequestDataSource dataSource = RenditionRequestDataSource.getInstance();
	
	/**
	 * Returns the data source holding the access and usage information.
	 */
	public DataSource getDataSource(){
		return  dataSource.getDataSource();
	}
		
	/**
	 * Log used for RenditionsCleanupService
	 */
	private static final Log logger = LogFactory.getLog(BaseRenditionsCleanupService.class);
	    
	/**
	 *  Implementation may use access statistics to determine
	 *  which renditions to be deleted
	 */
	@Override
	public void cleanupRenditions(){
		logger.debug("Deleting asset ids ");
		
		List<String> assetIdsList = getRenditionIDSToClean();
		
		
		try {
			// A failure on any asset stops the loop, so the assets after it are left for a later
			// cleanup run.
			for (String assetId : assetIdsList){
				// The storage service is looked up again for every asset, and the first configured
				// one is used.
				RenditionStorageManagerService storageManager = AdaptiveMediaServiceFactory.getInstance()
				.getServiceFactoryInstance(tenant).getStorageServices().get(0);
				// The id is built for the original rendition. deleteAllRenditionObjects still
				// clears every rendition folder of the asset unless the id is a smart crop.
				RenditionStorageObjectId objectIds=RenditionStorageObjectId.buildRenditionStorageObjectId(assetId,null,"original");	        
				storageManager.deleteAllRenditionObjects(objectIds);
				logger.debug("Deleted asset : " + assetId);
			}
		} catch (DeliveryServiceException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			logger.error(sw.toString());
		} catch (IOException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			logger.error(sw.toString());
		}
		
		logger.debug("Deleted assets ");
	}

	/**
	 * Returns list of asset ids for cleanup.
	 * @return List of rendition ids to cleanup.
	 */
	public List<String> getRenditionIDSToClean() {
		SQLRenditionCleanerJob cleanupJob = null;
		String cleanUpStrategy = DeliveryServiceConstants.CLEANUP_METHOD_LIST.LEAST_USED.name();
		// LEAST_USED picks the last-accessed cleaner. Any other value, or no value at all, falls
		// back to the usage-based cleaner.
		if (StringUtils.equals(cleanUpStrategy,tenant.getSetting("CLEANUP_METHOD"))) {
			cleanupJob = new RenditionLastAccessedCleaner(tenant);
		} else {
			cleanupJob = new RenditionUsageBasedCleaner(tenant);
		}
		return cleanupJob.getRenditionIDSToClean();
	}
	
}
