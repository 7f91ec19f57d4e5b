package com.weldero.adaptivemedia.interfaces;

import java.io.IOException;

/**
 * Interface for Rendition Storage Manager Services
 */
public interface RenditionStorageManagerService extends Service {
    /**
     * Based on the Object ID provided get the stored Rendition Object.
     *
     * @param id
     * @param dataSource
     * @param tenantId
     * @return
     * @throws IOException
     */
    RenditionStorageObject getRenditionStorageObject(
            RenditionStorageObjectId id,
            RenditionStorageObject.RenditionObjectDataSource dataSource,
            String tenantId)
            throws IOException;

    /**
     * stores the passed rendition object
     *
     * @param objectToStore
     * @param tenantId
     * @throws IOException
     */
    void storeRenditionObject(final RenditionStorageObject objectToStore, String tenantId) throws IOException;

    /**
     * Deletes the passed rendition object
     *
     * @param objectIdToDelete
     * @param tenantId
     * @return
     * @throws IOException
     */
    boolean deleteRenditionObject(
            final RenditionStorageObjectId objectIdToDelete, String tenantId) throws IOException;

    /**
     * Deletes all the Rendition object for the passed Asset ID
     *
     * @param originalAssetIdToDelete
     * @return
     * @throws IOException
     */
    boolean deleteAllRenditionObjects(
            final RenditionStorageObjectId originalAssetIdToDelete) throws IOException;
}
