package app.loader;

import android.os.Bundle;

import org.jetbrains.annotations.NotNull;

public abstract class AppLoaderFragments {

    @NotNull
    public static final LoaderFragment NewLoaderFragment(@NotNull String jsonInput) {
        LoaderFragment fragment = new LoaderFragment();
        Bundle args = new Bundle();
        // The key must match what LoaderFragment reads from its arguments, or the input is lost.
        args.putString("paramJsonRalrirelAppLoaderInput", jsonInput);
        fragment.setArguments(args);
        return fragment;
    }
}
