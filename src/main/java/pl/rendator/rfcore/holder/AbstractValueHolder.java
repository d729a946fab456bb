/*
 * Holds a type token, a value and an integer state; the state starts at -1 and the value at null
 * until subclasses set them.
 */
package pl.rendator.rfcore.holder;

public abstract class AbstractValueHolder<T> implements ValueHolder<T> {

    private Class<T> type;
    private int state;
    private T value;

    public AbstractValueHolder(Class<T> type){
        this.type = type;
        this.state = -1;
        this.value = null;
    }

    public Class<T> getType(){
        return type;
    }

    protected void setState(int state){
        this.state = state;
    }

    protected void storeValue(T value){
        this.value = value;
    }

    public int getState(){
        return state;
    }

    public T getValue(){
        return  value;
    }

    /**
     * While state is -1 nothing changes; after setState(0), one call raises it to 1.
     */
    protected void incrementState(){
        if (state == -1)
            return;

        state++;
    }

}
