/*
 * Animation callback that restarts the vector drawable given to the constructor each time an
 * animation ends. The drawable argument of onAnimationEnd is ignored. The callback only takes
 * effect once it is registered on a drawable.
 */
package app.loader;

import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import org.jetbrains.annotations.NotNull;

public final class DrawableAnimationEndStarter extends Animatable2Compat.AnimationCallback {
    @NotNull
    public final AnimatedVectorDrawableCompat vectorDrawable;

    public DrawableAnimationEndStarter(@NotNull AnimatedVectorDrawableCompat vectorDrawable) {
        super();
        this.vectorDrawable = vectorDrawable;
    }

    // Restarts the animation so it loops
    public final void onAnimationEnd(Drawable drawable) {
        // The @NotNull annotation is not enforced at runtime, so this check keeps a null
        // constructor argument from throwing here.
        if (this.vectorDrawable != null) {
            this.vectorDrawable.start();
        }

    }
}
