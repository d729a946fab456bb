/*
 * Shows views in a system overlay window. On the first view added, a FrameLayout is created and
 * added to the WindowManager. After the last view is removed, the window is removed and the
 * container cleared, so the next add creates a new window. The layer counts as active whenever the
 * permission helper reports that no overlay permission is needed.
 */
package pl.rendator.rfcore.overlay;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import pl.rendator.rfcore.permission.PermissionHelper;

public class WindowLayer extends BaseViewLayer
{
    private Context context;
    private PermissionHelper checker;

    public WindowLayer(Context context, PermissionHelper checker)
    {
        this.context = context;
        this.checker = checker;
    }

    private WindowManager getWindowManager(Context context)
    {
        return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private ViewGroup createOverlay()
    {
        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        // Android O and later use the application overlay type, and older versions use the system
        // alert type.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = 240;
        layoutParams.alpha = 1.0f;
        // This later assignment replaces the centred gravity set above, so the window sits at the
        // bottom-right corner, 240 pixels tall and as wide as its content.
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        layoutParams.packageName = context.getPackageName();
        layoutParams.buttonBrightness = 1f;
        layoutParams.windowAnimations = android.R.style.Animation_Dialog;
        // The flags are distinct bits, so adding them equals OR-ing them: the window takes no key
        // focus, keeps the screen on, shows over the lock screen and turns the screen on.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE +
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON +
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED +
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

        FrameLayout container = new FrameLayout(context);

        windowManager.addView(container, layoutParams);

        return container;
    }

    /**
     * Being active depends only on permission, not on whether a window exists, so the manager can
     * choose this layer before any view is added.
     */
    @Override
    public boolean isActive() {
        return !checker.needsOverlayPermission(context);
    }

    @Override
    protected boolean attachContainer()
    {
        if (getContainer() != null)
            return true;

        ViewGroup container = createOverlay();

        if (container == null)
            return false;

        setContainer(container);

        return true;
    }

    @Override
    protected void detachContainer() {

        ViewGroup container = getContainer();
        if (container == null)
            return;

        WindowManager windowManager = getWindowManager(context);
        windowManager.removeView(container);

        // Clearing the container lets attachContainer create a fresh window on the next addView.
        setContainer(null);
    }
}
