/*
 * Service contract that generates a rendition file from a transformation request and source asset
 * details, reporting failure as DeliveryServiceException.
 */
package com.weldero.adaptivemedia.interfaces;

import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;
import com.weldero.adaptivemedia.tranformation.TransformationRequest;

public interface TransformerService extends Service {
    void generateRenditionFile(TransformationRequest data, AssetDetails sourceAsset) throws DeliveryServiceException;
}
