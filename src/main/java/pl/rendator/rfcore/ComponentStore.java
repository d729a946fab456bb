/*
 * Declares a store of value holders, looked up and stored by type.
 */
package pl.rendator.rfcore;

import pl.rendator.rfcore.holder.ValueHolder;

public interface ComponentStore {
    Iterable<ValueHolder<?>> getAll();
    <T> ValueHolder<T> get(Class<T> typeId);
    <T> void put(ValueHolder<T> value);
}
