/*
 * Holds one language-pair record: source and target language codes, country codes and names, an
 * optional timestamp, and hidden and favorite flags. On construction it fills its own list with
 * the language entries from AssetsHelper. It then scans that list to link the entries whose
 * language and country codes match the source and target pairs. The secondary constructor supplies
 * a default timestamp and hidden flag for callers that omit them.
 */
package app.database.history;

import app.helpers.AssetsHelper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HistoryItem {
    @NotNull
    public final  String srcLanCode;
    @NotNull
    public final  String srcCountryCode;
    @NotNull
    public  final  String srcLan;
    @NotNull
    public final  String tgtLanCode;
    @NotNull
    public final  String tgtCountryCode;
    @NotNull
    public final  String tgtLan;
    /**
     * Nullable. loadHistory supplies the value parsed from the stored text, while the mask-64
     * constructor uses System.currentTimeMillis().
     */
    @Nullable
    public final  Long time;
    /**
     * Set from the constructor and has no accessor here. Unlike hidden, favorite starts false and
     * changes only through setFavorite.
     */
    public boolean hidden;
    public boolean favorite;
    /**
     * Per-item list filled from AssetsHelper at construction; the field is final, but the list
     * itself can still be modified.
     */
    @NotNull
    public final  ArrayList<LanguageInfo> languages;
    /**
     * Stays null when no list entry matches both codes.
     */
    @Nullable
    public LanguageInfo sourceLanguage;
    @Nullable
    public  LanguageInfo targetLanguage;

    @NotNull
    public final  String getSrcCountryCode() {
        return this.srcCountryCode;
    }

    @NotNull
    public final  String getSrcLan() {
        return this.srcLan;
    }

    @NotNull
    public final  String getSrcLanCode() {
        return this.srcLanCode;
    }

    @Nullable
    public final  LanguageInfo getSourceLanguage() {
        return this.sourceLanguage;
    }

    @NotNull
    public final  String getTgtCountryCode() {
        return this.tgtCountryCode;
    }

    @NotNull
    public final  String getTgtLan() {
        return this.tgtLan;
    }

    @NotNull
    public final  String getTgtLanCode() {
        return this.tgtLanCode;
    }

    @Nullable
    public final  LanguageInfo getTargetLanguage() {
        return this.targetLanguage;
    }

    @Nullable
    public final  Long getTime() {
        return this.time;
    }

    public final boolean isFavorite() {
        return this.favorite;
    }

    public final void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public HistoryItem(@NotNull String srcLanCode, @NotNull String srcCountryCode, @NotNull String srcLan,
                       @NotNull String tgtLanCode, @NotNull String tgtCountryCode, @NotNull String tgtLan,
                       @Nullable Long time, boolean hidden) {
        Intrinsics.checkNotNullParameter(srcLanCode, "srcLanCode");
        Intrinsics.checkNotNullParameter(srcCountryCode, "srcCountryCode");
        Intrinsics.checkNotNullParameter(srcLan, "srcLan");
        Intrinsics.checkNotNullParameter(tgtLanCode, "tgtLanCode");
        Intrinsics.checkNotNullParameter(tgtCountryCode, "tgtCountryCode");
        Intrinsics.checkNotNullParameter(tgtLan, "tgtLan");
        this.srcLanCode = srcLanCode;
        this.srcCountryCode = srcCountryCode;
        this.srcLan = srcLan;
        this.tgtLanCode = tgtLanCode;
        this.tgtCountryCode = tgtCountryCode;
        this.tgtLan = tgtLan;
        this.time = time;
        this.hidden = hidden;
        this.languages = new ArrayList<>();
        // Each item adds all entries into a new list, so building many items, as loadHistory does
        // for every row, repeats this copy for each one.
        this.languages.addAll(AssetsHelper.Companion.getInstance().getLanguageItems());
        // Resolve the source and target entries matching the stored language and country codes.
        Iterator<LanguageInfo> iterator = this.languages.iterator();
        while (iterator.hasNext()) {
            LanguageInfo lang = iterator.next();
            // Both country and language code must match. The loop never breaks, so the last
            // matching entry wins, and one entry becomes both source and target when the two pairs
            // are equal.
            if (Intrinsics.areEqual(srcCountryCode, lang.getCountryCode()) && Intrinsics.areEqual(srcLanCode, lang.getLanCode())) {
                this.sourceLanguage = lang;
            }

            if (Intrinsics.areEqual(tgtCountryCode, lang.getCountryCode()) && Intrinsics.areEqual(tgtLanCode, lang.getLanCode())) {
                this.targetLanguage = lang;
            }
        }

    }

    // Default-argument constructor: bit 64 uses the current time, bit 128 makes hidden false.
    public HistoryItem(String srcLanCode, String srcCountryCode, String srcLan, String tgtLanCode, String tgtCountryCode, String tgtLan, Long time,
                       boolean hidden, int mask, DefaultConstructorMarker marker) {
        // loadHistory passes mask 128, so its items keep the parsed time and are not hidden.
        this(srcLanCode, srcCountryCode, srcLan, tgtLanCode, tgtCountryCode, tgtLan,
                (mask & 64) != 0 ? Long.valueOf(System.currentTimeMillis()) : time,
                (mask & 128) != 0 ? false : hidden);
    }
}
