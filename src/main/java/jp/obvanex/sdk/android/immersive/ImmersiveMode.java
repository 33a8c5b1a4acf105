/*
 * Abstract base for the immersive controllers. The static create method always returns an
 * ImmersiveController. Subclasses get the activity, view and flags through protected fields. They
 * report changes through listener, which starts as a shared no-op.
 */
package jp.obvanex.sdk.android.immersive;

import android.app.Activity;
import android.view.View;

public abstract class ImmersiveMode {

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * A single static instance is shared by every ImmersiveMode, so subclasses can call listener
     * without a null check.
     */
    private static VisibilityListener noOpListener = new VisibilityListener() {
        @Override
        public void onVisibilityChanged(boolean visible) {
        }
    };

    public static ImmersiveMode create(Activity activity, View view, int flags) {
        return new ImmersiveController(activity, view, flags);
    }

    protected VisibilityListener listener = noOpListener;
    protected Activity activity;
    protected View view;
    protected int flags;

    protected ImmersiveMode(Activity activity, View view, int flags) {
        this.activity = activity;
        this.view = view;
        this.flags = flags;
    }

    public abstract void enable();

    public void setListener(VisibilityListener listener) {
        // Passing null restores the no-op listener, so the field is never null.
        this.listener = (listener != null) ? listener : noOpListener;
    }

    public abstract void hide();

    public abstract void show();
}
