/*
 * Empty marker interface; the listener classes here implement it.
 */
package pl.rendator.rfcore.listener;

public interface Listener {
}
