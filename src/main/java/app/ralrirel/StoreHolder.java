package app.ralrirel;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public abstract class StoreHolder {

    @NotNull
    public static final StateRecovery defaultStore = new StateRecovery();

    @NotNull
    public static final HashMap cache = new HashMap<>();

    @NotNull
	public static final HashMap getCache() {
        return cache;
    }
}
