/*
 * Service contract with a single no-argument operation that cleans up renditions.
 */
package com.weldero.adaptivemedia.interfaces;

public interface RenditionsCleanupService extends Service {
    void cleanupRenditions();
}
