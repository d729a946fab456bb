/*
 * Wraps one typed value with a state code, a count and reset and update hooks.
 */
package pl.rendator.rfcore.holder;

public interface ValueHolder<T> {
    class HolderException extends RuntimeException {
    }
    public Class<T> getType();

    int getCount();

    int getState();

    void setValue(T value);
    T getValue();
    void reset();
    void update();
}
