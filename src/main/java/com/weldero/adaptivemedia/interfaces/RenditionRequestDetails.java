/*
 * Carries what the audit needs about one rendition request; the caller fills it and hands it to
 * RenditionEventDispatcher.addToQueue, which batches requests per tenant. Every field is a plain
 * property with no checks or defaults, and the maps and Calendars are held by reference, not
 * copied. The tenant id picks which tenant's audit settings apply, such as its batch size and the
 * headers it keeps.
 */
package com.weldero.adaptivemedia.interfaces;

import java.util.Calendar;
import java.util.Map;

/**
 * What one rendition request audit records: the request, its parameters (with their hash), its
 * headers and who asked for it.
 */
public class RenditionRequestDetails {

    private String userAgent;
    /**
     * Request parameters; in the audit test a map of w to 100 is stored as the single parameter
     * text w=100.
     */
    private Map<String, String> queryParams;
    /**
     * Set by the caller; this class neither computes nor checks it against the parameters.
     */
    private String hash;
    /**
     * The id the requester named; assetId is the id of the version actually served, and the two
     * may differ, though the audit test sets them equal.
     */
    private String originalAssetId;
    private String assetId;
    /**
     * Boxed, so it may be null; the audit stores it as the request's asset version.
     */
    private Integer version;
    /**
     * Either time may be null; the audit test sets only the start.
     */
    private Calendar reqStartTime;
    private Calendar reqEndTime;
    private String remoteIp;
    private String remoteHost;
    private String remoteUser;
    private String action;
    private String clientId;
    private Integer tenantId;
    /**
     * All request headers; only names in the tenant's allowed list are recorded, as the audit test
     * shows by dropping its Cookie header.
     */
    private Map<String, String> headers;

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(Map<String, String> queryParams) {
        this.queryParams = queryParams;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getOriginalAssetId() {
        return originalAssetId;
    }

    public void setOriginalAssetId(String originalAssetId) {
        this.originalAssetId = originalAssetId;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Calendar getReqStartTime() {
        return reqStartTime;
    }

    public void setReqStartTime(Calendar reqStartTime) {
        this.reqStartTime = reqStartTime;
    }

    public Calendar getReqEndTime() {
        return reqEndTime;
    }

    public void setReqEndTime(Calendar reqEndTime) {
        this.reqEndTime = reqEndTime;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public String getRemoteUser() {
        return remoteUser;
    }

    public void setRemoteUser(String remoteUser) {
        this.remoteUser = remoteUser;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Integer getTenantId() {
        return tenantId;
    }

    public void setTenantId(Integer tenantId) {
        this.tenantId = tenantId;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
