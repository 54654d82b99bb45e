/*
 * Minimal key-value cache contract: look up, store, and drop everything.
 */
package cn.zensaro.common.cache;

public interface Cache<K, V> {

	V get(K key);

	void put(K key, V value);

	void clear();
}
