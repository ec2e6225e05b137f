/*
 * Keeps a final reference to the BasePlayerActivity it was built with.
 */
package app.loader;

import org.jetbrains.annotations.NotNull;

public final class LoaderStateHolder {
    @NotNull
    public final BasePlayerActivity activity;

    public LoaderStateHolder(@NotNull BasePlayerActivity activity) {
        this.activity = activity;
    }
}
