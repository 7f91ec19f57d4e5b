package com.weldero.adaptivemedia.interfaces;

/**
 * Value is the implementation's own cache entry type; the two resolve methods convert between it
 * and RenditionStorageObject.
 */
public interface CacheService<Value> extends Service {

    /**
     * For the given key fetch the rendition object stored in cache if any.
     *
     * @param key
     * @return
     */
    Value lookupRendition(RenditionStorageObjectId key);

    /**
     * Removes rendition from cache
     *
     * @param key
     */
    void removeRendition(RenditionStorageObjectId key);

    /**
     * Add rendition to cache
     *
     * @param key
     * @param renditionStorageObject
     */
    void addRendition(RenditionStorageObjectId key,
                      Value renditionStorageObject);

    /**
     * Via implementation resolve the Value to Rendition object.
     *
     * @param value
     * @return
     */
    RenditionStorageObject resolveValueToRenditionObject(Value value);

    /**
     * Via implementation resolve the Rendition object to cache value
     *
     * @param renditionStorageObject
     * @return
     */
    Value resolveRenditionObjectToCacheValue(
            RenditionStorageObject renditionStorageObject);
}
