/*
 * Picks the best server from groups of candidate Targets by running a latency check against each
 * one and keeping the smallest positive score. execute first fetches the groups from the
 * targetsMulti cloud function unless fetching is skipped, and falls back to Target.targetGroups on
 * an empty result or any exception. It then marks the test finished and calls the base isReady,
 * which runs onPrepare; that wraps the groups in a TargetResults and sets it as the subtests of
 * the TestSuite runnable, which the base execute then runs. TargetResults yields checks group by
 * group and stops after the first group in which a check succeeded. evaluate, reached through
 * finish, then picks the winner from that group's recorded pairs.
 */
package pl.rendator.rfcore.parse.check;

import android.support.v4.util.Pair;
import android.util.Log;

import com.parse.ParseClassName;
import com.parse.ParseCloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import pl.rendator.SdkLog;
import pl.rendator.rfcore.check.Scorable;
import pl.rendator.rfcore.check.Subtest;
import pl.rendator.rfcore.check.TestSuite;
import pl.rendator.rfcore.holder.ValueHolder;
import pl.rendator.rfcore.location.LocationSnapshot;
import pl.rendator.rfcore.parse.Target;
import pl.rendator.rfcore.parse.ParseField;
import pl.rendator.rfcore.parse.ParseField.DoubleField;
import pl.rendator.rfcore.parse.ParseField.IntegerField;
import pl.rendator.rfcore.parse.ParseField.StringField;
import pl.rendator.rfcore.parse.ParseField.TargetField;

@ParseClassName("BestTarget")
public class BestTarget extends BaseParseTest {

    private TargetField bestTarget   = new TargetField(this, "bestTarget");
    /**
     * Keeps its -1.0 default when no succeeded check has a positive score.
     */
    private DoubleField bestDistance = new DoubleField(new ParseField.ValueHolder<>(Double.valueOf(-1.0)), this, "bestDistance");
    /**
     * -1 means unset: fetchTargets sends lac and cid only when they differ from -1.
     */
    private IntegerField lac         = new IntegerField(new ParseField.ValueHolder<>(Integer.valueOf(-1)), this, "lac");
    private IntegerField cid         = new IntegerField(new ParseField.ValueHolder<>(Integer.valueOf(-1)), this, "cid");
    private StringField operator     = new StringField(this, "operator");
    /**
     * Built by publishResults from the current groups and read by evaluate. It stays null if
     * targetLists was null at preparation, and then evaluate only records success.
     */
    private TargetResults results;

    private List<List<Target>> targetLists = null;
    private boolean skipFetch = false;
    private LocationSnapshot location = null;
    /**
     * True only when fetched lists were stored; falling back to the default groups sets it to
     * false.
     */
    private boolean loaded = false;
    private boolean found = false;
    /**
     * Set by execute after fetching; once it is true, setTargetLists ignores new lists.
     */
    private boolean finished = false;


    public BestTarget() {
        super();
    }

    public static ValueHolder<BestTarget> create() {
        return create(BestTarget.class, "BestTarget");
    }

    private void storeTargetLists(List<List<Target>> aTargetLists, boolean aLoaded) {
        targetLists = aTargetLists;
        loaded = aLoaded;
    }

    /**
     * Always true, so this does not prepare the runnable as the base version does. execute calls
     * super.isReady() for that.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * With null groups nothing is published, so the suite's subtests and any earlier results stay
     * as they were.
     */
    private void publishResults(TestSuite<Scorable> results, List<List<Target>> aTargetLists) {
        if (aTargetLists != null) {
            this.results = new TargetResults(aTargetLists);
            results.setSubtests(this.results);
        }
    }

    private void useDefaultTargets() {
        storeTargetLists(Target.targetGroups, false);
    }

    /**
     * Calls the cloud function synchronously on the calling thread, so execute blocks until the
     * call returns or fails.
     */
    private void fetchTargets() {
        Map params = new HashMap();
        params.put("version", 2);
        if (location != null) {
            params.put("longitude", location.getLongitude());
            params.put("latitude", location.getLatitude());
            params.put("accuracy", location.getAccuracy());
        }
        if (((Integer) lac.getValue()).intValue() != -1) {
            params.put("lac", lac.getValue());
        }
        if (((Integer) cid.getValue()).intValue() != -1) {
            params.put("cid", cid.getValue());
        }
        if (operator.getValue() != null) {
            params.put("operator", operator.getValue());
        }
        try {
            // Any failure from here on lands in the catch and selects the default groups. That
            // includes a result that fails the cast and elements that turn out not to be Targets
            // during the loop.
            List<List<Target>> targetLists = (List<List<Target>>) ParseCloud.callFunction("targetsMulti", params);
            if (targetLists != null && targetLists.size() > 0) {
                Log.d(TAG, "Fetched targets:  " + targetLists.size());
                List<List<Target>> targets = new ArrayList<>();
                for (List<Target> aTarget : targetLists) {
                    // A group whose entries are all null still adds an empty list; the iterator
                    // skips empty groups.
                    List<Target> targetList = new ArrayList<>();
                    targets.add(targetList);
                    for (Target target : aTarget) {
                        if (target != null) {
                            // Each fetched target is reset before use, and null entries are
                            // dropped.
                            target.reset();
                            targetList.add(target);
                        }
                    }
                }
                if (targets.size() > 0) {
                    storeTargetLists(targets, true);
                } else {
                    useDefaultTargets();
                }
            } else {
                Log.w(TAG, "Fetched zero targets!");
                useDefaultTargets();
            }
        } catch (Exception e) {
            SdkLog.logWarning(TAG, "Fetching targets failed: ", e);
            useDefaultTargets();
        }
    }

    public void setOperator(String operator) {
        this.operator.setValue(operator);
    }

    public List<List<Target>> getTargetLists() {
        return targetLists;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isFound() {
        return found;
    }

    public TestSuite<Scorable> createResults() {
        return new TestSuite<>();
    }

    /**
     * Turns the groups into the Iterable of checks that the suite runs. It records each created
     * check next to its Target in pairs, which evaluate reads after the run.
     */
    private static class TargetResults implements Iterable<Scorable> {


        private final List<List<Target>> targetLists;
        /**
         * Shared by every iterator of this object and cleared each time a group is entered, so it
         * only holds the current group's pairs.
         */
        private List<Pair<Target, Scorable>> pairs;

        public TargetResults(List<List<Target>> aTargetLists) {
            targetLists = aTargetLists;
            pairs = new ArrayList<>();
        }

        public List<Pair<Target, Scorable>> getPairs() {
            return pairs;
        }

        // Walks the target groups in order; the next group is only entered while no check of the current group has succeeded.
        @Override
        public Iterator<Scorable> iterator() {
            return new Iterator<Scorable>()  {
                Iterator<List<Target>> groups = targetLists.iterator();
                // Null until the first group is entered.
                Iterator<Target>       targets = null;

                // True if any Scorable created in the current group has succeeded.
                private boolean anySucceeded() {
                    // Reads each check's success at the moment of the call, so at a group boundary
                    // it reflects only checks that have already finished.
                    for (Pair<Target, Scorable> pair : pairs) {
                        if (pair.second.hasSucceeded()) {
                            return true;
                        }
                    }
                    return false;
                }

                // Example: with groups [[A, B], [], [C]] and neither A nor B succeeded, the
                // boundary call clears pairs, passes over the empty group and positions on C. With
                // no group left, it returns false.
                private boolean nextGroup() {
                    while (groups.hasNext()) {
                        pairs.clear();
                        targets = groups.next().iterator();
                        if (targets.hasNext()) {
                            return true;
                        }
                    }
                    return false;
                }

                // Unlike hasNext, this does not check anySucceeded. Calling next without hasNext
                // can enter a new group even after a success.
                public Scorable nextScorable() {
                    if (targets == null || !targets.hasNext()) {
                        if (!nextGroup()) {
                            throw new NoSuchElementException();
                        }
                    }
                    Target target = targets.next();
                    // Each target gets a new latency check, recorded before it is handed out.
                    Scorable result = target.createLatencyCheck();
                    pairs.add(new Pair<>(target, result));
                    return result;
                }

                @Override
                public boolean hasNext() {
                    // Calling this has side effects. At a group boundary it moves to the next
                    // non-empty group and clears pairs. It stops at the first group with a
                    // succeeded check, so that group's pairs survive for evaluate.
                    if (targets == null || !targets.hasNext()) {
                        return !anySucceeded() && nextGroup();
                    } else {
                        return true;
                    }
                }

                @Override
                public Scorable next() {
                    return nextScorable();
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }

    @Override
    public TestType getTestType() {
        return TestType.BEST_TARGET;
    }

    @Override
    public Subtest createTarget() {
        return createResults();
    }

    /**
     * Synchronised with the finished flag in execute, so lists passed in after the run has begun
     * are dropped.
     */
    public synchronized void setTargetLists(List<List<Target>> lists) {
        if (!finished) {
            targetLists = lists;
        }
    }

    @Override
    public void checkTarget(Subtest t) {
        // Expects the runnable to be the TestSuite built by createTarget.
        evaluate((TestSuite) t);
    }

    public void report(TestSuite<Scorable> results) {
        // Calls the base hook directly rather than this class's onPrepare override, which would
        // lead back into report.
        super.onPrepare(results);
        publishResults(results, targetLists);
    }

    public void setLocation(LocationSnapshot location) {
        this.location = location;
    }

    @Override
    public void onPrepare(Subtest target) {
        report((TestSuite) target);
    }

    public Target getBestTarget() {
        return (Target)bestTarget.getValue();
    }

    public void evaluate(TestSuite<Scorable> results) {
        // Records success and error from the suite before choosing the winner.
        super.checkTarget(results);
        if (this.results == null) {
            return;
        }
        double bestDistance = -1;
        Target winner = null;
        // Example: succeeded checks A=30, B=0 and D=20 with failed C=10 give found true, winner D
        // and bestDistance 20. B counts for found but cannot win. With no positive score, the
        // winner is null and bestDistance stays -1.
        for (Pair<Target, Scorable> pair : this.results.getPairs()) {
            // found becomes true for any succeeded check, even one whose score is not positive.
            if (pair != null && pair.second.hasSucceeded()) {
                found = true;
                double score = pair.second.getScore();
                if (score > 0 && (bestDistance < 0 || bestDistance > score)) {
                    winner = pair.first;
                    bestDistance = score;
                }
            }
        }
        this.bestTarget.setValue(winner);
        this.bestDistance.setValue(bestDistance);
    }

    public void setSkipFetch(boolean skipFetch) {
        this.skipFetch = skipFetch;
    }

    public void setCid(int cid) {
        this.cid.setValue(cid);
    }

    public void setLac(int lac) {
        this.lac.setValue(lac);
    }

    @Override
    public void execute() {
        if (!skipFetch) {
            fetchTargets();
        }
        // Set before preparation, so setTargetLists cannot replace the lists from here on.
        synchronized (this) {
            finished = true;
        }
        // The base isReady prepares the suite through onPrepare and then asks the suite whether it
        // is ready.
        if (super.isReady()) {
            super.execute();
        } else {
            SdkLog.logWarning(TAG, "Multitest not ready - test list empty");
        }
    }
}
