package com.weldero.adaptivemedia.interfaces;

import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;
import com.weldero.adaptivemedia.renditions.RenditionRequest;

/**
 * Single entry point that maps a rendition request to its stored rendition object.
 */
public interface RenditionService extends Service {
    /**
     * Returns the stored rendition Object based on the Rendition Request object
     *
     * @param renditionRequest
     * @return
     * @throws com.weldero.adaptivemedia.common.exception.DeliveryServiceException
     */
    RenditionStorageObject getRendition(final RenditionRequest renditionRequest) throws DeliveryServiceException;
}
