package com.weldero.adaptivemedia.services.impl;

import com.weldero.adaptivemedia.audit.AddRenditionRequestToQueue;
import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.interfaces.AuditService;
import com.weldero.adaptivemedia.interfaces.BaseTenantService;
import com.weldero.adaptivemedia.interfaces.RenditionRequestDetails;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class will add requests details to queue
 * for auditing requests.
 *
 */
public class DefaultAuditServiceImpl extends BaseTenantService implements AuditService {

	public DefaultAuditServiceImpl(Tenant tenant) {
		super(tenant);
	}

	/** The Constant log. */
	private static Log log = LogFactory.getLog(DefaultAuditServiceImpl.class);
	
	/*
	 * This will add the rendition request details to queue
	 */
	@Override
	public void auditRenditionRequest(RenditionRequestDetails renditionDetails) {
		// A null renditionDetails causes a NullPointerException here, before anything is queued.
		log.trace("Adding the rendition request to queue with asset id."
				+ renditionDetails.getAssetId());
		AddRenditionRequestToQueue.getInstance().addToQueue(renditionDetails);
	}

}
