/*
 * Wraps a one-argument Kotlin function as a lifecycle Observer that passes each changed value to
 * the function. Equality and hash code follow the wrapped function, so two adapters around the
 * same function count as the same observer.
 */
package com.dordatia;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

public final class ObserverAdapter implements Observer, FunctionAdapter {
    public final Function1 function;

    public ObserverAdapter(Function1 function) {
        Intrinsics.checkNotNullParameter(function, "function");
        this.function = function;
    }

    @Override
    public final void onChanged(Object obj) {
        this.function.invoke(obj);
    }

    /**
     * Equal only to other objects that are both Observer and FunctionAdapter and have an equal
     * delegate function; hashCode uses the same delegate so the two stay consistent.
     */
    @Override
    public final boolean equals(Object obj) {
        if ((obj instanceof Observer) && (obj instanceof FunctionAdapter)) {
            return Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) obj).getFunctionDelegate());
        }
        return false;
    }

    @Override
    public final Function getFunctionDelegate() {
        return this.function;
    }

    @Override
    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }
}
