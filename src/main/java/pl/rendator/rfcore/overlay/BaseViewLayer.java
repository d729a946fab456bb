/*
 * Tracks the views a layer holds and puts them into a container that subclasses create on demand:
 * every addView of a new view calls attachContainer, and removing the last view calls
 * detachContainer. By default a layer is active only while it has a container, and subclasses must
 * store their container with setContainer.
 */
package pl.rendator.rfcore.overlay;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import pl.rendator.rfcore.ViewHost;

public abstract class BaseViewLayer implements ViewHost.ViewLayer {

    private ViewGroup container;
    private List<View> views;

    public BaseViewLayer()
    {
        views = new ArrayList<>();
    }

    protected void setContainer(ViewGroup container)
    {
        this.container = container;
    }

    protected ViewGroup getContainer()
    {
        return this.container;
    }

    public boolean isActive()
    {
        return this.container != null;
    }

    public boolean addView(View view)
    {
        // A view that is already held is not added again, and false tells the caller nothing
        // changed.
        if (views.contains(view))
            return false;

        this.attachContainer();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        container.addView(view, layoutParams);
        views.add(view);

        return true;
    }

    /**
     * Returns the live list, so callers that remove views while iterating must copy it first.
     */
    public List<View> getViews()
    {
        return this.views;
    }

    public void removeView(View view)
    {
        if (this.container == null)
        {
            return;
        }

        this.container.removeView(view);
        this.views.remove(view);

        if (this.views.size() == 0)
        {
            this.detachContainer();
        }
    }

    protected abstract boolean attachContainer();

    protected abstract void detachContainer();

}
