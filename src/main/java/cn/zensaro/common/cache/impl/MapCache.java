/*
 * Cache over a plain HashMap with no locking, size limit or expiry, so get gives null for absent
 * keys.
 */
package cn.zensaro.common.cache.impl;

import cn.zensaro.common.cache.Cache;

import java.util.HashMap;
import java.util.Map;

public class MapCache<K, V> implements Cache<K, V> {
	private final Map<K, V> map = new HashMap<K, V>();

	public MapCache() {
	}

	@Override
	public V get(K key) {
		return map.get(key);
	}

	@Override
	public void put(K key, V value) {
		map.put(key, value);
	}

	@Override
	public void clear() {
		map.clear();
	}
}
