/*
 * Declares a host that attaches to an Android Context and places views on layers, and a ViewLayer
 * that reports whether it is active and tracks its views.
 */
package pl.rendator.rfcore;

import android.content.Context;
import android.view.View;

import java.util.List;

public interface ViewHost
{
    public static interface ViewLayer
    {
        boolean isActive();
        boolean addView(View view);
        List<View> getViews();
        void removeView(View view);
    }

    Context getContext();
    void attach(Context context);
    boolean addView(View view);
    void removeView(View view);
    boolean hasActiveLayer();
}
