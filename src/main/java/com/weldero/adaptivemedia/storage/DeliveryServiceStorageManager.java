package com.weldero.adaptivemedia.storage;

import com.weldero.adaptivemedia.admin.storage.ClientApplicationDataSource;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads and marks the rendition URLs recorded for an asset in AMD_RENDITION_URL_REQUESTS, which
 * the CDN purge services purge and AsyncCDNRequestQueueProcessor retries.
 */
public class DeliveryServiceStorageManager {

    private static final Log log = LogFactory.getLog(DeliveryServiceStorageManager.class);

    private static DeliveryServiceStorageManager storageManager = new DeliveryServiceStorageManager();

    /**
     * Sorted by URL, so repeated calls return the URLs in the same order.
     */
    private static final String RETRIEVE_REQUEST_URLS = "select REQUEST_URL from AMD_RENDITION_URL_REQUESTS where ASSET_ID=? order by REQUEST_URL";

    /**
     * Matches by asset id only. Every URL of the asset is marked, whatever its current status, and
     * rows of other asset ids are untouched even when their URLs are the same.
     */
    private static final String QUEUE_REQUEST_URLS = "update AMD_RENDITION_URL_REQUESTS set STATUS='QUEUED' where ASSET_ID=?";

    private DataSource dataSource;

    public static DeliveryServiceStorageManager getInstance() {
        return storageManager;
    }

    /**
     * Taken once, when the eager singleton is built at class load.
     */
    private DeliveryServiceStorageManager() {
        dataSource = ClientApplicationDataSource.getInstance().getDataSource();
    }

    /**
     * Returns the rendition URLs recorded for the asset; empty when there are none or the lookup
     * fails.
     */
    public List<String> retrieveAMDRequestUrls(String assetId) {
        // Created before the query, so a failure still returns a list, possibly holding the rows
        // read before the error.
        List<String> urls = new ArrayList<String>();
        try (Connection conn = dataSource.getConnection();
                PreparedStatement prepStatement = conn.prepareStatement(RETRIEVE_REQUEST_URLS)) {
            prepStatement.setString(1, assetId);
            ResultSet rs = prepStatement.executeQuery();
            while (rs.next()) {
                urls.add(rs.getString(1));
            }
        } catch (SQLException e) {
            // Logged rather than thrown, so no SQLException ever leaves this method.
            log.error("Error retrieving the rendition urls of asset : " + assetId);
            DeliveryServiceException.logStackTrace(log, e);
        }
        return urls;
    }

    /**
     * Marks the rendition URLs of the asset QUEUED, so that the queue processor purges them again.
     */
    public void updateRenditionURLStatus(String assetId) {
        try (Connection conn = dataSource.getConnection();
                PreparedStatement prepStatement = conn.prepareStatement(QUEUE_REQUEST_URLS)) {
            prepStatement.setString(1, assetId);
            // executeUpdate returns the number of rows marked; this is zero when the asset has no
            // recorded URLs.
            log.debug("Queued " + prepStatement.executeUpdate() + " rendition urls of asset : " + assetId);
        } catch (SQLException e) {
            // Only logged: the caller is not told, and the URLs keep their previous status.
            log.error("Error queuing the rendition urls of asset : " + assetId);
            DeliveryServiceException.logStackTrace(log, e);
        }
    }
}
