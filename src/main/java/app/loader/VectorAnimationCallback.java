/*
 * Animation callback whose code matches DrawableAnimationEndStarter: each time an animation ends
 * it starts the constructor's drawable again. The drawable passed to onAnimationEnd is not used.
 */
package app.loader;

import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import org.jetbrains.annotations.NotNull;

public final class VectorAnimationCallback extends Animatable2Compat.AnimationCallback {
    @NotNull
    public final AnimatedVectorDrawableCompat animatedVector;

    public VectorAnimationCallback(@NotNull AnimatedVectorDrawableCompat animatedVector) {
        super();
        this.animatedVector = animatedVector;
    }

    // Restarts the animation so it loops
    public final void onAnimationEnd(Drawable drawable) {
        // Guards against a null drawable passed despite the @NotNull annotation.
        if (this.animatedVector != null) {
            this.animatedVector.start();
        }
    }
}
