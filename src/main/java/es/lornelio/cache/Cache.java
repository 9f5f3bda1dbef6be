/*
 * Sets the contract for a key-value store of cached objects, with removal, clearing and a size
 * count.
 */
package es.lornelio.cache;

public interface Cache {

	void add(String key, Object object);

	void remove(String key);

	Object get(String key);
	
	void clear();
	
	long size();
}
