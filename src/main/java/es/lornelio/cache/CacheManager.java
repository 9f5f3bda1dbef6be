package es.lornelio.cache;

public class CacheManager {

	private static Cache cacheInstance;

	private CacheManager() {

	}

	/**
	 * Lazily creates one shared MemoryCache. The null check is not synchronized, so two threads
	 * calling it first at the same time can each build and return a different instance.
	 */
	public static Cache getCacheInstance() {
		if (cacheInstance == null) {
			cacheInstance = getMemoryCacheInstance();
		}

		return cacheInstance;
	}

	private static MemoryCache getMemoryCacheInstance() {
		return new MemoryCache();
	}

}
