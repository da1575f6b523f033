/*
 * Reveals an AnimatedView when an Animator starts, then calls the view's optional start listener.
 * The repeat, cancel and end callbacks do nothing, so the view stays visible after the animation
 * ends or is cancelled.
 */
package app.animation;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.view.View;

import org.jetbrains.annotations.Nullable;

// Makes the view visible when its animation starts and notifies the view's start listener.
public final class VisibilityListener implements AnimatorListener {
    public final AnimatedView view;
    
    public VisibilityListener(AnimatedView view) {
        this.view = view;
    }
    
    public final void onAnimationRepeat( @Nullable Animator animator) {
    }
    
    public final void onAnimationCancel( @Nullable Animator animator) {
    }
    
    public final void onAnimationStart( @Nullable Animator animator) {
        // Visibility is set before the listener runs, so the listener always sees the view
        // visible.
        this.view.setVisibility(View.VISIBLE);
        // The listener is read from the view at start time, so one set after construction is still
        // called. A null value means nothing is notified.
        AnimatedView.StartListener listener = this.view.startListener;
        if( listener != null ) {
            listener.onAnimationStarted();
        }
    }
    
    public final void onAnimationEnd(@Nullable Animator animator) {
    }
}
