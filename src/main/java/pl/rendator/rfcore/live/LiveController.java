/*
 * Start and stop control for a repeating live reporting loop.
 */
package pl.rendator.rfcore.live;

public interface LiveController {
    void start();
    void stop();
}
