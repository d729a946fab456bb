/*
 * A ValueHolder that is also notified when a MeasurementStore is ready.
 */
package pl.rendator.rfcore.database;

import pl.rendator.rfcore.holder.ValueHolder;

public interface MeasurementCallback<T> extends ValueHolder<T> {
    void onStoreReady(MeasurementStore store);
}
