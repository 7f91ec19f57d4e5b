/*
 * Service contract for auditing a single rendition request from its details.
 */
package com.weldero.adaptivemedia.interfaces;

public interface AuditService extends Service {

    void auditRenditionRequest(final RenditionRequestDetails requestBody);
}
