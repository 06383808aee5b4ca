package app.logging;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Static methods. Only logException produces output, as a stack trace; the debug and info methods
 * check their arguments and then discard them.
 */
public final class AppLogger {

    public static void logException(@NotNull Exception e) {
        Intrinsics.checkNotNullParameter(e, "e");
        e.printStackTrace();
    }

    public static void logDebug(@NotNull String log) {
        Intrinsics.checkNotNullParameter(log, "log");
    }

    public static void logDebugTagged(@NotNull String tag, @NotNull String log) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(log, "log");
    }

    public static void logInfo(@NotNull String log) {
        Intrinsics.checkNotNullParameter(log, "log");
    }

    public static void logInfoTagged(@NotNull String tag, @NotNull String log) {

    }
}
