/*
 * Wraps one Android SharedPreferences file, opened in private mode under the given name, behind
 * typed getters and setters keyed by string. Each read returns the supplied default when the key
 * is absent. Each write stores its single key through its own editor with apply().
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public class PrefsStore {
    @NotNull
    public final Context context;
    @NotNull
    public final String name;
    @NotNull
    public final SharedPreferences prefs;

    /**
     * Each store wraps one named preferences file, opened once here and shared by every getter
     * and setter.
     */
    public PrefsStore(@NotNull Context context, @NotNull String name) {
        // Both null checks run before any field is set, so a null argument fails before the
        // preferences file is opened.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(name, "name");
        this.context = context;
        this.name = name;
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(this.prefs, "context.getSharedPreferences(name, Context.MODE_PRIVATE)");
    }

    // Default-argument bridge: bit 2 of the mask selects 0 as the default value.
    public static long getLong$default(PrefsStore store, String key, long defaultValue, int mask, Object marker) {
        // Only a null marker is accepted; any other value throws before the store is read.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getLong");
        }
        return store.getLong(key, (mask & 2) != 0 ? 0L : defaultValue);
    }

    public final boolean getBoolean(@NotNull String key, boolean defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        // SharedPreferences throws ClassCastException when the key holds a value of another type,
        // so a key must be read with the same type it was written with.
        return this.prefs.getBoolean(key, defaultValue);
    }

    public final int getInt(@NotNull String key, int defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.prefs.getInt(key, defaultValue);
    }

    public final long getLong(@NotNull String key, long defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.prefs.getLong(key, defaultValue);
    }

    @NotNull
    public final String getString(@NotNull String key, @NotNull String defValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(defValue, "defValue");
        // A missing key yields defValue, which is non-null, so the check that follows does not
        // fail for an absent key.
        String value = this.prefs.getString(key, defValue);
        Intrinsics.checkNotNull(value);
        return value;
    }

    public final void putBoolean(@NotNull String key, boolean value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // later get sees the new value but no write failure is reported. Each put opens its own
        // editor, so writing several keys means several separate commits.
        this.prefs.edit().putBoolean(key, value).apply();
    }

    public final void putInt(@NotNull String key, int value) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.prefs.edit().putInt(key, value).apply();
    }

    public final void putLong(@NotNull String key, long value) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.prefs.edit().putLong(key, value).apply();
    }

    public final void putString(@NotNull String key, @NotNull String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        this.prefs.edit().putString(key, value).apply();
    }
}
