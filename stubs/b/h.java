// Adapts bolts-tasks 1.4.0 bolts.Continuation under the shortened name b.h.
package b;

public interface h<TTaskResult, TContinuationResult> {
    TContinuationResult a(j<TTaskResult> task) throws Exception;
}
