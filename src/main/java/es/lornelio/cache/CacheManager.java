package es.lornelio.cache;

public class CacheManager {

	private static Cache cacheInstance;

	private CacheManager() {

	}

	/**
	 * Lazily creates one shared MemoryCache. The method is synchronized, so two threads calling it
	 * first at the same time get the same instance.
	 */
	public static synchronized Cache getCacheInstance() {
		if (cacheInstance == null) {
			cacheInstance = getMemoryCacheInstance();
		}

		return cacheInstance;
	}

	private static MemoryCache getMemoryCacheInstance() {
		return new MemoryCache();
	}

}
