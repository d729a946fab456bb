/*
 * Keeps at most one value holder per class in a concurrent map, and get returns null for a class
 * with no holder.
 */
package pl.rendator.rfcore;

import pl.rendator.rfcore.holder.ValueHolder;

import java.util.concurrent.ConcurrentHashMap;

public class MapComponentStore implements ComponentStore {

    private ConcurrentHashMap<Class,ValueHolder<?>> components = new ConcurrentHashMap<>();

    @Override
    public Iterable<ValueHolder<?>> getAll() {
        return components.values();
    }

    @Override
    public <T> ValueHolder<T> get(Class<T> typeId) {
        //noinspection unchecked
        return (ValueHolder<T>)components.get(typeId);
    }

    @Override
    public <T> void put(ValueHolder<T> value) {
        // The key is the holder's own type, so a later holder of the same type replaces the
        // earlier one.
        components.put(value.getType(), value);
    }
}
