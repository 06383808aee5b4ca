package app.logging;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Singleton held in instance. Only logException produces output, as a stack trace; the debug and
 * info methods check their arguments and then discard them.
 */
public final class AppLogger {
    @NotNull
    public static final AppLogger instance;

    static {
        AppLogger appLogger;
        appLogger = new AppLogger();
        instance = appLogger;
    }

    public final void logException(@NotNull Exception e) {
        Intrinsics.checkNotNullParameter(e, "e");
        e.printStackTrace();
    }

    public final void logDebug(@NotNull String log) {
        Intrinsics.checkNotNullParameter(log, "log");
    }

    public final void logDebugTagged(@NotNull String tag, @NotNull String log) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(log, "log");
    }

    public final void logInfo(@NotNull String log) {
        Intrinsics.checkNotNullParameter(log, "log");
    }

    public final void logInfoTagged(@NotNull String tag, @NotNull String log) {

    }
}
