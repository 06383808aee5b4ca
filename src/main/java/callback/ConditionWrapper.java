package callback;

import androidx.navigation.ui.AppBarConfiguration;

import kotlin.jvm.functions.Function0;

/**
 * Adapts a Kotlin function returning a Boolean to the {@code OnNavigateUpListener} callback.
 */
public final class ConditionWrapper implements AppBarConfiguration.OnNavigateUpListener {
    public final Function0 condition;

    public ConditionWrapper(Function0 condition) {
        this.condition = condition;
    }

    @Override
    public final boolean onNavigateUp() {
        // A null or non-Boolean result throws when it is cast or unboxed.
        return (Boolean) this.condition.invoke();
    }
}
