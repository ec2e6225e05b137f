package app.loader;

import org.jetbrains.annotations.NotNull;

public final class LoaderStateHolder {
    /**
     * Holds a strong reference to the activity, so this holder must not outlive it.
     */
    @NotNull
    public final BasePlayerActivity loaderState;

    public LoaderStateHolder(@NotNull BasePlayerActivity loaderState) {
        this.loaderState = loaderState;
    }
}
