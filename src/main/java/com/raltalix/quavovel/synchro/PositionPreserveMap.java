package com.raltalix.quavovel.synchro;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * HashMap that remembers the order in which keys were put; keySet returns
 * the keys in that order.
 *
 * @param <K> The type of the key.
 * @param <V> The type of the value associated with the key.
 *
 * @see PositionPreserveSet
 */

@SuppressWarnings("serial")
public class PositionPreserveMap<K, V> extends HashMap<K, V> {
    
    /**
     * Constructs an empty map.
     */
    public PositionPreserveMap(){
    	super();
    }

    /**
     * Constructs an empty HashMap with an initial capacity of initialCapacity.
     *
     * @param initialCapacity
     *            - The initial capacity
     */
    public PositionPreserveMap(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Constructs an empty HashMap with an initial capacity of initialCapacity
     * and a load factor of loadFactor.
     *
     * @param initialCapacity
     *            - the initial capacity
     * @param loadFactor
     *            - the initial load factor
     */
    public PositionPreserveMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    /**
     * Constructs a new HashMap instance containing the mappings in the
     * Map m.
     *
     * @param m
     *            - the mappings to add
     */
	public PositionPreserveMap(Map<K, V> m) {
		// Entries copied here go through this put, so keySet lists them.
		putAll(m);
	}

    /**
     * Insertion counter mapped to key; the TreeMap keeps iteration in ascending insertion number.
     */
    private SortedMap<Integer, K> positions;

    {
        positions = new TreeMap<Integer, K>();
    }

    /*
     * Returns the keys in the order in which they were put.
     * 
     * @see java.util.HashMap#keySet()
     */
    @Override
    public Set<K> keySet() {
        // The returned set is a fresh copy; changing it does not change the map.
        final Set<K> res = new PositionPreserveSet<K>();
        for ( Integer i : positions.keySet() ){
        	res.add( positions.get( i ));
        }
        return res;
    }

    @Override
    public V put(K key, V value) {
        // Every put records a new position, even for a key already present, so re-putting a key
        // makes it appear twice in the position list.
        positions.put(Integer.valueOf(positions.isEmpty() ? 1 : positions.lastKey() + 1), key);
        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        for (Map.Entry<? extends K, ? extends V> e : m.entrySet())
            put(e.getKey(), e.getValue());
    }

    @Override
    public V remove(Object key) {
        positions.values().removeAll(Collections.singleton(key));
        return super.remove(key);
    }

    @Override
    public void clear() {
        positions.clear();
        super.clear();
    }
}
