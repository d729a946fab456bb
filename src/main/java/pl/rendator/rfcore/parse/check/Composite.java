/*
 * Runs a group of child tests as one composite test through a Runner. When prepared, it gives its
 * stored Target to each child that accepts one, tags every child with this composite and its
 * zero-based position, and then runs each child's own preparation.
 */
package pl.rendator.rfcore.parse.check;

import com.parse.ParseClassName;

import pl.rendator.rfcore.check.Subtest;
import pl.rendator.rfcore.holder.ValueHolder;
import pl.rendator.rfcore.parse.Target;

@ParseClassName("Composite")
public class Composite extends BaseMultiTest implements TargetCallback {

    private Target target;

    public static ValueHolder<Composite> create() {
        return builder(Composite.class, "Composite");
    }

    public Runner createRunner() {
        return new Runner();
    }

    @Override
    public TestType getTestType() {
        return TestType.COMPOSITE;
    }

    @Override
    public Subtest createTarget() {
        return createRunner();
    }

    @Override
    public void accept(Target t) {
        // Only stored here; children receive it at the next onPrepare.
        this.target = t;
    }

    @Override
    public void onPrepare(Subtest runner) {
        onPrepare((Runner) runner);
    }


    public void onPrepare(Runner runner){
        super.onPrepare(runner);
        int i = 0;
        for (BaseParseTest<? extends Subtest> test : (java.util.List<BaseParseTest<? extends Subtest>>) getTests()) {
            // Example: three children get compositeOrder 0, 1 and 2 in the order getTests returns
            // them, and each is prepared right after being tagged.
            if (test instanceof TargetCallback) {
                ((TargetCallback)test).accept(target);
            }
            test.setCompositeId(this);
            test.setCompositeOrder(i);
            test.process();
            i++;
        }
    }
}
