package app.location;

import app.loader.BasePlayerActivity;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tech.pritafen.ralrirel.android.service.model.GeolocationPrecisionTypes;

public interface LocationResolver {
    /**
     * Suspending-style signature: returns the result directly or a suspension marker, later
     * resuming through cont.
     */
    @Nullable
    Object resolveLocation(
            @NotNull BasePlayerActivity activity,
            @NotNull GeolocationPrecisionTypes precision,
            @NotNull Continuation cont
    );
}
