/*
 * Stores one value; each setValue recomputes the state as 1 for a non-null value and 0 for null,
 * and the count is always 0.
 */
package pl.rendator.rfcore.holder;

public class SingleValueHolder<T> extends AbstractValueHolder<T> {

    public SingleValueHolder(Class<T> type){
        super(type);
    }

    public void setValue(T value){
        storeValue(value);
        update();
    }

    public void reset(){
    }

    public void update(){
        setState(getValue() != null ? 1 : 0);
    }

    public int getCount() {
        return 0;
    }
}
