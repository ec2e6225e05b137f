package app.loader;

import android.os.Bundle;

import org.jetbrains.annotations.NotNull;

public abstract class AppLoaderFragments {

    @NotNull
    public static final RalrirelAppLoaderFragment newLoaderFragment(@NotNull String jsonInput) {
        RalrirelAppLoaderFragment fragment = new RalrirelAppLoaderFragment();
        Bundle args = new Bundle();
        // The key must match what RalrirelAppLoaderFragment reads from its arguments, or the input is lost.
        args.putString("paramJsonRalrirelAppLoaderInput", jsonInput);
        fragment.setArguments(args);
        return fragment;
    }
}
