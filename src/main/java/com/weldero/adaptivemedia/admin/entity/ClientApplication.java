package com.weldero.adaptivemedia.admin.entity;

import com.weldero.adaptivemedia.common.DeliveryServiceConstants;

import java.io.Serializable;

/**
 * POJO Class to store client application data.
 */
public class ClientApplication implements Serializable {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * clientId
	 */
	private String clientId;
	
	/**
	 * tenantId
	 */
	private Integer tenantId = DeliveryServiceConstants.DEFAULT_TENANT_ID;

	/**
	 * clientName
	 */
	private String clientName;

	/**
	 * clientDesc
	 */
	private String clientDesc;
	
	/**
	 * Default Constructor
	 */
    public ClientApplication(){}

	/**
	 * The tenant is left at DeliveryServiceConstants.DEFAULT_TENANT_ID and the client id stays
	 * null until set.
	 */
	public ClientApplication(String clientName, String clientDesc) {
		this.clientName = clientName;
		this.clientDesc = clientDesc;
	}

	/**
	 * The tenant id keeps its default; only the four-argument constructor overrides it.
	 */
	public ClientApplication(String clientId, String clientName, String clientDesc) {
		this.clientId = clientId;
		this.clientName = clientName;
		this.clientDesc = clientDesc;
	}
	
	/**
	 * A null tenantId passed here replaces the default, so getTenantId then returns null.
	 */
	public ClientApplication(String clientId, Integer tenantId, String clientName, String clientDesc) {
		this.clientId = clientId;
		this.tenantId = tenantId;
		this.clientName = clientName;
		this.clientDesc = clientDesc;
	}

	/**
	 * @return the clientId
	 */
	public String getClientId() {
		return clientId;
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
	 * @param clientId the clientId to set
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * @return the clientName
	 */
	public String getClientName() {
		return clientName;
	}

	/**
	 * @param clientName the clientName to set
	 */
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	/**
	 * @return the clientDesc
	 */
	public String getClientDesc() {
		return clientDesc;
	}

	/**
	 * @param clientDesc the clientDesc to set
	 */
	public void setClientDesc(String clientDesc) {
		this.clientDesc = clientDesc;
	}
	
	@Override
	public String toString() {
		// Nulls print as "null"; all four fields appear in a fixed order.
		return "Client Id : " + clientId + " Client Name : " + clientName + " Client Desc : " + clientDesc  + " Tenant Id : " + tenantId;
	}

}
