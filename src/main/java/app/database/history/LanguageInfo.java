/*
 * Describes one language entry: a numeric id, language and country codes, a flag string, a
 * language string and a mutable selected flag. HistoryItem links these entries to its source and
 * target by matching country and language code.
 */
package app.database.history;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class LanguageInfo {
    /**
     * Set by the constructor and has no getter here, so it is read only through direct field
     * access.
     */
    public final int languageId;
    @NotNull
    public final String lanCode;
    @NotNull
    public final String countryCode;
    @NotNull
    public final String flag;
    @NotNull
    public final String language;
    /**
     * The only mutable field, changed through setSelected; the codes used for matching never
     * change after construction.
     */
    public boolean selected;

    public final boolean isSelected() {
        return this.selected;
    }

    @NotNull
    public final String getCountryCode() {
        return this.countryCode;
    }

    @NotNull
    public final String getFlag() {
        return this.flag;
    }

    @NotNull
    public final String getLanCode() {
        return this.lanCode;
    }

    @NotNull
    public final String getLanguage() {
        return this.language;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public LanguageInfo(int languageId, @NotNull String lanCode, @NotNull String countryCode, @NotNull String flag,
                        @NotNull String language, boolean selected) {
        // languageId is not checked, so any int, including zero or a negative value, is accepted.
        Intrinsics.checkNotNullParameter(lanCode, "lanCode");
        Intrinsics.checkNotNullParameter(countryCode, "countryCode");
        Intrinsics.checkNotNullParameter(flag, "flag");
        Intrinsics.checkNotNullParameter(language, "language");
        this.languageId = languageId;
        this.lanCode = lanCode;
        this.countryCode = countryCode;
        this.flag = flag;
        this.language = language;
        this.selected = selected;
    }

    // Default-argument constructor: bit 32 of the mask makes selected false.
    public LanguageInfo(int languageId, String lanCode, String countryCode, String flag, String language, boolean selected, int mask,
                        DefaultConstructorMarker marker) {
        // Mask 32 forces selected to false, whatever was passed.
        this(languageId, lanCode, countryCode, flag, language, (mask & 32) != 0 ? false : selected);
    }

}
