package app.animation;

import android.content.Context;
import android.view.View;

// A view whose start listener VisibilityListener tells when the view's animation starts.
public class AnimatedView extends View {
    /**
     * May be null. It is read at each animation start, so it can be set after VisibilityListener
     * is built.
     */
    public StartListener startListener;

    public AnimatedView(Context context) {
        super(context);
    }

    public interface StartListener {
        void onAnimationStarted();
    }
}
