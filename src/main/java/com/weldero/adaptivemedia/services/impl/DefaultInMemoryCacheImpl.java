/*
 * Caches rendition objects in memory, grouped per asset under a composite string key, in one
 * static map shared by every instance. The key joins the original asset id, version, asset id,
 * smart-crop flag, rendition type and tenant repository root with no separator; add, lookup and
 * remove all build it the same way. Each key maps to a soft reference to a synchronized map from
 * rendition id to object, so the garbage collector may drop a whole asset's renditions under
 * memory pressure and lookups then miss. Unless the key is smart-cropped, removal also clears the
 * per-type keys for original, preview, thumbnail, rollover and tnplay.
 */
package com.weldero.adaptivemedia.services.impl;

import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.interfaces.BaseTenantService;
import com.weldero.adaptivemedia.interfaces.CacheService;
import com.weldero.adaptivemedia.interfaces.RenditionStorageObject;
import com.weldero.adaptivemedia.interfaces.RenditionStorageObjectId;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultInMemoryCacheImpl extends BaseTenantService implements CacheService<RenditionStorageObject> {

	public DefaultInMemoryCacheImpl(Tenant tenant) {
		super(tenant);
	}

	/**
	 * Wraps values in SoftReference so cached maps can be reclaimed; callers see a cleared
	 * reference as absent.
	 */
	private static class CaheManager {

		private static final long serialVersionUID = 1L;
		private ConcurrentHashMap<String, SoftReference<Map<String, RenditionStorageObject>>> map = new ConcurrentHashMap<String, SoftReference<Map<String, RenditionStorageObject>>>();
		private ReferenceQueue<Map<String, RenditionStorageObject>> refQueue = new ReferenceQueue<Map<String, RenditionStorageObject>>() {

			@Override
			public Reference<Map<String, RenditionStorageObject>> poll() {
				Reference<Map<String, RenditionStorageObject>> ref = (Reference<Map<String, RenditionStorageObject>>) super.poll();
				if (ref != null) {
					Map<String, RenditionStorageObject> renditionCache = ref.get();
					Collection<RenditionStorageObject> renditions = renditionCache.values();
					for (RenditionStorageObject obj : renditions) {
						if (obj.getId() != null && obj.getId().getRenditionId() != null) {
							String assetId = obj.getId().getOriginalAssetId();
							map.remove(assetId);
						}
					}
				}
				return ref;
			}
		};

		/**
		 * A key whose reference was cleared is removed as it is read, so cleared entries are
		 * dropped when next read.
		 */
		public Map<String, RenditionStorageObject> get(Object key) {
			SoftReference<Map<String, RenditionStorageObject>> value = map.get(key);
			if (value != null && value.get() != null) {
				return value.get();
			} else {
				map.remove(key);
				return null;
			}
		}

		/**
		 * Replaces any earlier map under the key and returns that map only if it has not been
		 * reclaimed.
		 */
		public Map<String, RenditionStorageObject> put(String key, Map<String, RenditionStorageObject> value) {
			SoftReference<Map<String, RenditionStorageObject>> oldValue = map
					.put(key, new SoftReference<Map<String, RenditionStorageObject>>(value));
			return (oldValue == null) ? null : oldValue.get();
		}

		public void remove(String key) {
			map.remove(key);
		}
	}

	private static Log log = LogFactory.getLog(DefaultInMemoryCacheImpl.class);
	/**
	 * Static, so all tenants and instances share one cache; the repository root at the end of each
	 * key keeps tenants with different roots apart.
	 */
	private static CaheManager idToFileNameMap = new CaheManager();

	@Override
	public RenditionStorageObject lookupRendition(RenditionStorageObjectId key) {
		String assetId = key.getOriginalAssetId();
		String storageRoot = this.tenant.getRepositoryRoot();
		String renditionId = null;
		// Example: original A1, version 2, asset id B, smart crop, type preview and root /repo
		// give the key A12Btruepreview/repo; the boolean adds the text true.
		if (key.getVersion() != null) {
			assetId = assetId + key.getVersion().toString();
		}
		if (key.getAssetId() != null) {
			assetId = assetId + key.getAssetId();
		}
		if (key.isSmartCrop()) {
			assetId = assetId + key.isSmartCrop();
		}
		if (key.getRenditionType() != null) {
			assetId = assetId + key.getRenditionType();
		}
		assetId = assetId + storageRoot;
		renditionId = key.getRenditionId();
		// The map is read once, so an entry cleared meanwhile is a miss.
		Map<String, RenditionStorageObject> renditions = idToFileNameMap.get(assetId);
		return renditions != null ? renditions.get(renditionId) : null;
	}

	@Override
	public void removeRendition(RenditionStorageObjectId key) {
		String assetId = key.getOriginalAssetId();
		String storageRoot = this.tenant.getRepositoryRoot();
		String renditionId = null;
		if (key.getVersion() != null) {
			assetId = assetId + key.getVersion().toString();
		}
		if (key.getAssetId() != null) {
			assetId = assetId + key.getAssetId();
		}
		if (key.isSmartCrop()) {
			assetId = assetId + key.isSmartCrop();
		}
		if (key.getRenditionType() != null) {
			assetId = assetId + key.getRenditionType();
		}

		// The same key as addRendition. The per-type loop below covers the type-specific keys.
		assetId = assetId + storageRoot;
		renditionId = key.getRenditionId();
		Map<String, RenditionStorageObject> renditions = idToFileNameMap.get(assetId);
		if (renditions != null)
			renditions.remove(renditionId);
		// A null rendition id drops the whole asset entry, removing all its renditions at once.
		if (renditionId == null) {
			idToFileNameMap.remove(assetId);
		}
		// Smart-cropped keys skip this, because removeRenditionByRenditionType builds keys without
		// the smart-crop text and would miss them.
		if (!key.isSmartCrop()) {
			removeRenditionByRenditionType(key, "original");
			removeRenditionByRenditionType(key, "preview");
			removeRenditionByRenditionType(key, "thumbnail");
			removeRenditionByRenditionType(key, "rollover");
			removeRenditionByRenditionType(key, "tnplay");
		}
	}

	public void removeRenditionByRenditionType(RenditionStorageObjectId key, String contentType) {
		String assetId = key.getOriginalAssetId();
		String storageRoot = this.tenant.getRepositoryRoot();
		String renditionId = null;
		if (key.getVersion() != null) {
			assetId = assetId + key.getVersion().toString();
		}
		if (key.getAssetId() != null) {
			assetId = assetId + key.getAssetId();
		}

		// The given type replaces the key's own rendition type, so one call reaches the entry
		// addRendition made for that type on a key without smart crop.
		if (contentType != null) {
			assetId = assetId + contentType;
		}

		assetId = assetId + storageRoot;
		renditionId = key.getRenditionId();
		Map<String, RenditionStorageObject> renditions = idToFileNameMap.get(assetId);
		if (renditions != null)
			renditions.remove(renditionId);
		if (renditionId == null) {
			idToFileNameMap.remove(assetId);
		}

	}

	@Override
	public void addRendition(RenditionStorageObjectId key, RenditionStorageObject object) {
		String assetId = key.getOriginalAssetId();
		String storageRoot = this.tenant.getRepositoryRoot();
		String renditionId = null;
		if (key.getVersion() != null) {
			assetId = assetId + key.getVersion().toString();
		}
		if (key.getAssetId() != null) {
			assetId = assetId + key.getAssetId();
		}
		if (key.isSmartCrop()) {
			assetId = assetId + key.isSmartCrop();
		}
		if (key.getRenditionType() != null) {
			assetId = assetId + key.getRenditionType();
		}

		assetId = assetId + storageRoot;
		renditionId = key.getRenditionId();
		// The check and the put are made under the cache's lock, so threads adding at once share
		// one asset map; that map is synchronized, as lookups read it meanwhile.
		synchronized (idToFileNameMap) {
			Map<String, RenditionStorageObject> renditions = idToFileNameMap.get(assetId);
			if (renditions == null) {
				renditions = Collections.synchronizedMap(new HashMap<String, RenditionStorageObject>());
				idToFileNameMap.put(assetId, renditions);
			}
			// A second add with the same rendition id replaces the earlier object.
			renditions.put(renditionId, object);
		}
	}

	/**
	 * Values are stored as the rendition objects themselves, so both conversions return their
	 * argument.
	 */
	@Override
	public RenditionStorageObject resolveValueToRenditionObject(RenditionStorageObject value) {
	
		return value;
	}

	@Override
	public RenditionStorageObject resolveRenditionObjectToCacheValue(RenditionStorageObject value) {
		
		return value;
	}

}
