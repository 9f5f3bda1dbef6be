/*
 * Keeps cached objects in a ConcurrentHashMap that lives as long as the instance, so several
 * threads can add, read and remove entries at the same time.
 */
package es.lornelio.cache;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is to manage Cached objects in memory
 */
public class MemoryCache implements Cache {

	private static final Logger LOG = LoggerFactory.getLogger(MemoryCache.class);

	private final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();

	@Override
	public void add(String key, Object object) {
		// The map rejects null keys and values with a NullPointerException, so a null key or value
		// is logged and dropped instead. An existing key is overwritten.
		if (key == null || object == null) {
			LOG.debug("All arguments are required");
			return;
		}

		this.cache.put(key, object);
		LOG.debug("Object added to cache with key {}", key);
	}

	@Override
	public void remove(String key) {
		LOG.debug("Removing cache object {}", key);

		this.cache.remove(key);

		LOG.debug("Cache object {} removed successfully", key);
	}

	@Override
	public Object get(String key) {
		// Returns null when the key is absent. A null key makes the map throw a
		// NullPointerException.
		return this.cache.get(key);
	}

	@Override
	public void clear() {
		this.cache.clear();
	}

	@Override
	public long size() {
		return this.cache.size();
	}
}
