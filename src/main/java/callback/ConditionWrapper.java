package callback;

import d.u.t.d_2;

import kotlin.jvm.functions.Function0;

/**
 * Adapts a Kotlin function returning a Boolean to the {@code d_2.c_2} callback.
 */
public final class ConditionWrapper implements d_2.c_2 {
    public final Function0 condition;

    public ConditionWrapper(Function0 condition) {
        this.condition = condition;
    }

    @Override
    public final boolean a() {
        // A null or non-Boolean result throws when it is cast or unboxed.
        Object result = this.condition.invoke();
        return (Boolean) result;
    }
}
