/*
 * Static shared state: a default StateRecovery instance and one map from string keys to
 * MachineContext objects.
 */
package app.ralrirel;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public abstract class StoreHolder {

    @NotNull
    public static final StateRecovery defaultStore = StateRecovery.INSTANCE;

    @NotNull
    public static final HashMap<String, MachineContext> cache = new HashMap<>();

    @NotNull
	public static final HashMap<String, MachineContext> getCache() {
        return cache;
    }
}
