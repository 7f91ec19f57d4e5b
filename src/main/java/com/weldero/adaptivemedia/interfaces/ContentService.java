package com.weldero.adaptivemedia.interfaces;

import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;
import com.weldero.adaptivemedia.renditions.RenditionRequest;

/**
 * Returns AssetDetails for a rendition request, either by staging the content using the request
 * base URL or by looking the details up.
 */
public interface ContentService extends Service {

    /**
     * Stage the content for given rendition request.
     *
     * @param renditionRequest
     * @param requestBaseUrl
     * @return
     * @throws com.weldero.adaptivemedia.common.exception.DeliveryServiceException
     */
    AssetDetails stageContentForID(
            RenditionRequest renditionRequest,
            String requestBaseUrl) throws DeliveryServiceException;

    /**
     * gets the asset details for given rendition request.
     *
     * @param renditionRequest
     * @return
     * @throws com.weldero.adaptivemedia.common.exception.DeliveryServiceException
     */
    AssetDetails getAssetDetails(
            RenditionRequest renditionRequest) throws DeliveryServiceException;

}
