package ixbetia;

import java.util.Map;

/**
 * Mutable pair. equals and hashCode are not overridden, so entries compare by identity.
 */
public class Entry<K, V> implements Map.Entry<K, V> {

    private K task;
    private V name;

    public Entry(K task, V name) {
        this.task = task;
        this.name = name;
    }

    @Override
    public K getKey() {
        return task;
    }

    @Override
    public V getValue() {
        return name;
    }

    @Override
    public V setValue(V vUpdate) {
        V old = name;
        name = vUpdate;
        return old;
    }
}
