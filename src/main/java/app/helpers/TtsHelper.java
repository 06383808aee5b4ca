/*
 * Wraps an Android TextToSpeech engine that is created lazily and registers this object as its
 * init listener. Once the engine reports success, onInit sets its language from the first two
 * configured target-language entries. speak does nothing until startEngine has run. shutdown stops
 * and releases the engine and clears the field, so a later startEngine builds a fresh one.
 */
package app.helpers;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import app.config.LanguagesConfig;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TtsHelper implements TextToSpeech.OnInitListener{
    @NotNull
    public final Context context;

    public TtsHelper(@NotNull Context context) {
        super();
        this.context = context;

    }

    public final void startEngine() {
        if (this.tts == null) {
            this.tts  = new TextToSpeech(this.context, this);
        }

    }

    public final void shutdown() {
        if (this.tts != null) {
            this.tts.stop();
        }

        if (this.tts != null) {
            this.tts.shutdown();
        }

        this.tts = null;
    }

    public final void speak(@NotNull String lanCode,
                            @NotNull String text, @NotNull String utteranceId) {

        // A call made while an utterance is still playing is dropped rather than queued.
        if ((tts != null) && !tts.isSpeaking()) {
            tts.setPitch(1.2F);
            tts.setSpeechRate(1.1F);
            tts.setLanguage(Locale.forLanguageTag(lanCode));
            // The four-argument speak that takes an utterance id exists from API 21. Older devices
            // use the three-argument form, so utteranceId has no effect there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
            } else {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }

    }

    @Override
    public void onInit(int status) {
        // The target language list must hold at least two entries: a language code, then a country
        // code.
        if (status == TextToSpeech.SUCCESS) {
            List<String> infos = LanguagesConfig.Companion.getInstance().getTargetLanguages();
            tts.setLanguage(new Locale(infos.get(0), infos.get(1)));
        }
    }


    @Nullable
    public TextToSpeech tts;

}
