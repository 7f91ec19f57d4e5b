package com.weldero.adaptivemedia.services.impl;

import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.interfaces.AssetDetails;
import com.weldero.adaptivemedia.interfaces.BaseTenantService;
import com.weldero.adaptivemedia.interfaces.TransformerService;
import com.weldero.adaptivemedia.tranformation.TransformationRequest;

/**
 * Base class for tenant transformer services; rendition
 * file generation does nothing by default.
 *
 */
public abstract class BaseTransformerService extends BaseTenantService implements TransformerService {

	public BaseTransformerService(Tenant tenant) {
		super(tenant);
	}

	/**
	 * Subclasses that do not produce rendition files can keep this empty behaviour.
	 */
	@Override
	public void generateRenditionFile(TransformationRequest request, AssetDetails assetDetails) {
		/* no-op */
	}

}
