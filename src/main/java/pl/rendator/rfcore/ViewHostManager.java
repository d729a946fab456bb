/*
 * Keeps a stack of view layers and sends views to the topmost active one. attach runs only while
 * no Context is stored; it stores the Context and pushes a WindowLayer. pushLayer moves a layer to
 * the top, recomputes the active layer by scanning from the top down, and moves the old active
 * layer's views to the new one. addView and removeView work on the cached active layer, which
 * addView fills in lazily when it is empty.
 */
package pl.rendator.rfcore;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import pl.rendator.rfcore.overlay.WindowLayer;
import pl.rendator.rfcore.permission.PermissionHelper;

public class ViewHostManager implements ViewHost
{
    private Context context;
    private List<ViewLayer> layers;
    private ViewLayer activeLayer;
    private PermissionHelper checker;

    public ViewHostManager(PermissionHelper checker)
    {
        layers = new ArrayList<>();
        this.checker = checker;
    }

    private void moveViews(ViewLayer from, ViewLayer to)
    {
        if (from == null)
            return;

        // Copy, since removing a view changes the layer's own list.
        List<View> views = new ArrayList<>(from.getViews());

        for(View view: views)
        {
            from.removeView(view);

            if (to != null)
            {
                to.addView(view);
            }
        }

    }
    /**
     * List.remove(Object) drops only the first match and returns true, so the loop repeats until
     * every copy of the layer is gone.
     */
    private void removeLayer(ViewLayer layer)
    {
        while (layers.remove(layer));
    }

    private boolean isAttached()
    {
        return this.context != null;
    }

    /**
     * Scans from the end of the list, the most recently pushed layer, downward; with [A, B] where
     * B is inactive, A is returned.
     */
    private ViewLayer findActiveLayer()
    {
        for(int i = layers.size(); i > 0; i--)
        {
            ViewLayer layer = layers.get(i-1);

            if (layer.isActive())
                return layer;
        }

        return null;
    }

    public Context getContext()
    {
        return this.context;
    }

    public void attach(Context context)
    {
        if (isAttached())
            return;

        this.context = context;
        ViewLayer layer = new WindowLayer(context, checker);
        this.pushLayer(layer);
    }

    public void pushLayer(ViewLayer layer)
    {
        // Pushing the layer that is already active returns early, without reordering the list or
        // moving views.
        if (layer == activeLayer)
            return;

        removeLayer(layer);
        layers.add(layer);
        ViewLayer oldLayer = activeLayer;
        activeLayer = findActiveLayer();
        moveViews(oldLayer, activeLayer);
    }

    public boolean addView(View view)
    {
        if (activeLayer == null) {
            activeLayer = findActiveLayer();
        }

        ViewLayer layer = activeLayer;

        if (layer != null) {
            return layer.addView(view);
        } else {
            return false;
        }
    }

    public void removeView(View view)
    {
        ViewLayer layer = activeLayer;

        if (layer == null) {
            return;
        }

        layer.removeView(view);
    }

    public boolean hasActiveLayer()
    {
        if (layers.size() == 0) {
            return false;
        }

        for (ViewLayer l: layers) {
            if (l.isActive()) {
                return true;
            }
        }

        return false;
    }

}
